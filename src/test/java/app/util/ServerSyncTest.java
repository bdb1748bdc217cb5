/*
 * Starts a local server from temporary config and ratio files, and points the app at it through
 * the SERVER_URL preference. Each step runs syncServerInfo until its completion callback. Between
 * syncs the test rewrites the files to show which of the server's answers are stored again.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.server.standin.AppServerStandInServer;

/** The app's settings from its server (the stand-in on a free loopback port). */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private AppServerStandInServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Waits up to ten seconds for onComplete; a sync that never completes fails the test instead
	 * of hanging it.
	 */
	private void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		AppUtils2.syncServerInfo(app, new CompletionListener() {
			public void onComplete() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void configFromTheServerIsStoredAndItsIntervalFieldDecidesWhenTheAdRatioIsFetchedAgain() throws Exception {
		File config = tmp.newFile("config.txt");
		File ratio = tmp.newFile("ratio.txt");
		write(config, "100:N,60,6,4\n");
		write(ratio, "ko 7:2=5:5\nen 9:7=10:0\n");
		// Port 0 lets the system choose a free port; getRoot then gives the address that the next
		// line stores.
		server = new AppServerStandInServer(0, config, tmp.newFolder("outbox"), ratio);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppUtils2.SERVER_URL, server.getRoot()).commit();
		AppPreferences prefs = new AppPreferences(app);

		sync();
		assertEquals("100:N,60,6,4", prefs.getConfigString());
		assertEquals(60, prefs.getAdDisplayLimit());
		assertEquals("9:7=10:0", prefs.getAdTypeEnglish());
		// Under the default English locale, the ratio line starting with en is the one stored.
		assertEquals("9", prefs.pickAdType(app));

		write(ratio, "en 4:9=10:0\n");
		sync();
		// With the second config field at 60, the changed ratio file is not fetched again, so the
		// old value stays.
		assertEquals("9:7=10:0", prefs.getAdTypeEnglish());

		write(config, "100:N,0,6,4");
		sync();
		// Setting that field to 0 makes the next sync fetch the ratio file again. The config line
		// is read without a trailing newline.
		assertEquals("4:9=10:0", prefs.getAdTypeEnglish());
		assertEquals("4", prefs.pickAdType(app));
	}
}
