/*
 * Robolectric tests of the settings screen. A screen is built fresh in setUp, preferences are
 * clicked by key, and the dialogs they open are worked. Dialog clicks and background work report
 * through the main looper, so the helpers idle it after each click, and waitFor polls a condition
 * while idling for up to 15 s. setUp empties the hidden-files, backup and music folders on
 * external storage, since files there outlive a test. prefs reads back what the screen stored.
 */
package com.meltevel.gallerylocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.db.Database;
import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppPreferences;
import app.util.AppUtils2;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Context app;
	private AppPreferences prefs;
	/**
	 * Kept so turnsDeviceAdminOn can drive the screen's lifecycle.
	 */
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = new AppPreferences(app);
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		// storage outlives a test: start from empty folders
		deleteTree(new File(AppConfig.hiddenFilesDir));
		// After the hidden-files folder is deleted with its contents, the app's storage folders
		// are set up again.
		AppUtils2.initStorageDirectory(app);
		deleteTree(new File(AppConfig.storageRoot, "GalleryLockBackup"));
		deleteTree(new File(AppConfig.storageRoot, "Music"));
	}

	/**
	 * Depth first: children go before their parent, because File.delete fails on a non-empty
	 * folder. A missing path gives null from listFiles and reaches only the delete.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteTree(children[i]);
		}
		file.delete();
	}

	private void click(String key) {
		// performClick with the preference screen handles the click as a user tap would; idle then
		// runs what it posted, such as showing a dialog.
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		idle();
	}

	private static void idle() {
		// Runs the tasks due now on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike the shared waitFor, this checks first, then sleeps 20 ms and idles without moving the
	 * clock, so only work that is due or posted from workers runs. It fails after 15 s.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private String text(int res) {
		return app.getString(res);
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	@Test
	public void changePinRefusesMismatchAndTheNewPinUnlocks() {
		click("pwd");
		Dialog pinDialog = latestDialog();
		EditText pin = (EditText) pinDialog.findViewById(R.id.password);
		// The PIN field takes digits and masks them.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.getInputType());

		type(pinDialog, R.id.password, "2580");
		type(pinDialog, R.id.password_confirm, "2581");
		press(pinDialog, R.id.btn_ok);
		assertEquals(text(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
		// A mismatch keeps the PIN stored at the start, "7777", and leaves the dialog open for
		// another try.
		assertEquals("7777", prefs.getPassword());
		assertTrue(pinDialog.isShowing());

		type(pinDialog, R.id.password_confirm, "2580");
		press(pinDialog, R.id.btn_ok);
		assertEquals("2580", prefs.getPassword());
		assertFalse(pinDialog.isShowing());
		// with no recovery e-mail yet, its prompt follows
		assertNotNull(latestDialog().findViewById(R.id.edit_email_code));

		// A fresh lock screen checks the stored PIN: the old one leaves it open, and the new one
		// finishes it and starts the folder screen.
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		((EditText) lock.findViewById(R.id.passwordInput)).setText("7777");
		lock.findViewById(R.id.passwordOkButton).performClick();
		assertFalse(lock.isFinishing());
		((EditText) lock.findViewById(R.id.passwordInput)).setText("2580");
		lock.findViewById(R.id.passwordOkButton).performClick();
		assertTrue(lock.isFinishing());
		assertEquals(FolderActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recoveryEmailIsValidatedAndMayBeCleared() {
		click("password_find_email");
		Dialog dialog = latestDialog();
		type(dialog, R.id.edit_email_code, "not an address");
		press(dialog, R.id.btn_done);
		assertEquals(text(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		// The bad address is not stored, and the stored value stays empty.
		assertEquals("", prefs.getRecoveryEmail());
		assertTrue(dialog.isShowing());

		type(dialog, R.id.edit_email_code, "me@example.com");
		press(dialog, R.id.btn_done);
		assertEquals("me@example.com", prefs.getRecoveryEmail());
		assertFalse(dialog.isShowing());

		click("password_find_email");
		dialog = latestDialog();
		assertEquals("me@example.com", ((TextView) dialog.findViewById(R.id.edit_email_code)).getText().toString());
		// An emptied field passes and clears the stored address.
		type(dialog, R.id.edit_email_code, "");
		press(dialog, R.id.btn_done);
		assertEquals("", prefs.getRecoveryEmail());
	}

	@Test
	public void securityQuestionIsSavedAndResetsAForgottenPin() {
		// A PIN other than "7777" shows that the later reset really changes it.
		prefs.setPassword("1111");
		click("password_find_hint");
		Dialog dialog = latestDialog();
		type(dialog, R.id.question, "First pet?");
		type(dialog, R.id.hint, "");
		press(dialog, R.id.btn_ok);
		// The answer is required; with it blank nothing is saved.
		assertEquals(text(R.string.input_required), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getPasswordFindHint());

		type(dialog, R.id.hint, "Rex");
		press(dialog, R.id.btn_ok);
		assertEquals("First pet?", prefs.getQuestion(app));
		assertEquals("Rex", prefs.getPasswordFindHint());

		// The prompt shows the saved question, and the right answer resets the PIN to "7777".
		AppDialogs.showPasswordPrompt(activity);
		Dialog prompt = latestDialog();
		assertEquals("First pet?", ((TextView) prompt.findViewById(R.id.confirm_question)).getText().toString());
		type(prompt, R.id.confirm_given, "Rex");
		press(prompt, R.id.btn_done);
		assertEquals("7777", prefs.getPassword());
	}

	@Test
	public void backupZipsTheHiddenFilesPastTheLiteCheck() throws Exception {
		write(new File(AppConfig.hiddenFilesDir, "a.glk"), "picture");
		write(new File(AppConfig.hiddenFilesDir, "b.glh"), "video");
		final File backupDir = new File(AppConfig.storageRoot, "GalleryLockBackup");

		click("backup");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the flag off, OK leaves the dialog up and no backup folder is created.
		press(dialog, R.id.btn_ok);
		assertTrue("the lite edition stops here", dialog.isShowing());
		assertFalse(backupDir.exists());

		// With the flag set, the same OK closes the dialog. The backup runs in the background and
		// ends in a dialog titled backup_done_title.
		prefs.setTmpFlag37(true);
		press(dialog, R.id.btn_ok);
		assertFalse(dialog.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
				return done != null && text(R.string.backup_done_title).equals(shadowOf(done).getTitle().toString());
			}
		});
		// Exactly one zip in the backup folder holds both hidden files under their bare names; 'p'
		// is the first byte of "picture", so contents are stored too.
		File[] zips = backupDir.listFiles();
		assertEquals(1, zips.length);
		ZipFile zip = new ZipFile(zips[0]);
		Set<String> names = new HashSet<String>();
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
			names.add(e.nextElement().getName());
		}
		assertTrue(names.toString(), names.contains("a.glk") && names.contains("b.glh"));
		assertEquals('p', zip.getInputStream(zip.getEntry("a.glk")).read());
		zip.close();
	}

	@Test
	public void musicFoldersAreListedWithTheirSongsAndOneIsPicked() throws Exception {
		final File music = new File(AppConfig.storageRoot, "Music");
		// Two mp3 files, in lower and upper case, and one jpg: the label "(2 songs)" shows both
		// cases count and the jpg does not.
		write(new File(music, "a.mp3"), "1");
		write(new File(music, "b.MP3"), "2");
		write(new File(music, "cover.jpg"), "3");
		final ListPreference mp3Path = (ListPreference) activity.findPreference("mp3_path");

		click("musicbar");
		// The list fills in the background; more than one entry means the scan added folders
		// beside the direct-enter entry.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mp3Path.getEntries().length > 1;
			}
		});
		int index = mp3Path.findIndexOfValue(music.getPath());
		// Values are folder paths, entries add the song count, and here the last entry is
		// direct_enter.
		assertEquals(music.getPath() + " (2 songs)", mp3Path.getEntries()[index].toString());
		assertEquals(text(R.string.direct_enter), mp3Path.getEntries()[mp3Path.getEntries().length - 1].toString());

		mp3Path.performClick(activity.getPreferenceScreen());
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
		assertEquals(music.getPath(), prefs.getMp3Path());

		// a typed folder must exist
		mp3Path.performClick(activity.getPreferenceScreen());
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mp3Path.getEntries().length - 1);
		idle();
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		type(entry, R.id.mp3_path, music.getPath() + "/none");
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(text(R.string.folder_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(music.getPath(), prefs.getMp3Path());
	}

	/** Runs the find_missing scan and returns the message of the dialog it ends in. */
	private String scanMissing() throws Exception {
		// before keeps the dialog shown before the click, so the wait cannot match a result dialog
		// from an earlier scan.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click("find_missing");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
				return found != before && found != null && found.isShowing()
						&& text(R.string.find_missing_title).equals(shadowOf(found).getTitle().toString());
			}
		});
		// The message begins with missing_found, the count and a newline.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aHiddenFileWhoseRowWasLostIsFoundAndRecovered() throws Exception {
		final Database db = new Database(app);
		ContentValues folder = new ContentValues();
		folder.put("name", "Pictures");
		// A folder row, a media row for kept.glk and its file: files that have a row are not
		// counted, so the scan finds 0.
		final String folderId = String.valueOf(db.open().getDb().insert("folder", null, folder));
		ContentValues kept = new ContentValues();
		kept.put("folder_id", folderId);
		kept.put("name", "kept.glk");
		db.getDb().insert("media", null, kept);
		write(new File(AppConfig.hiddenFilesDir, "kept.glk"), "kept");
		assertTrue(scanMissing().startsWith(text(R.string.missing_found) + " 0\n"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		write(new File(AppConfig.hiddenFilesDir, "lost.glk"), "lost");
		// lost.glk has a file but no row, so the scan counts 1, and no row is written until the
		// positive button is pressed.
		assertTrue(scanMissing().startsWith(text(R.string.missing_found) + " 1\n"));
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(db.mediaNameExists("lost.glk"));

		found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.string.recover_complete).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The recovered row lands in the Pictures folder beside kept.glk, giving 2.
		assertEquals(2, db.queryMedia(folderId, "SORT_ID", "FILTER_ALL").size());
		assertTrue(db.mediaNameExists("lost.glk"));
		db.close();
	}

	@Test
	@Config(qualifiers = "fr")
	public void switchesToEnglishAndBack() {
		CheckBoxPreference english = (CheckBoxPreference) activity.findPreference("use_en_locale");
		english.performClick(activity.getPreferenceScreen());
		assertTrue(english.isChecked());
		assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
		// Switching to English stores the original language "fr"; switching back restores it and
		// clears the stored value to "".
		assertEquals("fr", prefs.getOriginLocale());

		english.performClick(activity.getPreferenceScreen());
		assertFalse(english.isChecked());
		assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
		assertEquals("", prefs.getOriginLocale());
	}

	@Test
	public void entriesTheScreenRemoves() {
		// On an English device the switch is removed, and choose_sdroot is removed too. family_app
		// stays until the package in appLock is installed and the screen is rebuilt.
		assertNull("English device", activity.findPreference("use_en_locale"));
		assertNull(activity.findPreference("choose_sdroot"));
		assertNotNull(activity.findPreference("family_app"));

		PackageInfo appLock = new PackageInfo();
		appLock.packageName = "com.meltevel.applock";
		shadowOf(app.getPackageManager()).installPackage(appLock);
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(again.findPreference("family_app"));
	}

	@Test
	public void turnsDeviceAdminOn() {
		CheckBoxPreference admin = (CheckBoxPreference) activity.findPreference("device_admin");
		// Confirming starts the add-device-admin request naming the app's receiver; the box stays
		// off until the admin is active.
		admin.performClick(activity.getPreferenceScreen());
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		ComponentName receiver = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(com.meltevel.gallerylocklite.util.DeviceAdminReceiver.class.getName(), receiver.getClassName());
		assertFalse(admin.isChecked());

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(receiver);
		// Once the policy manager reports the receiver active, the stop and restart leave the
		// screen open with the box checked.
		controller.pause().stop().restart();
		assertFalse(activity.isFinishing());
		assertTrue(admin.isChecked());
	}

	@Test
	public void backFromSettingsReturnsToTheFolderScreenAndHomeClosesTheApp() {
		ActivityController<FolderActivity> folder = Robolectric.buildActivity(FolderActivity.class).setup();
		folder.get().findViewById(R.id.settingsButton).performClick();
		ActivityController<SettingsActivity> settings = GalleryTestSupport.next(folder, SettingsActivity.class);
		// Back is played as Android orders it: settings pauses, the folder screen restarts and
		// resumes, then settings stops and is destroyed, and the folder screen stays open.
		settings.pause();
		folder.restart().resume();
		settings.stop().destroy();
		assertFalse(folder.get().isFinishing());

		folder.get().findViewById(R.id.settingsButton).performClick();
		settings = GalleryTestSupport.next(folder, SettingsActivity.class);
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// A resolvable home launcher that is also the top task makes settings stopping look like
		// Home, so both settings and the folder screen finish.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.launcher";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		settings.pause().stop();
		assertTrue(settings.get().isFinishing());
		assertTrue(folder.get().isFinishing());
	}

	@Test
	public void stealthModeAsksFirstAndPastTheFlagWithThePluginTurnsTheOldLauncherOn() {
		// Builds a 52-field comma-separated config string, all "0" except field 51 as "N"; later
		// field 29 is set to "Y".
		String[] config = new String[52];
		Arrays.fill(config, "0");
		config[51] = "N";
		prefs.setConfigString(String.join(",", config));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.meltevel.gallerylocklite.plugin";
		shadowOf(app.getPackageManager()).installPackage(plugin);
		// Telephony and the plugin package are in place before a new screen is built, and a
		// recovery e-mail is set.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs.setRecoveryEmail("me@example.com");

		CheckBoxPreference stealth = (CheckBoxPreference) activity.findPreference("stealth_mode");
		stealth.performClick(activity.getPreferenceScreen());
		idle();
		// The first click only asks: the box stays off and the doppelganger dialog shows.
		assertFalse(stealth.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.doppelganger_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Without field 29 set, OK leads to the upgrade notice and the box stays off.
		assertEquals("the lite edition stops here", text(R.string.upgrade_notice_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(stealth.isChecked());

		config[29] = "Y";
		prefs.setConfigString(String.join(",", config));
		stealth.performClick(activity.getPreferenceScreen());
		idle();
		// The kept dialog object is pressed again, so the screen shows that same dialog; now OK
		// checks the box and enables MainActivity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(stealth.isChecked());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
	}
}
