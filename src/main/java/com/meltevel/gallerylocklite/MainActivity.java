/*
 * Starts the app and prepares its storage. onCreate stops early if storage is not mounted.
 * Otherwise it loads preferences, sets up storage paths and runs InitTask on its own thread. It
 * then opens the welcome screen on first start, the lock screen if a password is set, or the
 * folder screen. setupStorage reads settings, so it relies on onCreate having assigned it first.
 */
package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import app.gallery.model.UploadTask;
import app.db.Database;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

	private Handler handler = new Handler();
	/**
	 * Assigned only in onCreate after the storage check passes, so it stays null when storage is
	 * not mounted.
	 */
	private AppPreferences settings;

	/***
	 * Initializes application for first time run
	 * 
	 * @throws FileNotFoundException
	 */
	private void initFirstRunData() throws FileNotFoundException {
		if (!settings.isSampleGalleryInitialized()) {
			initFolderList();

			// prepare sample images
			int[] ids = { R.drawable.sample_pic1, R.drawable.sample_pic2, R.drawable.sample_pic3, };
			for (int i = 0; i < ids.length; i++) {
				// File names use the zero-based index while saveSample gets the one-based value,
				// so the first sample is "sample_0.glk" with "1".
				String fileName = "sample_" + i + ".glk";

				AppUtils2.saveSample(this, String.valueOf(i + 1), fileName, ids[i]);
			}

			// generate image for No Thumbnail status
			try {
				int id = R.drawable.no_thumb;
				Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();

				String path = AppConfig.thumbnailDir + "/no_thumb.png";
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(new File(path));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					bitmap.recycle();
				} catch (FileNotFoundException e) {
					throw new Exception(e);
				} finally {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			settings.markSampleGalleryInitialized();
		}

	}

	/***
	 * Make sure required directories are present.
	 * 
	 * @throws FileNotFoundException
	 */
	public final void setupStorage() throws FileNotFoundException {
		// create main storage
		AppUtils2.createNoMediaFolder(AppConfig.hiddenFilesDir);

		// create thumbnail folder
		FileOutputStream fos = null;
		try {
			File thumbDir = new File(AppConfig.thumbnailDir);
			if (!thumbDir.exists()) {
				thumbDir.mkdirs();
			}

			File nomedia = new File(AppConfig.thumbnailDir + "/.nomedia");
			fos = new FileOutputStream(nomedia);
			// Writes one byte so the .nomedia marker file is not empty.
			fos.write(1);
			fos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// clean the tmp dir
		AppUtils2.clearTempDir();

		// prepare cache objects
		LruCache.getInstance();

		// create data folder
		try {
			File tmpDir = new File(AppConfig.coverCacheDir);
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Order matters here: the temp dir before sample data.
		if (settings.isFirstStart()) {
			if (AppConfig.lockEnabled) {
				settings.enableAndResetLogin();
			}

			AppUtils2.createNoMediaFolder(AppConfig.tempDir);

			// init data
			initFirstRunData();

			settings.setTmpInt32(this);
		}
	}

	private void initFolderList() {
		Database fdb = new Database(this);
		try {
			String[] foldersList = getResources().getStringArray(R.array.init_folder_list);
			fdb.open();

			// Folders are stored in resource-array order, with status starting at 1: the first
			// entry gets 1, the second 2.
			for (int i = 0; i < foldersList.length; i++) {
				UploadTask info = new UploadTask();
				info.setFolder(foldersList[i]);
				info.setStatus(i + 1);
				fdb.insert(info);
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			// The database is closed whether or not an insert failed.
			fdb.close();
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppUtils2.appendProTitle(this);

		// continue only if access is allowed
		if (!AppUtils2.isStorageMounted(this))
			return;

		settings = new AppPreferences(this);
		AppUtils2.initStorageDirectory(this);
		AppUtils2.initPaths(settings);

		// The thread is not joined, so screen routing below runs while initialization may still be
		// in progress.
		Thread initTask = new Thread(new InitTask(this));
		initTask.start();

		if (settings.isFirstStart()) {
			Intent welcomeIntent = new Intent(this, StartupActivity.class);
			welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(welcomeIntent);
		} else if (settings.isPasswordEnabled()) {
			AppUtils2.openLockScreen(this, "", settings);
		} else {
			AppUtils2.openFolderScreen(this);
		}

		

		// DelayedStartTask runs on the UI thread's handler 2000 ms after onCreate.
		handler.postDelayed(new DelayedStartTask(this), 2000);

		AppUtils2.syncServerInfo(this, null);
	}

	@Override
    protected void onStart() {
        super.onStart();
    }
	
}
