/*
 * Robolectric tests of the older launcher. On a first start with mounted external storage, it
 * routes to the startup screen while background seeding adds three sample records with their
 * hidden files. Seeding also adds the first default folder and writes a placeholder thumbnail, and
 * then the launcher finishes. The second test checks that the manifest ships the launcher disabled
 * and that the stealth-mode helper enables it.
 */
package com.meltevel.gallerylocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

import app.db.Database;
import app.gallery.model.MediaRecord;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

/** The older launcher: its routing and first-run data, and the stealth-mode switch that turns it on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstStartOpensTheStartupScreenAndSeedsFoldersAndSamples() throws Exception {
		// A mounted external directory gives the app storage to seed before the activity is built.
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		AppPreferences prefs = new AppPreferences(app);
		// Seeding ends off the main thread and sets the flag when done, so this polls with real
		// sleeps for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!prefs.isSampleGalleryInitialized() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Database db = new Database(app).open();
		ArrayList<MediaRecord> samples = db.queryMedia(null, "SORT_ID", "FILTER_ALL");
		assertEquals(3, samples.size());
		for (int i = 0; i < 3; i++) {
			// Samples come back with albums "1", "2", "3" in order, resolution "sample", and files
			// sample_0.glk to sample_2.glk.
			assertEquals(String.valueOf(i + 1), samples.get(i).getAlbum());
			assertEquals("sample", samples.get(i).getResolution());
			assertTrue(new File(AppConfig.hiddenFilesDir, "sample_" + i + ".glk").isFile());
		}
		// The first name in init_folder_list has folder id "1".
		assertEquals(db.queryFolderId(app.getResources().getStringArray(R.array.init_folder_list)[0]), "1");
		db.close();
		assertTrue(new File(AppConfig.thumbnailDir, "no_thumb.png").isFile());

		// Advances the main looper two seconds so the launcher's posted finish runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(main.isFinishing());
	}

	@Test
	public void stealthModeSwitchTurnsOnTheManifestsMainActivity() throws Exception {
		PackageManager pm = app.getPackageManager();
		ComponentName main = new ComponentName(app, MainActivity.class);
		// MATCH_DISABLED_COMPONENTS is needed to look up a disabled activity; enabled false shows
		// the manifest ships it off.
		assertFalse(pm.getActivityInfo(main, PackageManager.MATCH_DISABLED_COMPONENTS).enabled);
		AppUtils2.enableMainActivity(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
	}
}
