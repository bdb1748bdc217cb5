package com.meltevel.gallerylocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import app.db.Database;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.LruCache;

/** Storage, folders, pictures and waiting, shared by the gallery, hiding and cloud tests. */
public final class GalleryTestSupport {

	private GalleryTestSupport() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's storage folders, empty, as the app sets them up. */
	static void initStorage() {
		new AppPreferences(app()).setSdRoot(Environment.getExternalStorageDirectory().getPath());
		AppUtils2.initStorageDirectory(app());
		for (String dir : new String[]{AppConfig.hiddenFilesDir, AppConfig.thumbnailDir, AppConfig.gridThumbnailDir, AppConfig.albumThumbnailDir}) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		LruCache.getInstance().clear();
		try {
			// FileProvider keeps its roots in a static map; each test has another external storage.
			java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A folder row; returns its id. */
	public static String newFolder(String name) {
		Database db = new Database(app());
		try {
			ContentValues v = new ContentValues();
			v.put("name", name);
			return String.valueOf(db.open().getDb().insert("folder", null, v));
		} finally {
			db.close();
		}
	}

	/** A JPEG whose left half is one colour and right half another. */
	static File writeJpeg(String path, int width, int height, int left, int right) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(left);
		canvas.drawRect(0, 0, width / 2f, height, paint);
		paint.setColor(right);
		canvas.drawRect(width / 2f, 0, width, height, paint);
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	static File writeJpeg(String path) throws IOException {
		return writeJpeg(path, 200, 100, Color.RED, Color.BLUE);
	}

	static File writeBytes(String path, byte[] bytes) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	/** A device file path under the external storage. */
	static String devicePath(String name) {
		return Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + name;
	}

	/** Hides a device file into a folder the way the camera result does. */
	static void hide(String path, String folderId, boolean video) throws Exception {
		Activity any = Robolectric.buildActivity(Activity.class).get();
		AppUtils2.hideFileByPath(any, path, folderId, video, false);
	}

	/** The screen that from has just started, in Android's order: from pauses, the new one is set up, then from stops. */
	public static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> to = Robolectric.buildActivity(screen, intent).setup();
		from.stop();
		return to;
	}

	/** Runs the main looper until the condition holds (workers post to it), for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
