/*
 * Tests the launch and lock flow under Robolectric. It covers how MainNewActivity routes to the
 * startup, PIN or pattern screen, PIN entry and the wrong-entry count, the PIN screen background,
 * share and dialled-code unlocks, choosing a pattern, and recovery by security question or emailed
 * code. launch peeks at the activity the launcher started without removing it, so follow can then
 * take that same intent, check its class and build it. installed() puts the app past its first
 * start with all access granted, and allFilesAccess can then turn the all-files op off again.
 */
package com.meltevel.gallerylocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevel.gallerylocklite.pattern.ChooseLockPatternActivity;
import com.meltevel.gallerylocklite.pattern.ChooseLockPatternExampleActivity;
import com.meltevel.gallerylocklite.pattern.LockPatternView;
import com.meltevel.gallerylocklite.pattern.LockSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.server.standin.AppServerStandInServer;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

@RunWith(RobolectricTestRunner.class)
public class StartLockTest {

	private Application app;
	private AppPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = new AppPreferences(app);
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Permissions and all-files access granted, first start over: the launcher routes by the lock. */
	private void installed() {
		// The launcher sends the app to the startup screen while any of these three steps is
		// missing, as the first two tests show.
		shadowOf(app).grantPermissions(AppConfig.storagePermissions);
		allFilesAccess(true);
		prefs.markFirstStartDone();
	}

