/*
 * Launcher activity that decides which screen comes first, opens it, and then closes itself. After
 * the storage check, it opens the startup screen if setup or storage access is still needed.
 * Otherwise it opens a lock screen, either to set a password or to unlock, or the folder screen.
 * It then schedules its own finish and starts a server sync.
 */
package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;

import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.PermissionUtils;

/**
 * Main Entry point
 */
public class MainNewActivity extends Activity {

	private Handler handler = new Handler();
	
	private AppPreferences settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils2.startPluginService(this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		AppUtils2.appendProTitle(this);
		
		// When storage is not mounted it returns here, so nothing is opened, nothing is scheduled
		// and no sync starts.
		if (!AppUtils2.isStorageMounted(this)) {
			return;
		}
		
		settings = new AppPreferences(this);
		
		AppUtils2.initStorageDirectory(this);
		
		AppUtils2.initPaths(settings);
		
		// The startup screen wins on first start, when storage permissions are missing, or on API
		// 30 and later without all-files access.
		if (settings.isFirstStart() || !PermissionUtils.hasPermissions(this, AppConfig.storagePermissions) || (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager())) {
			AppUtils2.openStartup(this);
		} else {
			// The initPassword extra opens the lock screen in password-setup mode, before the
			// normal password check.
			if (getIntent().getBooleanExtra("initPassword", false)) {
				AppUtils2.openLockScreen(this, PasswordActivity.INIT_PASSWORD, settings);
			} else if (settings.isPasswordEnabled()) {
				AppUtils2.openLockScreen(this, "", settings);
			} else {
				AppUtils2.openFolderScreen(this);
			}
		}
		
		// The activity closes itself 2000 ms later, after the chosen screen has been opened.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
		
		AppUtils2.syncServerInfo(this, null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

}
