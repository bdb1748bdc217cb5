package app.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.meltevel.gallerylocklite.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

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
	public static String getCacheKey(String name) {
		String extension = TextHelper.getExtension(name).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	// ---- screen and locale ----

	/** Pixels to density-independent pixels. */
	public static int dpToPx(Context context, int px) {
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static boolean isKoreanLocale(Context context) {
		return "ko".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	// ---- folders ----

	/** The drawable of folder icon style 1-4. */
	public static int getLockTitleRes(int type) {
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
	public static HashMap loadSettingsMap(Context context, String folderId) {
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

	// ==== start, lock, navigation, toasts, locale (start and lock) ====

	// ==== folders, storage, migrations (folders) ====

	// ==== hiding, unhiding, moving, deleting, sharing, item queries (gallery and hiding) ====

	// ==== slideshow, music, notifications (viewing) ====

	// ==== settings, backup, market pages, device admin (settings) ====

	// ==== secret code, plugin, the app's server (receivers and server) ====

	// ==== network and cloud (cloud) ====
}
