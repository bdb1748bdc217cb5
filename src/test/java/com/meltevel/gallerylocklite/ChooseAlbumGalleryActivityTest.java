/*
 * Robolectric tests of picking device media from an album and hiding it. A fake MediaStore is
 * filled with camera rows and one other row, and AlbumService is started and bound so it scans the
 * albums. ChooseAlbumGalleryActivity then moves the picked items into a hidden folder, and
 * GalleryActivity must show them with their thumbnails. A second test calls
 * AlbumUtils.makeAlbumThumbnails twice and checks the progress texts posted to its handler. Both
 * rely on GalleryTestSupport for storage setup and on waitFor to poll for work finished on other
 * threads.
 */
package com.meltevel.gallerylocklite;

import static com.meltevel.gallerylocklite.GalleryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.meltevel.gallerylocklite.service.AlbumService;

import app.gallery.model.FileEntry;
import app.gallery.model.MediaRecord;
import app.util.AlbumUtils;
import app.util.AppConfig;
import app.util.AppUtils2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseAlbumGalleryActivityTest {

	@Test
	public void pickTwoImagesAndAVideoFromAnAlbumAndHideThem() throws Exception {
		// initStorage and newFolder come from GalleryTestSupport; the returned folder id is handed
		// to both activities as an extra.
		initStorage();
		final String folder = newFolder("Hidden");
		// install registers the fake under the media authority, so the app's MediaStore queries
		// and deletes reach its in-memory table.
		FakeMediaStore store = FakeMediaStore.install();
		// Two JPEGs and one .mp4 go in the Camera bucket, with datetaken values of 30, 20 and 10
		// as the last argument of add.
		File[] picked = {writeJpeg(devicePath("c1.jpg")), writeJpeg(devicePath("c2.jpg")),
				writeBytes(devicePath("c3.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'})};
		store.add(false, "Camera", picked[0].getPath(), 30);
		store.add(false, "Camera", picked[1].getPath(), 20);
		store.add(true, "Camera", picked[2].getPath(), 10);
		// A fourth image goes in a second bucket, Pictures, two directory levels above the camera
		// files; it must survive the hide and makes the album count two.
		File other = writeJpeg(new File(picked[0].getParentFile().getParentFile(), "Pictures/o.jpg").getPath());
		store.add(false, "Pictures", other.getPath(), 40);
		AlbumService service = Robolectric.buildService(AlbumService.class).create().get();
		// Maps the intent the app binds with to the binder of the service built above, so a
		// bindService with that intent connects to this instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.meltevel.gallerylocklitelite.service.AlbumService").setPackage(app().getPackageName()),
				new ComponentName(app(), AlbumService.class), service.onBind(null));
		// Starting the service begins the scan; the test then polls until the saved album list
		// holds both buckets.
		service.onStartCommand(new Intent(), 0, 1);
		waitFor(() -> AlbumUtils.loadAlbumList(app()).size() == 2);

		ChooseAlbumGalleryActivity a = Robolectric.buildActivity(ChooseAlbumGalleryActivity.class,
				new Intent(app(), ChooseAlbumGalleryActivity.class).putExtra("folder_id", folder)).setup().get();
		// Idling the main looper runs the posted loading work before the cursor check and the
		// clicks.
		shadowOf(Looper.getMainLooper()).idle();
		// the album scan and the album's listing close every cursor they open
		for (Cursor c : store.cursors) {
			assertTrue(c.isClosed());
		}
		GridView grid = (GridView) a.findViewById(R.id.gridView);
		// The grid shows only the three Camera rows; the Pictures image is not among them.
		assertEquals(3, grid.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// Clicking each of the three cells selects every item before Hide is pressed.
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
		a.findViewById(R.id.btnHide).performClick();

		// Hiding finishes off the main thread, so the test polls until the folder holds three
		// records and a toast has appeared.
		waitFor(() -> AppUtils2.loadItemsFiltered(app(), folder).size() == 3);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("3 items hidden", ShadowToast.getTextOfLatestToast());
		// The originals are gone, their MediaStore rows are deleted so only the Pictures row is
		// left, and the chooser grid is empty.
		for (File f : picked) {
			assertFalse(f.exists());
		}
		assertEquals(1, store.count());
		assertTrue(other.exists());
		assertEquals(0, grid.getAdapter().getCount());

		// The gallery screen reads its folder from the folderId extra, not the chooser's
		// folder_id.
		Intent intent = new Intent(app(), GalleryActivity.class).putExtra("folderId", folder).putExtra("folderName", "Hidden");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		final GridView shown = (GridView) gallery.findViewById(R.id.gridView);
		// Waits for three cells and for the third cell's drawable to be a bitmap, meaning its
		// thumbnail has loaded.
		waitFor(() -> shown.getChildCount() == 3
				&& ((ImageView) shown.getChildAt(2)).getDrawable() instanceof BitmapDrawable);
		List<MediaRecord> hidden = AppUtils2.loadItemsFiltered(app(), folder);
		for (MediaRecord r : hidden) {
			// Each record's thumbnail path names a file in both the thumbnail directory and the
			// hidden files directory.
			assertTrue(new File(AppConfig.thumbnailDir, r.getThumbnailPath()).exists());
			assertTrue(new File(AppConfig.hiddenFilesDir, r.getThumbnailPath()).exists());
		}
	}

	@Test
	public void eachThumbnailRunCountsItsProgressFromOne() throws Exception {
		initStorage();
		// A concurrent list, because waitFor reads it while the handler is appending to it.
		final List<String> texts = new java.util.concurrent.CopyOnWriteArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only messages with what 8 are kept, and their obj is taken as the progress text.
				if (msg.what == 8) texts.add((String) msg.obj);
			}
		};
		// Two separate runs of one file each; if the counter carried over between runs, the second
		// text would be 2 / 1 instead of 1 / 1.
		for (String name : new String[]{"t1.jpg", "t2.jpg"}) {
			FileEntry entry = new FileEntry();
			entry.setPath(writeJpeg(devicePath(name)).getPath());
			AlbumUtils.makeAlbumThumbnails(app(), new ArrayList<FileEntry>(Collections.singletonList(entry)), handler);
		}
		waitFor(() -> texts.size() == 2);
		assertEquals("[1 / 1, 1 / 1]", texts.toString());
	}
}
