/*
 * Runs the Dropbox cloud screens against a DropboxStandInServer, with cloud 1 selected and the
 * API, content and web URLs all set to the server's root. signIn follows the authorization path:
 * the storage screen starts CloudWebViewActivity with a connect URL. The test fetches that URL
 * itself and passes the redirect to the web view's client, which stores the authorization and
 * finishes. Pausing and resuming the storage screen then lets it continue signed in. The tests
 * then compare and sync folder rows, check the server's names and file contents, and cover
 * settings and log-out.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import static com.meltevel.gallerylocklite.GalleryTestSupport.app;
import static com.meltevel.gallerylocklite.GalleryTestSupport.newFolder;
import static com.meltevel.gallerylocklite.GalleryTestSupport.waitFor;
import static com.meltevel.gallerylocklite.cloud.activity.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;

import com.meltevel.gallerylocklite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import app.cloud.model.AuthHelper;
import app.cloud.standin.DropboxStandInServer;

/** Dropbox through the stand-in client, against the Dropbox stand-in server, signed in through the web view. */
@RunWith(RobolectricTestRunner.class)
public class CloudDropboxTest {
	/**
	 * Each test gets its own server, which tearDown stops.
	 */
	private DropboxStandInServer server;
	private String photos;

	@Before
	public void setUp() throws Exception {
		// The second argument is the account name the server reports, which settings shows in its
		// summary.
		server = new DropboxStandInServer(0, "Stand-in User");
		photos = newFolder("Photos");
		// Cloud 1 is Dropbox. Three key/value pairs point the API, content and web endpoints at
		// the same root, so one server answers all three.
		CloudTestSupport.setUp(1, AuthHelper.DROPBOX_API_URL, server.getRoot(), AuthHelper.DROPBOX_CONTENT_URL, server.getRoot(),
				AuthHelper.DROPBOX_WEB_URL, server.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the cloud screen, which asks for the connect page; plays the browser there; the screen resumes signed in. */
	private CloudStorageActivity signIn() throws Exception {
		ActivityController<CloudStorageActivity> controller = Robolectric.buildActivity(CloudStorageActivity.class).setup();
		// With no authorization stored, the first activity the screen starts is the connect page.
		Intent connect = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(CloudWebViewActivity.class.getName(), connect.getComponent().getClassName());
		assertTrue(connect.getStringExtra("urlStr").startsWith(server.getRoot() + "/1/connect?k="));

		CloudWebViewActivity web = Robolectric.buildActivity(CloudWebViewActivity.class, connect).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.web_view);
		// The shadow WebView only records the URL it was given, so the test loads the connect page
		// itself.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Redirects are turned off so the 302 status and its Location header can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		// The client returns true when it handles the callback URL itself; it then stores the
		// authorization and finishes the web screen.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		assertTrue(web.isFinishing());
		assertTrue(AuthHelper.isAuthorized(app()));

		// Pause and resume run onResume again, now with authorization present, which starts the
		// listing.
		controller.pause().resume();
		// "Photos" appears on the server once the app has created the remote copy of the local
		// folder.
		waitFor(() -> server.names("/").contains("Photos") && CloudStorageActivity.cloudManager.getAccountInfo() != null);
		return controller.get();
	}

	@Test
	public void pickingDropboxSignsInThroughTheWebViewAndListsTheRemoteFolders() throws Exception {
		// The local-only "Notes" and the remote-only "Trips" (created by adding a file under it)
		// sit beside "Photos", which exists on both sides.
		newFolder("Notes");
		server.addFile("/Trips/t.jpg", "t".getBytes());
		new app.util.AppPreferences(app()).setCurrentCloud(0);
		CloudStartupActivity startup = openStartup();
		startup.findViewById(R.id.first_cloud_option).performClick();
		startup.findViewById(R.id.btn_start).performClick();
		assertEquals(CloudStorageActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());

		signIn();
		// The server ends up with all three folders, so the local-only "Notes" was created
		// remotely.
		assertEquals(Arrays.asList("Notes", "Photos", "Trips"), server.names("/"));
		assertTrue(CloudStorageActivity.cloudManager.listFolders().size() == 3);
	}

	@Test
	public void syncSendsTheLocalImageUpAndHidesTheRemoteOnlyOne() throws Exception {
		// The same folder has one item to upload and one to download.
		hideImage(photos, "a.jpg", "a.glk", "image a".getBytes());
		server.addFile("/Photos/r.jpg", "image r".getBytes());
		CloudStorageActivity activity = signIn();

		View row = compare(activity, "Photos");
		assertEquals("1 photos, 0 videos", text(row, R.id.download_count));
		assertEquals("1 photos, 0 videos", text(row, R.id.upload_count));
		row.findViewById(R.id.sync_button).performClick();
		waitFor(() -> hiddenNames(photos).contains("r.jpg") && server.names("/Photos").contains("a.jpg"));

		// The uploaded bytes match what was hidden, so the stored .glk content was sent rather
		// than something else.
		assertEquals("image a", new String(server.content("/Photos/a.jpg")));
		// A second compare finds nothing left to transfer.
		assertEquals(View.GONE, compare(activity, "Photos").findViewById(R.id.sync_button).getVisibility());
	}

	@Test
	public void afterACancelledUploadTheFoldersNextDownloadIsHidden() throws Exception {
		hideImage(photos, "a.jpg", "a.glk", "image a".getBytes());
		CloudStorageActivity activity = signIn();
		compare(activity, "Photos").findViewById(R.id.sync_button).performClick();
		// A second press on the sync button cancels the upload that was just started.
		row(activity, "Photos").findViewById(R.id.sync_button).performClick();
		waitFor(() -> app().getString(R.string.status_canceled).equals(text(row(activity, "Photos"), R.id.status_text)));

		// After the cancel, a new remote file must still be downloaded and hidden, so a canceled
		// sync must not leave the folder stuck.
		server.addFile("/Photos/r.jpg", "image r".getBytes());
		compare(activity, "Photos").findViewById(R.id.sync_button).performClick();
		waitFor(() -> app().getString(R.string.status_complete).equals(text(row(activity, "Photos"), R.id.status_text)));
		assertTrue(hiddenNames(photos).contains("r.jpg"));
	}

	@Test
	public void settingsShowTheAccountAndAfterLogOutSignInIsAskedAgain() throws Exception {
		signIn();
		PreferenceActivity settings = Robolectric.buildActivity(CloudSettingActivity.class).setup().get();
		Preference account = settings.findPreference("account_info");
		assertEquals("Dropbox account", account.getTitle().toString());
		assertTrue(account.getSummary().toString().contains("Stand-in User"));

		Preference logout = settings.findPreference("logout");
		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Log-out removes the Dropbox authorization in the background, so the test polls for it.
		waitFor(() -> !AuthHelper.isAuthorized(app()));

		CloudStorageActivity again = Robolectric.buildActivity(CloudStorageActivity.class).setup().get();
		Intent next;
		// Skips any other started activities until it finds the web sign-in page or runs out of
		// them.
		do {
			next = shadowOf(again).getNextStartedActivity();
		} while (next != null && !CloudWebViewActivity.class.getName().equals(next.getComponent().getClassName()));
		assertTrue(next != null);
		// The static manager is not ready again until the user signs in once more.
		assertFalse(CloudStorageActivity.cloudManager.isReady());
	}
}
