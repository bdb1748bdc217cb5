/*
 * Holds the app's process-wide settings as mutable static fields, filled in once by the static
 * block when the class is first used. Most string fields start empty, and sizes start at fixed
 * numbers, for other code to read and overwrite. No method here guards or synchronizes them.
 * Storage paths are built from the external storage directory, which is read once at class load,
 * so a later change on the device is not seen.
 */
package app.util;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public abstract class AppConfig {
	public static boolean appStarted;
	public static boolean lockEnabled;
	public static boolean refreshRequired;
	public static final Uri lockContentUri;
	public static final Uri folderContentUri;
	public static final Uri mediaContentUri;
	public static String gridViewMode;
	public static String listViewMode;
	public static Uri defaultMediaUri;
	public static final String[] excludedFileNames;
	public static final String externalStorageDir;
	public static final String[] externalSdPaths;
	public static String storageRoot;
	public static String shareName;
	public static String shareMime;
	public static String thumbnailDir;
	public static String gridThumbnailDir;
	public static String hiddenFilesDir;
	public static String receivedPath;
	public static String receivedName;
	public static String receivedMime;
	public static String receivedTitle;
	public static String receivedText;
	public static String receivedSubject;
	public static Uri imageMediaUri;
	public static Uri videoMediaUri;
	public static int thumbWidthLarge;
	public static int thumbHeightLarge;
	public static int folderCellWidth;
	public static int folderCellHeight;
	public static int gridWidth;
	public static int gridHeight;
	public static int listWidth;
	public static int listHeight;
	public static int albumWidth;
	public static int albumHeight;
	public static int folderWidth;
	public static int folderHeight;
	public static int previewWidth;
	public static int previewHeight;
	public static int coverWidth;
	public static int coverHeight;
	public static int maxHeight;
	public static int iconSizeSmall;
	public static int cacheMemoryLimitMb;
	public static boolean DEBUG;
	public static int imageQuality;
	public static int lastTabIndex;
	public static int lastFolderIndex;
	public static int iconSize;
	public static String shareExtra;
	public static String commandUrl;
	public static String ratioUrl;
	public static final String primaryActionName;
	public static final String secondaryActionName;
	public static int lastSortIndex;
	public static int lastViewIndex;
	public static String shareAction;
	public static String[] storagePermissions;
	public static String[] mediaPermissions;
	public static String albumThumbnailDir;
	public static String coverCacheDir;
	public static int photoWidth;
	public static int photoHeight;
	/** The same Uri objects as imageMediaUri and videoMediaUri (AlbumUtils compares them by reference). */
	public static Uri currentImagesUri;
	public static Uri videosContentUri;
	/** Where the camera writes a photo before it is hidden, and where shared copies are put. */
	public static String tempDir;
	public static String DEFAULT_LISTING_MODE;
	public static String DEFAULT_FOLDER_VIEW_MODE;
	public static boolean USE_IMPORT_LIMIT;

	static {
		lockEnabled = true;
		commandUrl = "http://gallery-service.example/service/command/gallerylock/gl_cmd.jsp";
		ratioUrl = "http://gallery-service.example/service/command/gallerylock/gl_getRatio.jsp";
		lockContentUri = Uri.parse("content://com.meltevel.gallerylocklitelite.provider.gallerylock");
		folderContentUri = Uri.parse("content://com.meltevel.gallerylocklitelite.provider.folder");
		mediaContentUri = Uri.parse("content://com.meltevel.gallerylocklitelite.provider.media");
		gridViewMode = "grid";
		listViewMode = "list";
		// These copy the current references, so reassigning gridViewMode or listViewMode later
		// leaves the two defaults unchanged.
		DEFAULT_LISTING_MODE = gridViewMode;
		DEFAULT_FOLDER_VIEW_MODE = listViewMode;
		USE_IMPORT_LIMIT = true;
		defaultMediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The array reference is final, but its elements can still be reassigned.
		excludedFileNames = new String[]{".temp", ".nomedia", "no_thumb.png", "sample_0.glk", "sample_1.glk", "sample_2.glk"};
		// Read once here. Every path below that starts with externalStorageDir uses this single
		// snapshot.
		externalStorageDir = Environment.getExternalStorageDirectory().toString();
		// Candidate removable-storage locations, some absolute and some under the primary storage
		// root. The primary storage directory itself is the last entry.
		externalSdPaths = new String[]{
				externalStorageDir + "/_ExternalSD",
				"/mnt/extSdCard",
				"/Removable/MicroSD",
				"/mnt/sdcard-ext",
				externalStorageDir + "/external_sd",
				externalStorageDir + "/sd",
				"/mnt/sdcard/Storages/",
				externalStorageDir
		};
		storageRoot = "";
		shareName = "";
		shareMime = "";
		thumbnailDir = "";
		gridThumbnailDir = "";
		hiddenFilesDir = "";
		receivedPath = "";
		receivedName = "";
		receivedMime = "";
		receivedTitle = "";
		receivedText = "";
		receivedSubject = "";
		albumThumbnailDir = "";
		coverCacheDir = "";
		imageMediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		videoMediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		currentImagesUri = imageMediaUri;
		videosContentUri = videoMediaUri;
		tempDir = "";
		thumbWidthLarge = 120;
		thumbHeightLarge = 90;
		folderCellWidth = 0;
		folderCellHeight = 0;
		gridWidth = 150;
		gridHeight = 150;
		listWidth = 140;
		listHeight = 107;
		albumWidth = 150;
		albumHeight = 150;
		folderWidth = 140;
		folderHeight = 107;
		previewWidth = 180;
		previewHeight = 135;
		coverWidth = 180;
		coverHeight = 180;
		photoWidth = 180;
		photoHeight = 180;
		maxHeight = 250;
		iconSize = 250;
		iconSizeSmall = 40;
		cacheMemoryLimitMb = 70;
		DEBUG = false;
		imageQuality = 90;
		// Starts at -1, below any valid index, so the initial state can be told apart from index
		// 0.
		lastTabIndex = -1;
		lastFolderIndex = -1;
		shareExtra = "";
		primaryActionName = "com.meltevel.gallerylocklite." + StringTools.transform("");
		secondaryActionName = "com.meltevel.gallerylocklite." + StringTools.transform("");
		lastSortIndex = -1;
		lastViewIndex = -1;
		shareAction = "share";
		storagePermissions = new String[]{
				"android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.CAMERA"
		};
		// READ_MEDIA_* and POST_NOTIFICATIONS are the permission names that newer platform levels
		// use in place of broad storage access, which storagePermissions requests.
		mediaPermissions = new String[]{
				"android.permission.READ_MEDIA_IMAGES",
				"android.permission.READ_MEDIA_AUDIO",
				"android.permission.READ_MEDIA_VIDEO",
				"android.permission.CAMERA",
				"android.permission.POST_NOTIFICATIONS"
		};
		// These four fields are declared below the block but assigned here. Because they have no
		// initializer of their own, the values set here are the ones they keep.
		displayName = "Gallery Lock";
		familyAppEnabled = true;
		currentPath = "";
		backupPath = externalStorageDir + "/GalleryLockBackup";
	}

	// settings
	/** The app's name as the settings texts show it in place of "@". */
	public static String displayName;
	/** Whether settings offers the sibling lock app (removed when it is installed). */
	public static boolean familyAppEnabled;
	/**
	 * Starts as the empty string from the static block.
	 */
	public static String currentPath;
	/** The folder the last backup went to; the backup dialog shows it. */
	public static String backupPath;

	// cloud
	/**
	 * Where a file from the cloud is written before it is hidden. downloadPath and REMOTE_ROOT
	 * (the local root of a remote file's path) name the same folder.
	 */
	public static String downloadFolder = externalStorageDir + "/GalleryLock/download";
	/**
	 * Static initializers run in text order, so this line runs after the static block has set
	 * externalStorageDir. downloadPath and REMOTE_ROOT copy the string once, so reassigning
	 * downloadFolder later does not move them.
	 */
	public static String downloadPath = downloadFolder;
	public static String REMOTE_ROOT = downloadFolder;
}
