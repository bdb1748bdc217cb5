package com.meltevel.gallerylocklite.cloud.activity;

import static com.meltevel.gallerylocklite.GalleryTestSupport.app;
import static com.meltevel.gallerylocklite.GalleryTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevel.gallerylocklite.FolderActivity;
import com.meltevel.gallerylocklite.GalleryTestSupport;
import com.meltevel.gallerylocklite.R;
import com.meltevel.gallerylocklite.SettingsActivity;
import com.meltevel.gallerylocklite.cloud.FileTransferService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.db.Database;
import app.gallery.model.MediaRecord;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

/** Storage, local folders, network, the bound transfer service, rows and waiting for the cloud tests. */
final class CloudTestSupport {

	private CloudTestSupport() {
	}

	/** Empty storage folders (each test has its own cache directory), Wi-Fi, the cloud chosen, the transfer service ready to be bound. */
	static void setUp(int cloud, String... settings) {
		useTestStorage();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		new AppPreferences(app()).setCurrentCloud(cloud);
		for (int i = 0; i + 1 < settings.length; i += 2) {
			PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(settings[i], settings[i + 1]).commit();
		}
		CloudStorageActivity.skipResume = false;
		FileTransferService service = Robolectric.setupService(FileTransferService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), FileTransferService.class), service.onBind(null));
	}

	/** The app's storage folders under this test's cache directory (the folder screen's start points them elsewhere). */
	private static void useTestStorage() {
		File root = new File(app().getCacheDir(), "cloudtest");
		AppConfig.hiddenFilesDir = new File(root, "files").getPath();
		AppConfig.thumbnailDir = new File(root, "thumbs").getPath();
		AppConfig.gridThumbnailDir = new File(root, "grid").getPath();
		AppConfig.downloadFolder = AppConfig.downloadPath = AppConfig.REMOTE_ROOT = new File(root, "download").getPath();
		for (String dir : new String[]{AppConfig.hiddenFilesDir, AppConfig.thumbnailDir, AppConfig.gridThumbnailDir}) {
			new File(dir).mkdirs();
		}
	}

	/**
	 * The cloud startup screen as a user reaches it: the folder screen's settings button, then
	 * settings' cloud entry, the screens changing in Android's order. The screens behind stay open.
	 */
	static CloudStartupActivity openStartup() {
		// an installed app: the folder screen seeds no sample folders beside the test's own
		new AppPreferences(app()).markSampleGalleryInitialized();
		ActivityController<FolderActivity> folder = Robolectric.buildActivity(FolderActivity.class).setup();
		useTestStorage();
		folder.get().findViewById(R.id.settingsButton).performClick();
		ActivityController<SettingsActivity> settings = GalleryTestSupport.next(folder, SettingsActivity.class);
		settings.get().findPreference("cloud_screen").performClick(settings.get().getPreferenceScreen());
		ActivityController<CloudStartupActivity> startup = GalleryTestSupport.next(settings, CloudStartupActivity.class);
		assertFalse(folder.get().isFinishing() || settings.get().isFinishing() || startup.get().isFinishing());
		return startup.get();
	}

	/** Connected through this network type, or no network (-1). */
	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A hidden image of the folder, stored as stored, first named name. */
	static void hideImage(String folderId, String name, String stored, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(AppConfig.hiddenFilesDir, stored));
		out.write(data);
		out.close();
		MediaRecord r = new MediaRecord();
		r.setAlbum(folderId);
		r.setThumbnailPath(stored);
		r.setFilePath("/sdcard/DCIM/" + name);
		r.setMimeType("image/jpeg");
		r.setMediaType(1);
		Database db = new Database(app());
		try {
			db.open().insertMedia(r);
		} finally {
			db.close();
		}
	}

	/** The original names of the folder's hidden items. */
	static ArrayList<String> hiddenNames(String folderId) {
		ArrayList<String> names = new ArrayList<String>();
		for (MediaRecord r : AppUtils2.loadItemsFiltered(app(), folderId)) {
			names.add(r.getFileName());
		}
		return names;
	}

	/** The row of the folder, bound now. */
	static View row(CloudStorageActivity activity, String folder) {
		ListView list = (ListView) activity.findViewById(R.id.grid);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (folder.equals(text(row, R.id.folder_name))) {
				return row;
			}
		}
		throw new AssertionError("no row " + folder);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Compares the row's folder with the cloud and waits for the plan. */
	static View compare(CloudStorageActivity activity, String folder) throws Exception {
		row(activity, folder).findViewById(R.id.retry_button).performClick();
		waitFor(() -> row(activity, folder).findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE);
		return row(activity, folder);
	}
}
