package app.util;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import com.meltevel.gallerylocklite.BaseActivity;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import app.gallery.model.UploadTask;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.meltevel.gallerylocklite.R;

import java.io.File;
import java.util.HashMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.meltevel.gallerylocklite.SlideShowActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.meltevel.gallerylocklite.service.MusicService;

import app.db.Database;
import app.gallery.model.MediaRecord;

/**
 * The app's static helpers: navigation, storage and paths, hiding and unhiding, queries,
 * services, locale. Every member is called as AppUtils2.name(...).
 */
public abstract class AppUtils2 {

	// ---- files and media types ----

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The MIME type of a file name from its extension ("image/jpeg", "video/mp4"), or null when
	 * the extension is unknown.
	 */
	public static String getMimeType(String name) {
		String extension = TextHelper.getExtension(name).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	// ---- screen and locale ----

	/** Pixels to density-independent pixels. */
	public static int pxToDp(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static boolean isKoreanLocale(Context context) {
		return "ko".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	// ---- folders ----

	/** The drawable of folder icon style 1-4. */
	public static int getFolderStyleDrawable(int type) {
		switch (type) {
			case 2:
				return R.drawable.folder_style2;
			case 3:
				return R.drawable.folder_style3;
			case 4:
				return R.drawable.folder_style4;
			default:
				return R.drawable.folder_style1;
		}
	}

	/**
	 * The folder's cover item: "file_name" (its stored name) and "media_type" (Integer); empty
	 * when the folder has no item.
	 */
	public static HashMap loadCoverItem(Context context, String folderId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Database db = new Database(context);
		try {
			MediaRecord cover = db.open().queryCover(folderId);
			if (cover != null) {
				map.put("file_name", cover.getThumbnailPath());
				map.put("media_type", Integer.valueOf(cover.getMediaType()));
			}
		} finally {
			db.close();
		}
		return map;
	}

	// ==== start, lock, navigation, toasts, locale ====

	/** Starts the app's common service, which the companion plugin talks to. */
	public static void startPluginService(Context context) {
		try {
			context.startService(new Intent(context, com.meltevel.gallerylocklite.service.CommonService.class));
		} catch (IllegalStateException e) {
			// Not allowed from the background on API 26+; the next start in the foreground retries.
			e.printStackTrace();
		}
	}

	public static void openStartup(Activity activity) {
		Intent intent = new Intent(activity, com.meltevel.gallerylocklite.StartupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		activity.startActivity(intent);
	}

	/**
	 * The lock screen: the pattern screen when the pattern lock is on and a pattern is saved,
	 * else the PIN screen. The action ("" for a normal start, AppConfig.shareAction, ...) says
	 * where an unlock leads.
	 */
	public static void openLockScreen(Context context, String action, AppPreferences prefs) {
		Class<?> screen = com.meltevel.gallerylocklite.PasswordActivity.class;
		if (prefs.isUsePattern()
				&& new com.meltevel.gallerylocklite.pattern.LockSettings(context.getContentResolver(), context).savedPatternExists()) {
			screen = com.meltevel.gallerylocklite.PatternPasswordActivity.class;
		}
		Intent intent = new Intent(context, screen);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("package_name", context.getPackageName());
		intent.putExtra("action", action);
		context.startActivity(intent);
	}

	public static void openFolderScreen(Context context) {
		startScreen(context, com.meltevel.gallerylocklite.FolderActivity.class);
	}

	public static void openSettings(Context context) {
		startScreen(context, com.meltevel.gallerylocklite.SettingsActivity.class);
	}

	public static void openInfoScreen(Context context) {
		startScreen(context, com.meltevel.gallerylocklite.InfoActivity.class);
	}

	public static void startWatchDog(Context context) {
		startScreen(context, com.meltevel.gallerylocklite.WatchDogActivity.class);
	}

	private static void startScreen(Context context, Class<?> screen) {
		Intent intent = new Intent(context, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void goToHomeScreen(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** True when the activity on top of the running tasks belongs to a home screen app. */
	public static boolean isLauncherOnTop(Context context, android.app.ActivityManager am) {
		List<android.app.ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return false;
		}
		String top = tasks.get(0).topActivity.getPackageName();
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		for (android.content.pm.ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
			if (top.equals(info.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	/** Finishes every open screen of the app once the user has left it for the home screen. */
	public static void finishAllActivities(Activity caller) {
		if (!isLauncherOnTop(caller, (android.app.ActivityManager) caller.getSystemService(Context.ACTIVITY_SERVICE))) {
			return;
		}
		for (Activity activity : new ArrayList<Activity>(BaseActivity.openActivities)) {
			activity.finish();
		}
		BaseActivity.openActivities.clear();
	}

	public static void showToastOnUiThread(final Activity activity, final int stringRes, final boolean centered) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showToastResource(activity, stringRes, centered);
			}
		});
	}

	public static void showToastOnUiThread(Activity activity, int stringRes) {
		showToastOnUiThread(activity, stringRes, false);
	}

	public static void showShortToast(Context context, int stringRes) {
		android.widget.Toast.makeText(context, stringRes, android.widget.Toast.LENGTH_SHORT).show();
	}

	/** Density-independent pixels to pixels. */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** The full edition's screens carry " Pro" after the app name. */
	public static void appendProTitle(Activity activity) {
		activity.setTitle(activity.getString(R.string.app_name) + (AppConfig.lockEnabled ? "" : " Pro"));
	}

	/** True when external storage is mounted; says so when it is not. */
	public static boolean isStorageMounted(Activity activity) {
		boolean mounted = StorageUtils.isExternalStorageMounted();
		if (!mounted) {
			AppUtils.showToastResource(activity, R.string.storage_not_mounted, true);
		}
		return mounted;
	}

	public static void checkStorageReadable(Activity activity) {
		isStorageMounted(activity);
	}

	/**
	 * Sets the AppConfig storage paths from the stored SD root (external storage when none is
	 * chosen): storageRoot the root; under its GalleryLock folder hiddenFilesDir the hidden files,
	 * thumbnailDir and gridThumbnailDir the list and grid thumbnails, albumThumbnailDir the album chooser's
	 * thumbnails, coverCacheDir the folder cover cache, tempDir the camera and share
	 * copies.
	 */
	public static void initPaths(AppPreferences prefs) {
		String root = prefs.getSdRoot();
		if ("".equals(root)) {
			root = AppConfig.externalStorageDir;
		}
		AppConfig.storageRoot = root;
		String base = root + "/GalleryLock";
		AppConfig.hiddenFilesDir = base + "/files";
		AppConfig.thumbnailDir = base + "/thumbs";
		AppConfig.gridThumbnailDir = base + "/grid";
		AppConfig.albumThumbnailDir = base + "/albums";
		AppConfig.coverCacheDir = base + "/cache";
		AppConfig.tempDir = base + "/temp";
	}

	/** Sets the paths and creates the storage folders, each kept from the media scanner. */
	public static void initStorageDirectory(Context context) {
		initPaths(new AppPreferences(context));
		createNoMediaFile();
		createNoMediaFolder(AppConfig.hiddenFilesDir);
		createNoMediaFolder(AppConfig.thumbnailDir);
		createNoMediaFolder(AppConfig.gridThumbnailDir);
		createNoMediaFolder(AppConfig.albumThumbnailDir);
		createNoMediaFolder(AppConfig.coverCacheDir);
		createNoMediaFolder(AppConfig.tempDir);
		initFirstRunData(context);
	}

	public static void createNoMediaFolder(String dir) {
		File folder = new File(dir);
		folder.mkdirs();
		try {
			new File(folder, ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The .nomedia file of the app's storage folder. */
	public static void createNoMediaFile() {
		createNoMediaFolder(new File(AppConfig.hiddenFilesDir).getParent());
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isKoreaRegion(Context context) {
		return "KR".equals(context.getResources().getConfiguration().locale.getCountry());
	}

	public static void applyEnglishLocale(Activity activity) {
		applyLocale(activity, Locale.ENGLISH);
	}

	/** Puts back the language saved before English was chosen. */
	public static void applySavedLocale(Activity activity) {
		String language = new AppPreferences(activity).getOriginLocale();
		applyLocale(activity, "".equals(language) ? Locale.getDefault() : new Locale(language));
	}

	public static void applyEnglishLocaleIfEnabled(Context context) {
		if (new AppPreferences(context).isUseEnLocale()) {
			applyLocale(context, Locale.ENGLISH);
		}
	}

	private static void applyLocale(Context context, Locale locale) {
		android.content.res.Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		Context app = context.getApplicationContext();
		if (app != null && app != context) {
			app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
		}
	}

	/** An empty hook, as StorageUtils.noOp. */
	public static void noOp(Activity activity, Object key) {
		StorageUtils.noOp();
	}

	/**
	 * Logs the display metrics and sets the folder grid's cell size (AppConfig.folderCellWidth and
	 * folderCellHeight): three square cells across the screen.
	 */
	public static void logDisplayInfo(Activity activity) {
		android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		Log.i("gallerylock", "display " + metrics.widthPixels + "x" + metrics.heightPixels + " density " + metrics.density);
		AppConfig.folderCellWidth = (metrics.widthPixels - dpToPx(activity, 16)) / 3;
		AppConfig.folderCellHeight = AppConfig.folderCellWidth;
	}


	// ==== folders, storage, migrations ====

	/** Opens a folder's items: GalleryActivity with the extras folderId and folderName. */
	public static void openGalleryScreen(Activity activity, String folderId, String folderName) {
		Intent intent = new Intent(activity, com.meltevel.gallerylocklite.GalleryActivity.class);
		intent.putExtra("folderId", folderId);
		intent.putExtra("folderName", folderName);
		activity.startActivity(intent);
	}

	/** Reopens the folder screen, so that it starts in the stored view mode. */
	public static void openFolder(Activity activity) {
		activity.startActivity(new Intent(activity, com.meltevel.gallerylocklite.FolderActivity.class));
		activity.finish();
	}

	/** The notice that this version is too old to go on with, leading to the store page. */
	public static android.app.AlertDialog createUpdateRequiredDialog(final Activity activity) {
		return new android.app.AlertDialog.Builder(activity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.update_required_title)
				.setMessage(R.string.update_required_message)
				.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						openStoreUpdatePage(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/** Says that a feature comes with the full version, leading to its store page. */
	public static void showUpgradeDialog(final Activity activity) {
		new android.app.AlertDialog.Builder(activity, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.upgrade_notice_title)
				.setMessage(R.string.full_version_feature)
				.setPositiveButton(R.string.get_full_version, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						openGooglePlayPage(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Since Android 4.4 an app may not write outside its own folders on a removable card: when
	 * the chosen storage root can no longer be written, the hidden files move to the device
	 * storage, on a worker with progress on the handler.
	 */
	public static void migrateStorage(final Activity activity, final Handler progress) {
		String root = new AppPreferences(activity).getSdRoot();
		String base = new File(AppConfig.hiddenFilesDir).getParent();
		if ("".equals(root) || !new File(root).exists() || canCreateDirectory(base)) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				changeSdRootPath(activity, "", progress, null);
			}
		}).start();
	}

	/** Empties the temporary folder (camera shots, copies made for sharing). */
	public static void clearTempDir() {
		File[] files = new File(AppConfig.tempDir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && !".nomedia".equals(files[i].getName())) {
				files[i].delete();
			}
		}
	}

	/**
	 * Creates a folder after the last position, with a sample picture of its own
	 * (sample_f&lt;id&gt;.glk) as its first item.
	 */
	public static void addSampleFile(Activity activity, String name) {
		Database db = new Database(activity);
		long id;
		try {
			db.open();
			UploadTask folder = new UploadTask();
			folder.setFolder(name);
			folder.setMediaType(1);
			folder.setStatus(db.queryMaxPosition() + 1);
			id = db.insert(folder);
		} finally {
			db.close();
		}
		if (id > 0) {
			saveSample(activity, String.valueOf(id), "sample_f" + id + ".glk", R.drawable.sample_pic1);
		}
	}

	/**
	 * A sample picture from a drawable, hidden in the folder: the PNG in hiddenFilesDir, its two
	 * thumbnails and its media row marked "sample".
	 */
	public static void saveSample(Context context, String folderId, String fileName, int resId) {
		File file = new File(AppConfig.hiddenFilesDir, fileName);
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
			ThumbnailMaker.saveImageThumbnail(context, file.getPath(), fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		MediaRecord record = new MediaRecord();
		record.setAlbum(folderId);
		record.setThumbnailPath(fileName);
		record.setFilePath(file.getPath());
		record.setMimeType("image/png");
		record.setMediaType(1);
		record.setResolution("sample");
		record.setFolderName(String.valueOf(System.currentTimeMillis()));
		record.setLastModified(file.length());
		Database db = new Database(context);
		try {
			db.open().insertMedia(record);
		} finally {
			db.close();
		}
	}

	/**
	 * The first-run data, once: the folders of R.array.init_folder_list at positions 1..n, the
	 * sample pictures sample_0..2.glk (drawables sample_pic1..3) in the first three of them, and
	 * thumbnailDir/no_thumb.png. The storage paths must be set and their folders made.
	 */
	public static synchronized void initFirstRunData(Context context) {
		AppPreferences prefs = new AppPreferences(context);
		if (prefs.isSampleGalleryInitialized()) {
			return;
		}
		String[] names = context.getResources().getStringArray(R.array.init_folder_list);
		String[] ids = new String[names.length];
		Database db = new Database(context);
		try {
			db.open();
			for (int i = 0; i < names.length; i++) {
				UploadTask folder = new UploadTask();
				folder.setFolder(names[i]);
				folder.setMediaType(1);
				folder.setStatus(i + 1);
				ids[i] = String.valueOf(db.insert(folder));
			}
		} finally {
			db.close();
		}
		int[] samples = {R.drawable.sample_pic1, R.drawable.sample_pic2, R.drawable.sample_pic3};
		for (int i = 0; i < samples.length && i < ids.length; i++) {
			saveSample(context, ids[i], "sample_" + i + ".glk", samples[i]);
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_thumb);
			OutputStream out = new FileOutputStream(new File(AppConfig.thumbnailDir, "no_thumb.png"));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		prefs.markSampleGalleryInitialized();
	}

	/** Copies the folder fields of src into dst (a new folder when dst is null) and returns it. */
	public static UploadTask copyFolder(UploadTask src, UploadTask dst) {
		if (dst == null) {
			dst = new UploadTask();
		}
		dst.setName(src.getName());
		dst.setFolder(src.getFolder());
		dst.setStatus(src.getStatus());
		dst.setMediaType(src.getMediaType());
		return dst;
	}

	/** Stores the folder's icon style "1".."4". */
	public static void saveFolderIcon(Context context, String option, String folderId) {
		Database db = new Database(context);
		try {
			db.open().updateFolderIcon(folderId, Integer.parseInt(option));
		} finally {
			db.close();
		}
	}

	/** The provider behind AppConfig.mediaContentUri is the other edition's, not this app's. */
	private static boolean isOtherEditionInstalled(Context context) {
		android.content.pm.ProviderInfo info = context.getPackageManager().resolveContentProvider(AppConfig.mediaContentUri.getAuthority(), 0);
		return info != null && !context.getPackageName().equals(info.packageName);
	}

	/** Number of items the other edition holds; 0 when it is not installed. */
	public static int countMediaItems(Activity activity) {
		if (!isOtherEditionInstalled(activity)) {
			return 0;
		}
		Cursor c = null;
		try {
			c = activity.getContentResolver().query(AppConfig.mediaContentUri, null, null, null, null);
			return c == null ? 0 : c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Takes over the other edition's items. Both editions keep the hidden files in the same
	 * storage folders, so each of its media rows is copied here (into the folder of the same id,
	 * else the first folder) with progress 1 per item, and then its rows are cleared.
	 */
	public static void importFromOtherEdition(Activity activity, Handler progress) {
		if (!isOtherEditionInstalled(activity)) {
			return;
		}
		ContentResolver resolver = activity.getContentResolver();
		Database db = new Database(activity);
		Cursor c = null;
		try {
			c = resolver.query(AppConfig.mediaContentUri, null, null, null, null);
			db.open();
			ArrayList<String> folderIds = new ArrayList<String>();
			for (UploadTask folder : db.queryFolders(null)) {
				folderIds.add(folder.getName());
			}
			String first = folderIds.isEmpty() ? null : folderIds.get(0);
			int count = 0;
			while (c != null && c.moveToNext()) {
				MediaRecord record = Database.toMedia(c);
				if (!folderIds.contains(record.getAlbum())) {
					record.setAlbum(first);
				}
				db.insertMedia(record);
				sendProgress(progress, 1, ++count);
			}
			resolver.delete(AppConfig.mediaContentUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			sendProgress(progress, 2, null);
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/** Makes the thumbnails of every item that lacks one (after an import), with 0/1 progress. */
	public static void makeMissingThumbnails(Activity activity, AppPreferences prefs, Handler progress) {
		remakeThumbnails(activity, progress, false);
	}

	/** Upgrade from 82 and before ("make_square"): every item's grid thumbnail becomes square. */
	public static void makeSquareThumbnails(Activity activity, AppPreferences prefs, Handler progress) {
		remakeThumbnails(activity, progress, true);
	}

	/**
	 * Upgrade from 94 and before ("upgrade_dir"): the storage folders as this version lays them
	 * out, with the thumbnails that are missing there.
	 */
	public static void runDataMigration(Activity activity, AppPreferences prefs, String oldVersionName, int oldVersionCode, Handler progress) {
		initStorageDirectory(activity);
		remakeThumbnails(activity, progress, false);
	}

	/** all: every item's thumbnails (images get a square grid one); else only the missing ones. */
	private static void remakeThumbnails(Context context, Handler progress, boolean all) {
		List<MediaRecord> items = loadItems(context);
		sendProgress(progress, 0, items.size());
		for (int i = 0; i < items.size(); i++) {
			String name = items.get(i).getThumbnailPath();
			String path = AppConfig.hiddenFilesDir + "/" + name;
			boolean missing = !new File(AppConfig.thumbnailDir, name).exists() || !new File(AppConfig.gridThumbnailDir, name).exists();
			try {
				if (items.get(i).getMediaType() == 2 && (all || missing)) {
					ThumbnailMaker.saveVideoThumbnail(context, path, name);
				} else if (all || missing) {
					ThumbnailMaker.saveImageThumbnail(context, path, name);
					if (all) {
						ThumbnailMaker.saveSquareThumbnail(context, path, AppConfig.gridThumbnailDir + "/" + name);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			sendProgress(progress, 1, i + 1);
		}
		sendProgress(progress, 2, null);
	}

	/** Upgrade from 99 and before: a folder named like an earlier one gets " (2)", " (3)"... */
	public static void renameDuplicateFolders(Activity activity, AppPreferences prefs, String oldVersionName, int oldVersionCode, Handler progress) {
		Database db = new Database(activity);
		try {
			db.open();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<UploadTask> folders = db.queryFolders(null);
			for (UploadTask folder : folders) {
				names.add(folder.getFolder());
			}
			for (int i = 0; i < folders.size(); i++) {
				String name = folders.get(i).getFolder();
				if (names.indexOf(name) < i) {
					String unique = name;
					for (int n = 2; names.contains(unique); n++) {
						unique = name + " (" + n + ")";
					}
					names.set(i, unique);
					folders.get(i).setFolder(unique);
					db.updateFolder(folders.get(i));
				}
			}
		} finally {
			db.close();
		}
	}

	/** The folders for the folder screen in a sort order (SORT_DATE_ASC/DESC, SORT_NAME_ASC/DESC). */
	public static ArrayList<UploadTask> loadFoldersFiltered(Context context, String sortOrder) {
		Database db = new Database(context);
		try {
			return db.open().queryFolders(sortOrder);
		} finally {
			db.close();
		}
	}

	/** Every folder, by position. */
	public static ArrayList<UploadTask> loadFolders(Context context) {
		return loadFoldersFiltered(context, null);
	}

	/** The number of items of each folder, under "folderId_" + its id. */
	public static HashMap getFolderFileCounts(Context context) {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		Database db = new Database(context);
		try {
			for (Map.Entry<String, Integer> entry : db.open().countMediaByFolder().entrySet()) {
				counts.put("folderId_" + entry.getKey(), entry.getValue());
			}
		} finally {
			db.close();
		}
		return counts;
	}

	/** The stored name of the folder's cover item (a file in thumbnailDir), null when it is empty. */
	public static String getCoverName(Context context, String folderId) {
		Object name = loadCoverItem(context, folderId).get("file_name");
		return name == null ? null : name.toString();
	}

	/** The stored names of the folder's first four items, under "file_0".."file_3". */
	public static HashMap loadCoverNames(Context context, String folderId) {
		HashMap<String, String> map = new HashMap<String, String>();
		Database db = new Database(context);
		try {
			ArrayList<String> names = db.open().queryMediaNames(folderId, 4);
			for (int i = 0; i < names.size(); i++) {
				map.put("file_" + i, names.get(i));
			}
		} finally {
			db.close();
		}
		return map;
	}

	/** Every item of a folder. */
	public static ArrayList<MediaRecord> loadItemsByFolder(Context context, String folderId) {
		return loadItemsFiltered(context, folderId);
	}

	// ==== hiding, unhiding, moving, deleting, sharing, item queries ====

	/** Starts the slide show of a folder's images at the given image index. */
	public static void startSlideShow(Activity activity, int position, String folderId) {
		Intent intent = new Intent(activity, SlideShowActivity.class);
		intent.putExtra("folderId", folderId);
		intent.putExtra("imagePositionToShow", position);
		activity.startActivity(intent);
	}

	/** Starts the slide show of a folder's images in auto-play mode. */
	public static void startFolderSlideShow(Activity activity, String folderId) {
		Intent intent = new Intent(activity, SlideShowActivity.class);
		intent.putExtra("folderId", folderId);
		intent.putExtra("isSlideShowMode", true);
		activity.startActivity(intent);
	}

	/** Opens a hidden item in an outside app of the user's choice, through the FileProvider. */
	public static void viewMediaItem(Activity activity, MediaRecord item) {
		Uri uri = AppUtils.toContentUri(activity, AppConfig.hiddenFilesDir + "/" + item.getThumbnailPath());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, item.getMimeType());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.open_with_title)));
	}

	public static int getAbsoluteViewLeft(Activity activity, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[0];
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The file path behind a file or MediaStore Uri, or null when the Uri names no file. */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (c != null && c.moveToFirst()) {
				int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return c.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Hides the image that data.getData() names into the folder (see hideUri). Without batch the
	 * progress handler gets the start (0) and end (1) of this one item; in a batch the caller
	 * counts.
	 */
	public static Map moveImageToGalleryLock(Activity activity, Intent data, String folderId, boolean external, Handler progress, boolean batch) throws Exception {
		return hideUri(activity, data.getData(), null, folderId, 1, progress, batch);
	}

	public static Map moveVideoToGalleryLock(Activity activity, Intent data, String folderId, boolean external, Handler progress, boolean batch) throws Exception {
		return hideUri(activity, data.getData(), null, folderId, 2, progress, batch);
	}

	/**
	 * Hides a file given by its path (a photo or video just taken). A photo the camera wrote into
	 * the app's own temporary folder is recorded as taken in DCIM/Camera, where unhiding puts it.
	 */
	public static void hideFileByPath(Activity activity, String filePath, String folderId, boolean isVideo, boolean flag) throws Exception {
		File file = new File(filePath);
		String recordedPath = file.getParent().equals(new File(AppConfig.tempDir).getPath())
				? AppConfig.externalStorageDir + "/" + Environment.DIRECTORY_DCIM + "/Camera/" + file.getName() : null;
		hideUri(activity, Uri.fromFile(file), recordedPath, folderId, isVideo ? 2 : 1, null, true);
	}

	/**
	 * Moves the bytes unchanged to AppConfig.hiddenFilesDir under a unique &lt;base&gt;.glk (image,
	 * type 1) or &lt;base&gt;.glh (video, type 2), makes both thumbnails under the same name,
	 * inserts the media row that keeps the original path, and removes the original from
	 * MediaStore. A Uri without a file path (another app's provider) is copied from its stream.
	 * recordedPath, when given, is the path recorded as the original instead of the file's own.
	 */
	private static Map hideUri(Context context, Uri uri, String recordedPath, String folderId, int type, Handler progress, boolean batch) throws Exception {
		if (uri == null) {
			throw new FileNotFoundException("no file in the request");
		}
		if (!batch) {
			sendProgress(progress, 0, 1);
		}
		try {
			ContentResolver resolver = context.getContentResolver();
			String sourcePath = getRealPathFromUri(context, uri);
			File source = sourcePath == null ? null : new File(sourcePath);
			String originalPath;
			if (source != null && source.isFile()) {
				originalPath = source.getAbsolutePath();
			} else {
				source = null;
				originalPath = AppConfig.externalStorageDir + "/"
						+ (type == 2 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/" + getDisplayName(resolver, uri, type);
			}
			String sourceOriginal = originalPath;
			if (recordedPath != null) {
				originalPath = recordedPath;
			}
			String mime = getMimeType(originalPath);
			if (mime == null) {
				mime = resolver.getType(uri);
			}
			File dest = new File(AppConfig.hiddenFilesDir, uniqueStoredName(context, TextHelper.getBaseName(TextHelper.getFileName(originalPath)), type == 2 ? ".glh" : ".glk"));
			dest.getParentFile().mkdirs();
			long date = source != null && source.lastModified() > 0 ? source.lastModified() : System.currentTimeMillis();
			if (source != null) {
				moveFile(source, dest);
			} else {
				copyStream(resolver.openInputStream(uri), dest);
			}
			try {
				if (type == 2) {
					ThumbnailMaker.saveVideoThumbnail(context, dest.getPath(), dest.getName());
				} else {
					ThumbnailMaker.saveImageThumbnail(context, dest.getPath(), dest.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MediaRecord record = new MediaRecord();
			record.setAlbum(folderId);
			record.setThumbnailPath(dest.getName());
			record.setFilePath(originalPath);
			record.setMimeType(mime);
			record.setMediaType(type);
			record.setFolderName(String.valueOf(date));
			record.setLastModified(dest.length());
			Database db = new Database(context);
			long id;
			try {
				id = db.open().insertMedia(record);
			} finally {
				db.close();
			}
			removeFromMediaStore(resolver, uri, sourceOriginal, source == null);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			map.put("folder_id", folderId);
			map.put("name", dest.getName());
			map.put("path", originalPath);
			map.put("type", type);
			return map;
		} finally {
			if (!batch) {
				sendProgress(progress, 1, 1);
			}
		}
	}

	private static String getDisplayName(ContentResolver resolver, Uri uri, int type) {
		String name = null;
		Cursor c = null;
		try {
			c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (c != null && c.moveToFirst() && c.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
				name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (name == null || "".equals(name)) {
			name = uri.getLastPathSegment();
		}
		if (name == null || name.indexOf('.') < 0) {
			name = (name == null ? "" : name) + "_" + System.currentTimeMillis() + (type == 2 ? ".mp4" : ".jpg");
		}
		return name;
	}

	/** base + ext, or base_1 + ext, base_2 + ext... whichever no stored item or file uses yet. */
	private static String uniqueStoredName(Context context, String base, String ext) {
		if (base == null || "".equals(base)) {
			base = "file";
		}
		Database db = new Database(context);
		try {
			db.open();
			String name = base + ext;
			for (int i = 1; new File(AppConfig.hiddenFilesDir, name).exists() || new File(AppConfig.thumbnailDir, name).exists()
					|| db.mediaNameExists(name); i++) {
				name = base + "_" + i + ext;
			}
			return name;
		} finally {
			db.close();
		}
	}

	private static void moveFile(File source, File dest) throws IOException {
		if (source.renameTo(dest)) {
			return;
		}
		copyStream(new FileInputStream(source), dest);
		if (!source.delete()) {
			Log.w("gallerylock", "original not deleted: " + source);
		}
	}

	private static void copyStream(InputStream in, File dest) throws IOException {
		if (in == null) {
			throw new FileNotFoundException(dest.getName());
		}
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static void removeFromMediaStore(ContentResolver resolver, Uri uri, String originalPath, boolean copied) {
		try {
			if ("content".equals(uri.getScheme()) && (MediaStore.AUTHORITY.equals(uri.getAuthority()) || copied)) {
				resolver.delete(uri, null, null);
			} else {
				resolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA + " = ?", new String[]{originalPath});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void sendProgress(Handler handler, int what, Object obj) {
		if (handler != null) {
			Message message = new Message();
			message.what = what;
			message.obj = obj;
			handler.sendMessage(message);
		}
	}

	/** Moves every selected item (keys ""+position) to another folder, with 0/1/2 progress. */
	public static void moveSelectedItems(Context context, HashMap selectedItems, String destFolderId, Handler progress) {
		sendProgress(progress, 0, selectedItems.size());
		int count = 0;
		for (Iterator it = new ArrayList(selectedItems.values()).iterator(); it.hasNext(); ) {
			if (Thread.interrupted()) {
				sendProgress(progress, 2, null);
				return;
			}
			moveItemToFolder(context, "" + ((MediaRecord) it.next()).getRecordId(), destFolderId);
			sendProgress(progress, 1, ++count);
		}
	}

	/** Moves one item to another folder. */
	public static void moveItemToFolder(Context context, String recordId, String destFolderId) {
		Database db = new Database(context);
		try {
			db.open().updateMediaFolder(recordId, destFolderId);
		} finally {
			db.close();
		}
	}

	/** Deletes every selected item (row, stored file, thumbnails), with 0/1/2 progress. */
	public static void deleteSelectedItems(Context context, HashMap selectedItems, Handler progress) {
		sendProgress(progress, 0, selectedItems.size());
		int count = 0;
		for (Iterator it = new ArrayList(selectedItems.values()).iterator(); it.hasNext(); ) {
			if (Thread.interrupted()) {
				sendProgress(progress, 2, null);
				return;
			}
			MediaRecord record = (MediaRecord) it.next();
			deleteRecordsAndFiles(context, record.getRecordId(), record.getThumbnailPath());
			sendProgress(progress, 1, ++count);
		}
	}

	/** Deletes one item: its row, its stored file and both thumbnails. */
	public static void deleteRecordsAndFiles(Context context, int recordId, String storedName) {
		Database db = new Database(context);
		try {
			db.open().deleteMedia(recordId);
		} finally {
			db.close();
		}
		new File(AppConfig.hiddenFilesDir, storedName).delete();
		new File(AppConfig.thumbnailDir, storedName).delete();
		new File(AppConfig.gridThumbnailDir, storedName).delete();
		dropCachedImages(storedName);
	}

	/** Deletes a folder: every item of it, then its row. */
	public static void deleteRecordsAndFiles(Activity activity, String folderId) {
		for (MediaRecord record : loadItemsFiltered(activity, folderId)) {
			deleteRecordsAndFiles(activity, record.getRecordId(), record.getThumbnailPath());
		}
		Database db = new Database(activity);
		try {
			db.open().deleteFolder(folderId);
		} finally {
			db.close();
		}
	}

	public static void deleteFileRecord(Context context, int recordId, String storedName) {
		deleteRecordsAndFiles(context, recordId, storedName);
	}

	public static void deleteFileIfExists(Context context, String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Drops what is cached for a stored name: its bitmaps in LruCache and the folder cover grids
	 * built from it. The stored file and its thumbnails stay.
	 */
	public static void dropCachedImages(String storedName) {
		LruCache.getInstance().remove(AppConfig.thumbnailDir + "/" + storedName);
		LruCache.getInstance().remove(AppConfig.gridThumbnailDir + "/" + storedName);
		File[] files = new File(AppConfig.coverCacheDir).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if ((name.startsWith("new_grid_") || name.startsWith("cloud_grid_") || name.startsWith("focus_")) && name.contains(storedName)) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Unhides one item: the stored file goes back to its original path (under a free name when
	 * that path is taken), its thumbnails, caches and row are removed and MediaStore learns of it.
	 */
	public static void moveMediaToOriginal(Activity activity, MediaRecord item, Handler progress, boolean flag) throws Exception {
		File source = new File(AppConfig.hiddenFilesDir, item.getThumbnailPath());
		File target = new File(item.getFilePath());
		String base = TextHelper.getBaseName(target.getName());
		String ext = target.getName().substring(base.length());
		for (int i = 1; target.exists(); i++) {
			target = new File(target.getParentFile(), base + "_" + i + ext);
		}
		target.getParentFile().mkdirs();
		moveFile(source, target);
		deleteRecordsAndFiles(activity, item.getRecordId(), item.getThumbnailPath());
		MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{target.getPath()}, null, null);
	}

	/** Unhides every item of the list, with 0/1/2 progress. */
	public static void unhideItems(Activity activity, ArrayList items, Handler progress) throws IOException {
		sendProgress(progress, 0, items.size());
		int count = 0;
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			if (Thread.interrupted()) {
				sendProgress(progress, 2, null);
				return;
			}
			MediaRecord record = (MediaRecord) it.next();
			if (!"sample".equals(record.getResolution())) {
				try {
					moveMediaToOriginal(activity, record, progress, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sendProgress(progress, 1, ++count);
		}
	}

	/** Asks the media scanner to look at the device storage again. */
	public static void scanMediaFiles(Context context) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{AppConfig.externalStorageDir}, null, null);
	}

	/** Shares one hidden item as a copy under its original name. */
	public static void shareFile(Activity activity, MediaRecord item) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(item.getMimeType());
			intent.putExtra(Intent.EXTRA_STREAM, copyForSharing(activity, item));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/** Shares several hidden items: copies them on a worker with 0/1/2 progress, then SEND_MULTIPLE. */
	public static void shareFiles(final Activity activity, HashMap selectedItems, final Handler progress) {
		final ArrayList records = new ArrayList(selectedItems.values());
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Uri> uris = new ArrayList<Uri>();
				String mime = null;
				sendProgress(progress, 0, records.size());
				for (int i = 0; i < records.size(); i++) {
					if (Thread.interrupted()) {
						sendProgress(progress, 2, null);
						return;
					}
					MediaRecord record = (MediaRecord) records.get(i);
					try {
						uris.add(copyForSharing(activity, record));
						String type = TextHelper.nullToEmpty(record.getMimeType());
						String group = type.indexOf('/') > 0 ? type.substring(0, type.indexOf('/')) : "*";
						mime = mime == null ? group : (mime.equals(group) ? mime : "*");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sendProgress(progress, 1, i + 1);
				}
				final String type = (mime == null ? "*" : mime) + "/*";
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						intent.setType(type);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
					}
				});
			}
		}).start();
	}

	/** Copies the stored file to the share directory under its original file name. */
	private static Uri copyForSharing(Context context, MediaRecord item) throws IOException {
		File dir = new File(AppConfig.tempDir);
		dir.mkdirs();
		File copy = new File(dir, item.getFileName());
		copyStream(new FileInputStream(new File(AppConfig.hiddenFilesDir, item.getThumbnailPath())), copy);
		return AppUtils.toContentUri(context, copy.getPath());
	}

	/** Copies every field of src into dst (a new record when dst is null) and returns it. */
	public static MediaRecord copyMediaRecord(MediaRecord src, MediaRecord dst) {
		if (dst == null) {
			dst = new MediaRecord();
		}
		dst.setRecordId(src.getRecordId());
		dst.setDisplayName(src.getDisplayName());
		dst.setThumbnailPath(src.getThumbnailPath());
		dst.setFilePath(src.getFilePath());
		dst.setMimeType(src.getMimeType());
		dst.setMediaType(src.getMediaType());
		dst.setFolderName(src.getFolderName());
		dst.setAlbum(src.getAlbum());
		dst.setLastModified(src.getLastModified());
		dst.setDuration(src.getDuration());
		dst.setResolution(src.getResolution());
		dst.setDateTaken(src.getDateTaken());
		dst.setRemoteId(src.getRemoteId());
		dst.setPreviewPath(src.getPreviewPath());
		dst.setChecksum(src.getChecksum());
		dst.setAttachment(src.getAttachment());
		return dst;
	}

	/** The items of a folder in a sort order, filtered to images, videos or all. */
	public static ArrayList<MediaRecord> loadItemsQuery(Context context, String folderId, String sortOrder, String filter) {
		Database db = new Database(context);
		try {
			return db.open().queryMedia(folderId, sortOrder, filter);
		} finally {
			db.close();
		}
	}

	/** Every item of a folder. */
	public static ArrayList<MediaRecord> loadItemsFiltered(Context context, String folderId) {
		return loadItemsQuery(context, folderId, "SORT_ID", "FILTER_ALL");
	}

	/** The images of a folder in a sort order, as the slide show shows them. */
	public static ArrayList<MediaRecord> queryFileList(Context context, String folderId, String sortOrder) {
		return loadItemsQuery(context, folderId, sortOrder, "FILTER_IMAGE_ONLY");
	}

	/** Every item of every folder. */
	public static List<MediaRecord> loadItems(Context context) {
		return loadItemsQuery(context, null, "SORT_ID", "FILTER_ALL");
	}

	/** True when a network is connected; otherwise tells the user so. */
	public static boolean ensureConnectivity(Activity activity) {
		if (hasNetworkConnection(activity)) {
			return true;
		}
		Toast.makeText(activity, R.string.network_required, Toast.LENGTH_SHORT).show();
		return false;
	}

	/** The bundled sample files are stored as sample_0.glk, sample_1.glk... */
	public static boolean isSampleFileName(String name) {
		return name != null && name.startsWith("sample_");
	}

	// ==== slideshow, music, notifications ====

	/** The channel of the services' foreground notifications (MusicService, AlbumService). */
	public static final String SERVICE_CHANNEL_ID = "service_channel";

	/** Starts MusicService playing (action 1) the mp3 files of the settings' mp3 folder. */
	public static void startMusicService(Context context) {
		Intent intent = new Intent(context, MusicService.class);
		intent.putExtra("action", 1);
		ContextCompat.startForegroundService(context, intent);
	}

	public static void stopMusicService(Context context) {
		context.stopService(new Intent(context, MusicService.class));
	}

	/**
	 * After the mp3 folder changed: a running MusicService rescans it (action 6); one that is not
	 * running scans the new folder when it starts.
	 */
	public static void rescanMusicFolder(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MusicService.class.getName().equals(info.service.getClassName())) {
				Intent intent = new Intent(context, MusicService.class);
				intent.putExtra("action", 6);
				context.startService(intent);
				return;
			}
		}
	}

	/**
	 * Tells the companion app lock that the app hands off to one of its own or a system screen
	 * (true) or is back (false). The companion is a separate app that this tree does not have,
	 * so this stand-in sends nothing.
	 */
	public static void sendServiceAction(Context context, boolean internalStart) {
	}

	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID,
					context.getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	/**
	 * Puts service in the foreground with an ongoing notification showing text; contentIntent,
	 * when given, opens on a tap.
	 */
	public static void startForegroundNotification(Context context, Service service, PendingIntent contentIntent,
			int notificationId, int smallIcon, String text) {
		Notification notification = new NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
				.setSmallIcon(smallIcon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
		try {
			service.startForeground(notificationId, notification);
		} catch (IllegalStateException e) {
			// Android 12 and later refuse it while the app is in the background; the service
			// keeps working without the notification.
			e.printStackTrace();
		}
	}

	// ==== settings, backup, market pages, device admin ====

	private static final String APP_LOCK_PACKAGE = "com.meltevel.applock";

	/**
	 * Zips the hidden files (AppConfig.hiddenFilesDir), or with a folder only that folder's items,
	 * into &lt;sdPath&gt;/GalleryLockBackup and returns the zip's path. ZipUtils reports to
	 * progressHandler; copying one folder's items reports to completeHandler.
	 */
	public static String createBackup(Activity activity, String sdPath, UploadTask folder, Handler progressHandler,
			Handler completeHandler) throws Exception {
		File backupDir = new File(sdPath + "/GalleryLockBackup");
		backupDir.mkdirs();
		String source = AppConfig.hiddenFilesDir;
		String prefix = "backup_";
		File tempDir = null;
		if (folder != null) {
			prefix = folder.getFolder() + "_";
			tempDir = new File(activity.getCacheDir(), "backup_" + folder.getName());
			deleteTree(tempDir);
			tempDir.mkdirs();
			List<MediaRecord> items = loadItemsFiltered(activity, folder.getName());
			sendProgress(completeHandler, 0, items.size());
			for (int i = 0; i < items.size(); i++) {
				if (Thread.interrupted()) {
					sendProgress(completeHandler, 2, null);
					deleteTree(tempDir);
					throw new InterruptedException("backup cancelled");
				}
				String name = items.get(i).getThumbnailPath();
				copyStream(new FileInputStream(new File(AppConfig.hiddenFilesDir, name)), new File(tempDir, name));
				sendProgress(completeHandler, 1, i + 1);
			}
			source = tempDir.getPath();
		}
		String zipPath = new File(backupDir, prefix + TextHelper.formatFileTimestamp(System.currentTimeMillis()) + ".zip").getPath();
		try {
			ZipUtils.zipFolder(source, zipPath, progressHandler);
		} finally {
			if (tempDir != null) {
				deleteTree(tempDir);
			}
		}
		AppConfig.backupPath = backupDir.getPath();
		return zipPath;
	}

	/** The writable storage roots; with withDirectEntry also the direct-entry label (no "/"). */
	public static String[] getStoragePaths(Context context, boolean withDirectEntry) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(new File(AppConfig.externalStorageDir).getPath());
		for (String path : AppConfig.externalSdPaths) {
			File dir = new File(path);
			if (dir.isDirectory() && dir.canWrite() && !paths.contains(dir.getPath())) {
				paths.add(dir.getPath());
			}
		}
		File[] appDirs = context.getExternalFilesDirs(null);
		for (int i = 0; appDirs != null && i < appDirs.length; i++) {
			if (appDirs[i] != null && appDirs[i].getPath().indexOf("/Android/data/") > 0) {
				File root = new File(appDirs[i].getPath().substring(0, appDirs[i].getPath().indexOf("/Android/data/")));
				if (root.isDirectory() && root.canWrite() && !paths.contains(root.getPath())) {
					paths.add(root.getPath());
				}
			}
		}
		if (withDirectEntry) {
			paths.add(context.getResources().getString(R.string.direct_enter));
		}
		return paths.toArray(new String[paths.size()]);
	}

	public static boolean canCreateDirectory(String path) {
		File probe = new File(path, ".gl_probe_" + System.currentTimeMillis());
		boolean created = probe.mkdirs();
		if (created) {
			probe.delete();
		}
		return created;
	}

	/**
	 * Moves the hidden files and both thumbnail folders to the new storage root (progress 0/1 on
	 * handler), stores the root, closes BaseActivity's wait dialog and tells listener on the UI
	 * thread.
	 */
	public static void changeSdRootPath(final Activity activity, String newRoot, Handler handler, final CompletionListener listener) {
		String[] oldDirs = {AppConfig.hiddenFilesDir, AppConfig.thumbnailDir, AppConfig.gridThumbnailDir};
		AppPreferences prefs = new AppPreferences(activity);
		prefs.setSdRoot(newRoot);
		initPaths(prefs);
		String[] newDirs = {AppConfig.hiddenFilesDir, AppConfig.thumbnailDir, AppConfig.gridThumbnailDir};
		ArrayList<File[]> moves = new ArrayList<File[]>();
		for (int i = 0; i < oldDirs.length; i++) {
			File[] files = new File(oldDirs[i]).listFiles();
			if (files == null || new File(oldDirs[i]).equals(new File(newDirs[i]))) {
				continue;
			}
			new File(newDirs[i]).mkdirs();
			for (File file : files) {
				if (file.isFile()) {
					moves.add(new File[]{file, new File(newDirs[i], file.getName())});
				}
			}
		}
		sendProgress(handler, 0, moves.size());
		for (int i = 0; i < moves.size(); i++) {
			File[] move = moves.get(i);
			try {
				moveFile(move[0], move[1]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			sendProgress(handler, 1, i + 1);
		}
		BaseActivity.hideDialog(activity);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete();
				}
			}
		});
	}

	/**
	 * Hidden files (X.glk, X.glh) that have no media row. recover=false counts them, showing each
	 * on scanHandler (0 open, 2 "path", 1 close); recover=true gives each a row in the first
	 * folder, with its thumbnails, reporting the count done on progressHandler (what 1).
	 */
	public static int scanMissingFiles(Context context, boolean recover, Handler scanHandler, Handler progressHandler) throws IOException {
		sendProgress(scanHandler, 0, null);
		int found = 0;
		Database db = new Database(context);
		try {
			File[] files = new File(AppConfig.hiddenFilesDir).listFiles();
			db.open();
			String folderId = null;
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				if (!files[i].isFile() || java.util.Arrays.asList(AppConfig.excludedFileNames).contains(name)
						|| !(name.endsWith(".glk") || name.endsWith(".glh")) || db.mediaNameExists(name)) {
					continue;
				}
				found++;
				if (scanHandler != null) {
					Message message = scanHandler.obtainMessage(2);
					message.getData().putString("path", files[i].getPath());
					scanHandler.sendMessage(message);
				}
				if (!recover) {
					continue;
				}
				if (folderId == null) {
					folderId = db.queryFirstFolderId();
					if (folderId == null) {
						throw new IOException("no folder to recover into");
					}
				}
				int type = name.endsWith(".glh") ? 2 : 1;
				String originalPath = AppConfig.externalStorageDir + "/"
						+ (type == 2 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/"
						+ TextHelper.getBaseName(name) + (type == 2 ? ".mp4" : ".jpg");
				if (!new File(AppConfig.thumbnailDir, name).exists()) {
					try {
						if (type == 2) {
							ThumbnailMaker.saveVideoThumbnail(context, files[i].getPath(), name);
						} else {
							ThumbnailMaker.saveImageThumbnail(context, files[i].getPath(), name);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MediaRecord record = new MediaRecord();
				record.setAlbum(folderId);
				record.setThumbnailPath(name);
				record.setFilePath(originalPath);
				record.setMimeType(getMimeType(originalPath));
				record.setMediaType(type);
				record.setFolderName(String.valueOf(files[i].lastModified()));
				record.setLastModified(files[i].length());
				db.insertMedia(record);
				sendProgress(progressHandler, 1, found);
			}
		} finally {
			db.close();
			sendProgress(scanHandler, 1, null);
		}
		return found;
	}

	/**
	 * The folders under the storage root that hold .mp3 files, with their song counts, by path.
	 * Each folder looked at is shown on handler (0 open, 2 "path", 1 close).
	 */
	public static Map<String, Integer> scanMp3Folders(Context context, Handler handler) throws IOException {
		TreeMap<String, Integer> folders = new TreeMap<String, Integer>();
		String root = "".equals(TextHelper.nullToEmpty(AppConfig.storageRoot)) ? AppConfig.externalStorageDir : AppConfig.storageRoot;
		sendProgress(handler, 0, null);
		try {
			ArrayList<File> pending = new ArrayList<File>();
			pending.add(new File(root));
			while (!pending.isEmpty()) {
				File dir = pending.remove(pending.size() - 1);
				File[] files = dir.listFiles();
				if (files == null) {
					continue;
				}
				if (handler != null) {
					Message message = handler.obtainMessage(2);
					message.getData().putString("path", dir.getPath());
					handler.sendMessage(message);
				}
				int songs = 0;
				for (File file : files) {
					if (file.isDirectory() && !file.getName().startsWith(".")) {
						pending.add(file);
					} else if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".mp3")) {
						songs++;
					}
				}
				if (songs > 0) {
					folders.put(dir.getPath(), songs);
				}
			}
		} finally {
			sendProgress(handler, 1, null);
		}
		return folders;
	}

	/**
	 * Saves the lock screen's background to the app's files as wallpaper.jpg: the given bitmap
	 * (the current wallpaper), or the picked image at path when fromPath.
	 */
	public static void saveWallpapers(Activity activity, Bitmap bitmap, String path, boolean fromPath) {
		if (fromPath) {
			bitmap = BitmapFactory.decodeFile(path, ThumbnailMaker.getDecodeOptions(activity, path));
		}
		if (bitmap == null) {
			return;
		}
		try {
			OutputStream out = activity.openFileOutput("wallpaper.jpg", Context.MODE_PRIVATE);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.imageQuality, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Shows the saved lock screen background behind the screen, unless none is saved or the plain one is chosen. */
	public static void showWallpaper(Activity activity) {
		File file = activity.getFileStreamPath("wallpaper.jpg");
		if (file.exists() && new AppPreferences(activity).getWallpaperChoice() != 0) {
			activity.getWindow().setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(
					activity.getResources(), BitmapFactory.decodeFile(file.getPath())));
		}
	}

	/** Scales the on-screen cell sizes (given for a 160 dpi screen) to the display's density. */
	public static void initLayoutSizes(Activity activity) {
		float density = activity.getResources().getDisplayMetrics().density;
		AppConfig.gridWidth = AppConfig.gridHeight = Math.round(150 * density);
		AppConfig.listWidth = Math.round(140 * density);
		AppConfig.listHeight = Math.round(107 * density);
		AppConfig.albumWidth = AppConfig.albumHeight = Math.round(150 * density);
		AppConfig.folderWidth = Math.round(140 * density);
		AppConfig.folderHeight = Math.round(107 * density);
		AppConfig.thumbWidthLarge = Math.round(120 * density);
		AppConfig.thumbHeightLarge = Math.round(90 * density);
	}

	public static void openAppLockMarketPage(Context context) {
		openStorePage(context, APP_LOCK_PACKAGE);
	}

	public static void openAppLockStorePage(Activity activity) {
		openAppLockMarketPage(activity);
	}

	/** This app's store page (where the paid edition and updates are offered). */
	public static void openGooglePlayPage(Context context) {
		openStorePage(context, context.getPackageName());
	}

	/** This app's store page, to rate it. */
	public static void openMarketPage(Activity activity) {
		openStorePage(activity, activity.getPackageName());
	}

	/** This app's store page, to update it. */
	public static void openStoreUpdatePage(Activity activity) {
		openStorePage(activity, activity.getPackageName());
	}

	/** The SKT vendor's store page of the sibling lock app. */
	public static void openSktAppLockPage(Activity activity) {
		openStorePage(activity, APP_LOCK_PACKAGE);
	}

	/** The SKT vendor's store page of this app, to rate it. */
	public static void openSktRatingPage(Activity activity) {
		openStorePage(activity, activity.getPackageName());
	}

	public static boolean isAppLockInstalled(Context context) {
		return isInstalled(context, APP_LOCK_PACKAGE);
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Asks the user to make receiver a device administrator, with explanation. */
	public static void requestDeviceAdmin(Activity activity, Class<?> receiver, String explanation) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, receiver));
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
		activity.startActivity(intent);
	}

	public static void removeDeviceAdmin(Context context, Class<?> receiver) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(new ComponentName(context, receiver));
	}

	public static boolean hasTelephony(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	private static void openStorePage(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	// ==== secret code, plugin, the app's server ====

	/**
	 * The setting that points the app's server (AppConfig.commandUrl and ratioUrl) at another
	 * root; empty means the URLs as they are. Unset, it is R.string.app_server_url: the server's
	 * stand-in on this machine.
	 */
	public static final String SERVER_URL = "app_server_url";

	static final String PLUGIN_PACKAGE = "com.meltevel.gallerylocklite.plugin";

	/**
	 * Opens the PIN screen with a dialled code as the PIN attempt (action "pwd", extra
	 * "password"); a wrong code counts there as a failed attempt.
	 */
	public static void unlockAndOpen(Context context, String action, String code, boolean flag) {
		Intent intent = new Intent(context, com.meltevel.gallerylocklite.PasswordActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("package_name", context.getPackageName());
		intent.putExtra("action", action);
		intent.putExtra("password", code);
		context.startActivity(intent);
	}

	/** The class names of the activities that handle ACTION_DIAL. */
	public static String[] getDialerActivityNames(Context context) {
		List<android.content.pm.ResolveInfo> dialers = context.getPackageManager()
				.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);
		String[] names = new String[dialers.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = dialers.get(i).activityInfo.name;
		}
		return names;
	}

	/**
	 * Fetches the app's settings from its server on a worker thread: the comma-separated config
	 * string from commandUrl, and, when the config's interval (field 1, minutes) has passed, the
	 * ad ratio for the device's language from ratioUrl. The listener, when given, is told on the
	 * worker thread when both are done.
	 */
	public static void syncServerInfo(Context context, final CompletionListener listener) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				AppPreferences prefs = new AppPreferences(app);
				try {
					String config = httpRequest(serverUrl(app, AppConfig.commandUrl), "cmd=config&pkg="
							+ URLEncoder.encode(app.getPackageName(), "UTF-8") + "&ver=" + AppUtils.getVersionCode(app), null);
					if (config != null) {
						prefs.setConfigString(config.trim());
					}
					if (prefs.isAdCheckDue(app)) {
						boolean korean = isKoreanLocale(app);
						String ratio = httpRequest(serverUrl(app, AppConfig.ratioUrl), "lang=" + (korean ? "ko" : "en"), null);
						if (ratio != null && !"".equals(ratio.trim())) {
							if (korean) {
								prefs.setAdType(ratio.trim());
							} else {
								prefs.setAdTypeEnglish(ratio.trim());
							}
							prefs.markAdCheckTime();
						}
					}
				} catch (IOException e) {
					Log.w("gallerylock", "server settings: " + e);
				}
				if (listener != null) {
					listener.onComplete();
				}
			}
		}).start();
	}

	/**
	 * Asks the app's server to mail title and body to the address; true when the server took the
	 * mail. Blocks: call it off the main thread.
	 */
	public static boolean sendMail(Context context, String title, String body, String toEmail) {
		if (toEmail == null || "".equals(toEmail)) {
			return false;
		}
		try {
			String form = "cmd=mail&pkg=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
					+ "&to=" + URLEncoder.encode(toEmail, "UTF-8")
					+ "&title=" + URLEncoder.encode(title, "UTF-8")
					+ "&body=" + URLEncoder.encode(body, "UTF-8");
			String answer = httpRequest(serverUrl(context, AppConfig.commandUrl), null, form);
			return answer != null && "OK".equals(answer.trim());
		} catch (IOException e) {
			Log.w("gallerylock", "server mail: " + e);
			return false;
		}
	}

	/** A recovery code of six digits. */
	public static String generateRandomCode() {
		return String.format(Locale.US, "%06d", new java.security.SecureRandom().nextInt(1000000));
	}

	/** The companion plugin (stealth mode, dialled codes) is installed. */
	public static boolean isPluginInstalled(Context context) {
		return isInstalled(context, PLUGIN_PACKAGE);
	}

	/** Turns on the MainActivity component (declared off in the manifest) for stealth mode. */
	public static void enableMainActivity(Activity activity) {
		activity.getPackageManager().setComponentEnabledSetting(
				new ComponentName(activity, com.meltevel.gallerylocklite.MainActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Copies an APK shipped in the assets to the app's cache and opens the package installer on
	 * it; says so when the asset is not there.
	 */
	public static void copyAssetToStorage(Activity activity, String assetName) {
		File apk = new File(activity.getCacheDir(), assetName);
		try {
			copyStream(activity.getAssets().open(assetName), apk);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(activity, R.string.plugin_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(AppUtils.toContentUri(activity, apk.getPath()), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(install);
	}

	/** The URL with its scheme, host and port replaced by the SERVER_URL setting when that is not empty. */
	private static String serverUrl(Context context, String url) throws IOException {
		String root = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SERVER_URL, context.getString(R.string.app_server_url));
		if ("".equals(root)) {
			return url;
		}
		return root + new URL(url).getFile();
	}

	/**
	 * A GET (query, when not null) or form POST (form, when not null) to the URL; the answer's
	 * text on HTTP 200, else null.
	 */
	private static String httpRequest(String url, String query, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(query == null ? url : url + "?" + query).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (form != null) {
				byte[] data = form.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					text.write(buffer, 0, n);
				}
				return text.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	// ==== network and cloud ====

	/** The application context of the last network check; isRoaming reads the network through it. */
	private static Context networkContext;

	private static NetworkInfo activeNetwork(Context context) {
		networkContext = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean hasNetworkConnection(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The network in use roams. */
	public static boolean isRoaming() {
		Context context = networkContext;
		NetworkInfo info = context == null ? null : activeNetwork(context);
		return info != null && info.isRoaming();
	}

	/** The free cloud transfers are used up: buy the add-on, or not now. */
	public static void showInfoDialog(final Activity activity) {
		String message = activity.getString(R.string.free_count_message).replaceAll("@1", "" + app.config.AppInfo.MAX_FREE_COUNT);
		new android.app.AlertDialog.Builder(activity)
				.setTitle(R.string.free_count_title)
				.setMessage(message)
				.setPositiveButton(R.string.buy_addon_title, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						app.cloud.CloudUtils.openPurchasePage(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	/**
	 * Hides a file just downloaded from the cloud in the local folder of that name: the file of
	 * the path's name in the download folder becomes an item of the folder.
	 */
	public static void moveToGalleryLockForCloud(Context context, String folder, String path) throws Exception {
		File file = new File(AppConfig.downloadFolder, TextHelper.getFileName(path));
		String folderId;
		Database db = new Database(context);
		try {
			folderId = db.open().queryFolderId(folder);
		} finally {
			db.close();
		}
		if (folderId == null) {
			throw new FileNotFoundException(folder);
		}
		hideUri(context, Uri.fromFile(file), null, folderId, ThumbnailMaker.isVideoFile(file.getName()) ? 2 : 1, null, true);
	}
}
