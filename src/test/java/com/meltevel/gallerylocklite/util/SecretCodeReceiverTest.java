/*
 * Sends the broadcasts the app's receivers answer (the plugin's dialled number, the ordered
 * NEW_OUTGOING_CALL and BOOT_COMPLETED) and checks which screen, service, toast or mail follows.
 * Setup sets the PIN "1234" and registers an ACTION_DIAL activity. Each broadcast is followed by
 * idling the main looper so receivers run before the assertions. The recovery test also starts an
 * AppServerStandInServer and reads the mail it writes into a temporary folder.
 */
package com.meltevel.gallerylocklite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.meltevel.gallerylocklite.FolderActivity;
import com.meltevel.gallerylocklite.PasswordActivity;
import com.meltevel.gallerylocklite.R;
import com.meltevel.gallerylocklite.service.CommonService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.server.standin.AppServerStandInServer;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

/** Dialled codes from the companion plugin (and the dialler), and the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SecretCodeReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private AppPreferences prefs;
	private AppServerStandInServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = new AppPreferences(app);
		prefs.setPassword("1234");
		ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, new IntentFilter(Intent.ACTION_DIAL));
	}

	@After
	public void tearDown() {
		// AppConfig.lockEnabled is static and outlives a test, and one test sets it to false.
		AppConfig.lockEnabled = true;
		if (server != null) {
			server.stop();
		}
	}

	/** The plugin's broadcast of a dialled number, as IntentHelper.broadcastOutgoingCall sends it. */
	private void dial(String number) {
		app.sendBroadcast(new Intent("com.meltevel.gallerylocklite.out.c").setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		// setPackage keeps the broadcast inside this app, and idle lets receivers run before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextScreen() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void starPinOpensTheAppOnlyOnceTheLiteFlagIsSetAndSkipsThePinScreenInTheFullEdition() {
		dial("*1234");
		assertNull(nextScreen());

		prefs.setTmpFlag33(true);
		// The counter under "tmp_tobedelete24" is raised here and must read 0 after the correct
		// PIN; getInt's default of -1 shows the value was written, not absent.
		prefs.incrementFailedUnlockCount();
		dial("*1234");
		Intent lock = nextScreen();
		assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
		assertNull(lock.getStringExtra("password"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("tmp_tobedelete24", -1));

		// With the lock off, the PIN opens FolderActivity instead.
		AppConfig.lockEnabled = false;
		dial("*1234");
		assertEquals(FolderActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void wrongStarCodeIsAFailedAttemptOnTheLockScreen() {
		prefs.setTmpFlag33(true);
		dial("*9999");
		Intent attempt = nextScreen();
		assertEquals(PasswordActivity.class.getName(), attempt.getComponent().getClassName());
		assertEquals("pwd", attempt.getStringExtra("action"));

		// The lock screen built from the attempt shows R.string.pin_wrong, counts one failed
		// unlock and opens no further screen.
		Activity lock = Robolectric.buildActivity(PasswordActivity.class, attempt).setup().get();
		assertEquals(lock.getString(R.string.pin_wrong), ((TextView) lock.findViewById(R.id.passwordMessage)).getText().toString());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("tmp_tobedelete24", 0));
		assertNull(nextScreen());

		// A number without the star, or no number at all, opens nothing.
		dial("12345");
		dial(null);
		assertNull(nextScreen());
	}

	@Test
	public void recoveryCodeMailsThePinThroughTheServerOrSaysNoAddressIsSet() throws Exception {
		prefs.setTmpFlag33(true);
		dial("*#0000");
		assertEquals(app.getString(R.string.noRecoveryEmail), ShadowToast.getTextOfLatestToast());

		File outbox = tmp.newFolder("outbox");
		server = new AppServerStandInServer(0, tmp.newFile("config.txt"), outbox, null);
		// commit() writes synchronously, so the server root is set before the next dial.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppUtils2.SERVER_URL, server.getRoot()).commit();
		prefs.setRecoveryEmail("owner@example.com");
		dial("*#0000");
		assertNull(nextScreen());
		long end = System.currentTimeMillis() + 10000;
		// The mail may arrive after dial() returns, so the outbox is polled every 50 ms for up to
		// 10 seconds; if none arrives, listFiles()[0] fails the test.
		while (outbox.list().length == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
		assertTrue(mail, mail.startsWith("To: owner@example.com\n"));
		// The body is R.string.recoveryEmailBody with "@1" replaced by the PIN, 1234.
		assertTrue(mail, mail.contains(app.getString(R.string.recoveryEmailBody).replace("@1", "1234")));
	}

	@Test
	public void dialledStarPinIsCancelledByTheOlderReceiverAndOtherNumbersGoThrough() {
		prefs.setTmpFlag33(true);
		// Null result data means the PIN call was cancelled; another number keeps its result and
		// opens no screen.
		assertEquals(null, dialOrdered("*1234"));
		assertEquals(PasswordActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertEquals("0123456", dialOrdered("0123456"));
		assertNull(nextScreen());
	}

	/** NEW_OUTGOING_CALL as the dialler sends it; returns the number that would be called. */
	private String dialOrdered(String number) {
		// A one-element array lets the anonymous receiver hand back a value; as the final receiver
		// it runs last and sees what earlier receivers left, starting from the dialled number.
		final String[] result = new String[1];
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
				null, new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void bootStartsThePluginService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CommonService.class.getName(), started.getComponent().getClassName());
	}
}
