/*
 * Drives a start of the app inside Robolectric by following the chain of started activities. Each
 * step builds the activity named by the previous intent, sets it up, makes it visible and idles
 * the main looper so posted starts happen. It then takes the next started intent, and the loop
 * ends when none is queued. The last screen's decor view is drawn into a bitmap and written as a
 * PNG.
 */
package com.meltevel.gallerylocklite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.util.AppConfig;
import app.util.AppPreferences;

/**
 * Starts the program as Android would: GalleryApplication, then the launcher MainNewActivity,
 * then each screen the last one starts, until one starts no other. Prints that screen's name
 * and writes its screenshot to target/start.png.
 * -Dstart.mode=first (default): a first start, nothing granted yet.
 * -Dstart.mode=pin: installed earlier, permissions granted, a PIN (-Dstart.pin, default 1234) set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A mounted external directory lets the storage checks at start see a card.
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if ("pin".equals(System.getProperty("start.mode", "first"))) {
			AppPreferences prefs = new AppPreferences(app);
			// Grants the storage permissions and the all-files access op, so the launcher routes
			// by the lock and not to the startup screen.
			shadowOf(app).grantPermissions(AppConfig.storagePermissions);
			shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
					app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
			prefs.markFirstStartDone();
			prefs.setPassword(System.getProperty("start.pin", "1234"));
		}

		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainNewActivity.class.getName());
		Activity screen = null;
		while (next != null) {
			// asSubclass throws if the started component is not an Activity.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup().visible();
			// Runs work posted during setup, since starts done from a posted task would otherwise
			// be missed.
			shadowOf(Looper.getMainLooper()).idle();
			screen = controller.get();
			next = shadowOf(app).getNextStartedActivity();
		}

		System.out.println("Landed on: " + screen.getClass().getSimpleName());
		View decor = screen.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 px.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// The stream is closed even if compressing fails.
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