	private void allFilesAccess(boolean allowed) {
		// MODE_IGNORED stands for denied access; the op is set for this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	/** Starts the next activity that the app asked for, checking that it is of the given class. */
	private <T extends Activity> T follow(Class<T> expected) {
		// Removes the intent from the queue, so each started activity is followed once. With
		// nothing started, next is null and the test fails here.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	private Intent launch(Intent intent) {
		Robolectric.buildActivity(MainNewActivity.class, intent).setup();
		// Peeks so the intent stays queued for follow; the result is null if the launcher started
		// nothing.
		return shadowOf(app).peekNextStartedActivity();
	}

	private static void enterPin(Activity lock, String pin) {
		((EditText) lock.findViewById(R.id.passwordInput)).setText(pin);
		lock.findViewById(R.id.passwordOkButton).performClick();
	}

	/**
	 * Cells are numbered 0 to 8 row by row in a 3x3 grid. Cell c is centred at column c % 3 and
	 * row c / 3, each cell a third of the smaller side; cell 5 lands at (2.5, 1.5) cell sizes. The
	 * first cell gets DOWN, later ones MOVE 1 ms apart, and the last also gets UP. The view must
	 * already be laid out, or every point is 0.
	 */
	private static void draw(Activity screen, Integer... cells) {
		LockPatternView view = (LockPatternView) screen.findViewById(R.id.lockPattern);
		float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = (cells[i] % 3 + 0.5f) * size;
			float y = (cells[i] / 3 + 0.5f) * size;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, x, y, 0));
			if (i == cells.length - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(down, down + i + 1, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsTheStartupScreenThenTheLockWithTheDefaultPin() {
		// Nothing is granted, so the launcher must pick the startup screen.
		launch(new Intent(app, MainNewActivity.class));
		StartupActivity startup = follow(StartupActivity.class);

		startup.findViewById(R.id.startupButton).performClick();
		// Without permissions the button asks for them; the requested list must include every
		// storage permission.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(Arrays.asList(shadowOf(startup).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(AppConfig.storagePermissions)));

		shadowOf(app).grantPermissions(AppConfig.storagePermissions);
		allFilesAccess(true);
		startup.findViewById(R.id.startupButton).performClick();
		PasswordActivity lock = follow(PasswordActivity.class);
		// The lock is on right after first start, and the test unlocks with 7777.
		assertTrue(prefs.isPasswordEnabled());

		enterPin(lock, "7777");
		assertEquals(FolderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAllFilesAccessTheLauncherGoesBackToTheStartupScreen() {
		installed();
		allFilesAccess(false);
		assertEquals(StartupActivity.class.getName(), launch(new Intent(app, MainNewActivity.class)).getComponent().getClassName());
	}

	@Test
	public void rightPinOpensTheFolderScreenAndResetsTheWrongCount() {
		installed();
		prefs.setPassword("2580");
		// Two wrong entries in store; after the right PIN one more must not reach 3, which shows
		// the count was reset.
		prefs.incrementFailedUnlockCount();
		prefs.incrementFailedUnlockCount();
		launch(new Intent(app, MainNewActivity.class));
		PasswordActivity lock = follow(PasswordActivity.class);

		enterPin(lock, "2580");

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(FolderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(lock.isFinishing());
		prefs.incrementFailedUnlockCount();
		assertFalse(prefs.isFailedUnlockCountAtLeast3());
	}

	@Test
	public void wrongOrEmptyPinStaysLockedWithAMessage() {
		// Built with no intent, so this is the plain unlock mode.
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();

		enterPin(lock, "1234");
		assertEquals(app.getString(R.string.pin_wrong), text(lock, R.id.passwordMessage));
		enterPin(lock, "");
		assertEquals(app.getString(R.string.pin_required), text(lock, R.id.passwordMessage));
		// After these four tries the count must be at least 3, nothing is started and the field is
		// cleared.
		enterPin(lock, "77777");
		enterPin(lock, "777");

		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(lock.isFinishing());
		assertTrue(prefs.isFailedUnlockCountAtLeast3());
		assertEquals("", text(lock, R.id.passwordInput));
	}

	/** The colour of the PIN screen drawn from the start, at its lower left corner, clear of its views. */
	private int lockScreenCorner() {
		// Starts from the launcher so the screen is shown as at a real start. The pixel 4 px in
		// from the lower left corner is clear of the PIN views.
		launch(new Intent(app, MainNewActivity.class));
		View decor = follow(PasswordActivity.class).getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen.getPixel(4, decor.getHeight() - 4);
	}

	/**
	 * Sums the absolute red, green and blue differences and ignores alpha. For example (125, 40,
	 * 190) against (120, 40, 200) gives 5 + 0 + 10 = 15, under 30, so near.
	 */
	private static boolean near(int pixel, int colour) {
		return Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
				+ Math.abs(Color.blue(pixel) - Color.blue(colour)) < 30;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBackgroundPickedInSettingsIsDrawnBehindThePinScreen() throws Exception {
		installed();
		int purple = Color.rgb(120, 40, 200);
		// Checked first, so the later match cannot come from a default background that is already
		// this colour.
		assertFalse(near(lockScreenCorner(), purple));

		File picture = GalleryTestSupport.writeJpeg(GalleryTestSupport.devicePath("bg.jpg"), 64, 64, purple, purple);
		// The picture is registered in the fake media store so the picker result can point at it
		// by uri.
		Uri uri = FakeMediaStore.install().add(false, "Camera", picture.getPath(), 1);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference choice = (ListPreference) settings.findPreference("choose_wallpaper");
		// Value "2" makes the listener open a picker for a result; the test then returns the uri
		// as if a picture were chosen.
		choice.getOnPreferenceChangeListener().onPreferenceChange(choice, "2");
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

		assertTrue(near(lockScreenCorner(), purple));
	}

	@Test
	public void aShareUnlockReturnsToTheScreenThatAsked() {
		// With the share action a right PIN finishes the lock and starts nothing, which sends the
		// user back to the caller.
		Intent intent = new Intent(app, PasswordActivity.class).putExtra("action", AppConfig.shareAction);
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
		enterPin(lock, "7777");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(lock.isFinishing());
	}

	@Test
	public void aDialledCodeIsTriedAsThePin() {
		// The password extra carries a leading "*" before the PIN; the lock finishing at setup
		// shows the code was accepted.
		Intent right = new Intent(app, PasswordActivity.class).putExtra("action", "pwd").putExtra("password", "*7777");
		assertTrue(Robolectric.buildActivity(PasswordActivity.class, right).setup().get().isFinishing());
	}

	@Test
	public void aSavedPatternUnlocksThroughThePatternScreen() throws Exception {
		installed();
		// Pattern 0,1,2,5,8 is the top row and then down the right column.
		new LockSettings(app.getContentResolver(), app).saveLockPattern(Arrays.asList(0, 1, 2, 5, 8));
		prefs.setUsePattern(true);
		launch(new Intent(app, MainNewActivity.class));
		PatternPasswordActivity lock = follow(PatternPasswordActivity.class);

		// Missing the last cell gives the wrong-pattern message and starts nothing.
		draw(lock, 0, 1, 2, 5);
		assertEquals(app.getString(R.string.pattern_wrong), text(lock, R.id.patternMessage));
		assertNull(shadowOf(app).getNextStartedActivity());

		draw(lock, 0, 1, 2, 5, 8);
		assertEquals(FolderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lock.isFinishing());
	}

	@Test
	public void thePatternLockNeedsASavedPattern() {
		installed();
		prefs.setUsePattern(true);
		// The pattern setting alone is not enough: with no saved pattern the launcher falls back
		// to the PIN screen.
		assertEquals(PasswordActivity.class.getName(), launch(new Intent(app, MainNewActivity.class)).getComponent().getClassName());
	}

	@Test
	public void choosingAPatternSavesIt() {
		ActivityController<ChooseLockPatternExampleActivity> example = Robolectric.buildActivity(ChooseLockPatternExampleActivity.class).setup();
		example.get().findViewById(R.id.startButton).performClick();
		// Pause and stop mimic the example going behind the chooser; it must stay open to get the
		// result.
		example.pause();
		ChooseLockPatternActivity chooser = follow(ChooseLockPatternActivity.class);
		example.stop();
		assertFalse("waits for the chooser's result", example.get().isFinishing());
		LockSettings saved = new LockSettings(app.getContentResolver(), app);

		// Three cells give the too-short message.
		draw(chooser, 0, 4, 8);
		assertEquals(app.getString(R.string.pattern_too_short), text(chooser, R.id.patternMessage));
		// The second drawing must repeat the first; a different last cell gives the mismatch
		// message and saves nothing.
		draw(chooser, 6, 4, 2, 5);
		draw(chooser, 6, 4, 2, 1);
		assertEquals(app.getString(R.string.pattern_mismatch), text(chooser, R.id.patternMessage));
		assertFalse(saved.savedPatternExists());

		draw(chooser, 6, 4, 2, 5);
		draw(chooser, 6, 4, 2, 5);
		assertTrue(saved.checkPattern(Arrays.asList(6, 4, 2, 5)));
		assertFalse(saved.checkPattern(Arrays.asList(6, 4, 2, 1)));
		// Result code 1 means a pattern was saved; passing it back to the example makes that
		// screen return 1 and finish.
		assertEquals(1, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
		shadowOf(example.get()).receiveResult(chooser.getIntent(), 1, null);
		assertEquals(1, shadowOf(example.get()).getResultCode());
		assertTrue(example.get().isFinishing());

		// Resetting the password also removes the saved pattern.
		prefs.resetPassword(app);
		assertFalse(saved.savedPatternExists());
	}

	@Test
	public void aRecoveryByTheSecurityQuestionLetsANewPinBeSet() {
		installed();
		prefs.setPassword("1357");
		// The security answer is set to "Rex"; the same text is typed into the question dialog
		// below.
		prefs.setPasswordFindHint("Rex");
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();

		lock.findViewById(R.id.lockOptionsButton).performClick();
		// The second option of the lock options dialog opens the question dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.lock_options_btn2).performClick();
		Dialog question = ShadowDialog.getLatestDialog();
		((EditText) question.findViewById(R.id.confirm_given)).setText("Rex");
		question.findViewById(R.id.btn_done).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the restart of the launcher that the confirm button posts has run.
		shadowOf(Looper.getMainLooper()).idle();

		Intent reopened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainNewActivity.class.getName(), reopened.getComponent().getClassName());
		// The launcher started from the recovery carries INIT_PASSWORD on to the PIN screen.
		assertEquals(PasswordActivity.INIT_PASSWORD, launch(reopened).getStringExtra("action"));
		PasswordActivity setPin = follow(PasswordActivity.class);
		assertEquals(app.getString(R.string.pin_enter_new), text(setPin, R.id.passwordMessage));

		enterPin(setPin, "2468");
		// A new PIN must be entered twice the same way; 2468 then 2469 gives the mismatch message,
		// and the next matching pair is saved.
		enterPin(setPin, "2469");
		assertEquals(app.getString(R.string.pin_mismatch), text(setPin, R.id.passwordMessage));
		enterPin(setPin, "2468");
		enterPin(setPin, "2468");
		assertEquals("2468", prefs.getPassword());
		assertEquals(FolderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSendCodeButtonCanBeUsedAgainOnceACodeWasSent() throws Exception {
		installed();
		prefs.setRecoveryEmail("me@example.com");
		File outbox = Files.createTempDirectory("outbox").toFile();
		AppServerStandInServer server = new AppServerStandInServer(0, new File(outbox, "config.txt"), outbox, null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppUtils2.SERVER_URL, server.getRoot()).commit();
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();

		lock.findViewById(R.id.lockOptionsButton).performClick();
		// The first option of the lock options dialog opens the email code dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.lock_options_btn1).performClick();
		final Button send = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.verify_send);
		send.performClick();
		// The button shows another label while sending and gets its send label back when done, so
		// the wait ends once the request has finished.
		GalleryTestSupport.waitFor(() -> app.getString(R.string.send_code).equals(send.getText().toString()));
		server.stop();
		assertEquals(1, outbox.list((dir, name) -> name.startsWith("mail-")).length);
		assertTrue(send.isEnabled());
	}

	@Test
	public void initPasswordWithoutARecoveryIsAnOrdinaryLock() {
		installed();
		prefs.setPassword("1357");
		// INIT_PASSWORD without a recovery first: the entries are checked against 1357 as normal
		// PIN tries, so the PIN stays unchanged and the wrong-PIN message shows.
		Intent intent = new Intent(app, PasswordActivity.class).putExtra("action", PasswordActivity.INIT_PASSWORD);
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
		enterPin(lock, "2468");
		enterPin(lock, "2468");
		assertEquals("1357", prefs.getPassword());
		assertEquals(app.getString(R.string.pin_wrong), text(lock, R.id.passwordMessage));
	}
}
