/*
 * Runs the Google Drive cloud screens end to end under Robolectric, with the real client talking
 * to a local DriveStandInServer. Before each test, setUp creates a fresh server and a local
 * "Photos" folder, stores a Drive account, and selects cloud 2 with the Drive root URL pointed at
 * that server; tearDown stops the server. Each test opens CloudStorageActivity, waits for the
 * background listing, and presses row buttons found through CloudTestSupport.row and compare. It
 * then checks both the row texts and the files the server recorded. Sign-in state is read from the
 * static CloudStorageActivity.cloudManager rather than from one activity instance.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import static com.meltevel.gallerylocklite.GalleryTestSupport.app;
import static com.meltevel.gallerylocklite.GalleryTestSupport.newFolder;
import static com.meltevel.gallerylocklite.GalleryTestSupport.waitFor;
import static com.meltevel.gallerylocklite.cloud.activity.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;

import com.meltevel.gallerylocklite.FolderActivity;
import com.meltevel.gallerylocklite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.cloud.CloudUtils;
import app.cloud.model.CredentialHelper;
import app.cloud.standin.BillingStandIn;
import app.cloud.standin.DriveStandInServer;
import app.config.AppInfo;
import app.util.AppConfig;
import app.util.AppPreferences;

/** Google Drive through the real client, against the Drive stand-in server and the stand-in sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudDriveTest {
	/**
	 * Each test gets its own server, so remote files never carry over from one test to the next.
	 */
	private DriveStandInServer server;
	/**
	 * The id newFolder returns for the local "Photos" folder, used as the album key by hideImage
	 * and hiddenNames.
	 */
	private String photos;

	@Before
	public void setUp() throws Exception {
		// A new server for each test; JUnit runs the @After method even when the test fails, so
		// the server is always stopped.
		server = new DriveStandInServer(0);
		photos = newFolder("Photos");
		// openSignedIn never answers an account picker, so it depends on this account being stored
		// first.
		new AppPreferences(app()).setDriveAccount("tester@example.com");
		// Cloud 2 is Drive (the startup test checks this), and the key/value pair overwrites the
		// Drive root URL setting so the client reaches this server.
		CloudTestSupport.setUp(2, CredentialHelper.DRIVE_ROOT_URL, server.getRootUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The cloud screen, signed in, once the remote folders are listed. */
	private CloudStorageActivity openSignedIn() throws Exception {
		// setup() runs create, start and resume, but listing happens in the background, so the
		// waits below are needed before any row is used.
		CloudStorageActivity activity = Robolectric.buildActivity(CloudStorageActivity.class).setup().get();
		// "Photos" appearing on the server shows the app has created the remote copy of the local
		// folder, and non-null account info shows sign-in has finished.
		waitFor(() -> server.folderId("Photos") != null && CloudStorageActivity.cloudManager.getAccountInfo() != null);
		// Rows cannot be compared until parentIds is set, so tests that call compare right after
		// this would fail without the wait.
		waitFor(() -> parentIdsLoaded(activity));
		return activity;
	}

	/**
	 * Reads the private parentIds field by reflection, so renaming that field makes this throw
	 * NoSuchFieldException instead of returning false.
	 */
	private static boolean parentIdsLoaded(CloudStorageActivity activity) throws Exception {
		java.lang.reflect.Field f = CloudStorageActivity.class.getDeclaredField("parentIds");
		f.setAccessible(true);
		return f.get(activity) != null;
	}

	@Test
	public void pickingDriveSignsInThroughTheAccountPickerAndListsTheFoldersBesideTheLocalOnes() throws Exception {
		// Local "trips" differs from the remote "Trips" only by letter case, which the app reports
		// as a conflict at the end of this test.
		newFolder("trips");
		// A remote "GalleryLock" folder under "root" holds "Trips", and the app adds the missing
		// "Photos" beside it (checked below).
		String rootId = server.addFile("root", "GalleryLock", DriveStandInServer.FOLDER, null);
		server.addFile(rootId, "Trips", DriveStandInServer.FOLDER, null);
		// Starts from cloud 0 so the check that the current cloud became 2 proves the startup
		// choice saved it.
		new AppPreferences(app()).setCurrentCloud(0);

		CloudStartupActivity startup = openStartup();
		startup.findViewById(R.id.second_cloud_option).performClick();
		startup.findViewById(R.id.btn_start).performClick();
		assertEquals("Google Drive sign-in", ((android.widget.Button) startup.findViewById(R.id.btn_start)).getText().toString());
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(CloudStorageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, new AppPreferences(app()).getCurrentCloud());

		CloudStorageActivity activity = Robolectric.buildActivity(CloudStorageActivity.class, next).setup().get();
		// The account picker is started for a result after background work, so the test polls for
		// it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Answers the picker the way AccountManager's chooser does, with the chosen account name
		// in the result extras.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
		waitFor(() -> server.folderId("Photos") != null && parentIdsLoaded(activity));

		assertEquals("tester@example.com", new AppPreferences(app()).getDriveAccount());
		// "Trips" was already there and only "Photos" was added, so the lower-case local "trips"
		// was not created remotely.
		assertEquals(Arrays.asList("Trips", "Photos"), server.childTitles(rootId));
		// There are two rows, "Photos" and "trips", so the case-differing remote "Trips" gets no
		// row of its own.
		assertEquals(2, ((android.widget.ListView) activity.findViewById(R.id.grid)).getAdapter().getCount());
		row(activity, "trips").findViewById(R.id.status_icon).performClick();
		assertEquals(app().getString(R.string.folder_conflict), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncUploadsTwoImagesIntoTheirFolderWithProgressAndASecondCompareFindsNothing() throws Exception {
		// Items are stored as a.glk and b.glk but keep their original names, which are the titles
		// they get on the server.
		hideImage(photos, "a.jpg", "a.glk", "image a".getBytes());
		hideImage(photos, "b.jpg", "b.glk", "image b".getBytes());
		CloudStorageActivity activity = openSignedIn();

		View row = compare(activity, "Photos");
		// Both items have media type 1 with an image MIME type, so both count as photos.
		assertEquals("2 photos, 0 videos", text(row, R.id.upload_count));
		row.findViewById(R.id.sync_button).performClick();
		// The sync runs in FileTransferService, so the test polls the rebound row until its status
		// reads complete.
		waitFor(() -> app().getString(R.string.status_complete).equals(text(row(activity, "Photos"), R.id.status_text)));

		assertEquals(Arrays.asList("a.jpg", "b.jpg"), server.childTitles(server.folderId("Photos")));
		// Progress reads done/total, 2 of 2 here.
		assertEquals("2/2", text(row(activity, "Photos"), R.id.progress_display));
		// Each upload takes one from the free allowance, so two uploads show MAX_FREE_COUNT - 2.
		assertEquals("" + (AppInfo.MAX_FREE_COUNT - 2), text(activity.getWindow().getDecorView(), R.id.free_space));
		// A second compare after the sync finds no difference, so the sync button is hidden and
		// the count is zero.
		row = compare(activity, "Photos");
		assertEquals(View.GONE, row.findViewById(R.id.sync_button).getVisibility());
		assertEquals("0 photos, 0 videos", text(row, R.id.upload_count));
	}

	@Test
	public void aFileOnlyOnTheServerIsDownloadedAndHiddenInTheLocalFolder() throws Exception {
		CloudStorageActivity activity = openSignedIn();
		// Added after sign-in, so this file exists only on the server and compare must plan a
		// download.
		server.addFile(server.folderId("Photos"), "c.jpg", "image/jpeg", "image c".getBytes());

		View row = compare(activity, "Photos");
		assertEquals("1 photos, 0 videos", text(row, R.id.download_count));
		row.findViewById(R.id.sync_button).performClick();
		// The downloaded file is registered in the local folder under its remote name.
		waitFor(() -> hiddenNames(photos).contains("c.jpg"));

		// Only the one downloaded item is in the hidden files directory, and the download folder
		// is left empty.
		assertEquals(1, new File(AppConfig.hiddenFilesDir).list().length);
		assertEquals(0, new File(AppConfig.downloadFolder).list().length);
	}

	@Test
	public void cancelStopsTheFolderAfterTheFileInFlight() throws Exception {
		// Three 2 MiB images make the upload take long enough for the second click to land while a
		// file is still being sent.
		for (String n : new String[]{"a", "b", "c"}) {
			hideImage(photos, n + ".jpg", n + ".glk", new byte[2 * 1024 * 1024]);
		}
		CloudStorageActivity activity = openSignedIn();
		compare(activity, "Photos").findViewById(R.id.sync_button).performClick();
		// A second press on the same sync button cancels the running sync.
		row(activity, "Photos").findViewById(R.id.sync_button).performClick();

		// Waits for either end state, so a sync that completes fails the next assertion instead of
		// timing out.
		waitFor(() -> app().getString(R.string.status_complete).equals(text(row(activity, "Photos"), R.id.status_text))
				|| app().getString(R.string.status_canceled).equals(text(row(activity, "Photos"), R.id.status_text)));
		// The extra 500 ms lets a late status change appear before the check.
		Thread.sleep(500);
		assertEquals(app().getString(R.string.status_canceled), text(row(activity, "Photos"), R.id.status_text));
		// At most the file in flight reaches the server, so no more than one of the three titles
		// appears.
		assertTrue(server.childTitles(server.folderId("Photos")).size() <= 1);
	}

	@Test
	public void settingsShowTheAccountAndLogOutReturnsToTheFolders() throws Exception {
		CloudStorageActivity activity = openSignedIn();
		PreferenceActivity settings = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
		android.preference.Preference account = settings.findPreference("account_info");
		assertEquals("Google Drive account", account.getTitle().toString());
		assertTrue(account.getSummary().toString().contains("tester@example.com"));
		// The summary also carries the quota line that contains "used of".
		assertTrue(account.getSummary().toString().contains("used of"));

		android.preference.Preference logout = settings.findPreference("logout");
		// Calls the listener directly; logging out first asks for confirmation in a dialog.
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logging out clears the stored Drive account to the empty string.
		waitFor(() -> "".equals(new AppPreferences(app()).getDriveAccount()));

		assertEquals(app().getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
		// The cloud screen opened earlier goes back to FolderActivity.
		assertEquals(FolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheScreenRefusesWithItsMessage() throws Exception {
		// -1 leaves no active network.
		setNetwork(-1);
		CloudStorageActivity activity = Robolectric.buildActivity(CloudStorageActivity.class).create().get();
		// Gives any background start time to run, so the checks below would catch a picker request
		// or a remote folder created despite the missing network.
		Thread.sleep(300);
		waitFor(() -> true);

		assertTrue(activity.isFinishing());
		assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// No "GalleryLock" folder was created, so the screen never reached the server.
		assertNull(server.folderId("GalleryLock"));
	}

	@Test
	public void pastTheFreeCountSyncIsRefusedUntilATestSetsThePurchase() throws Exception {
		hideImage(photos, "a.jpg", "a.glk", "image a".getBytes());
		AppPreferences prefs = new AppPreferences(app());
		// Raises the cloud 2 transfer counter MAX_FREE_COUNT times, using up the whole free
		// allowance.
		for (int i = 0; i < AppInfo.MAX_FREE_COUNT; i++) {
			prefs.incrementTmpCounter16(2);
		}
		CloudStorageActivity activity = openSignedIn();
		// The interstitial shows once the free allowance is used up.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.interstitial).getVisibility());

		compare(activity, "Photos").findViewById(R.id.sync_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.free_count_title), shadowOf(dialog).getTitle().toString());
		// Waits before checking that the refused sync did not upload anything in the background.
		Thread.sleep(500);
		waitFor(() -> true);
		assertTrue(server.childTitles(server.folderId("Photos")).isEmpty());
		// The dialog's positive button leads to the add-on purchase screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals(CloudPurchaseAddonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Records a purchase for the SKU that CloudUtils derives for cloud 2 and the upgrade flag,
		// and the next line confirms the app accepts it.
		BillingStandIn.setPurchase(app(), CloudUtils.getPurchaseSku(app(), 2, prefs.isUpgradeAvailable()));
		assertTrue(CloudUtils.isPurchaseValid(app(), 2, CloudUtils.getPurchaseSku(app(), 2, prefs.isUpgradeAvailable())));
		// With the purchase valid, the same sync is no longer refused.
		row(activity, "Photos").findViewById(R.id.sync_button).performClick();
		waitFor(() -> server.childTitles(server.folderId("Photos")).contains("a.jpg"));
		PreferenceActivity settings = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
		// Once the add-on is bought, settings no longer offers "buy_addon".
		assertNull(settings.findPreference("buy_addon"));
	}
}
