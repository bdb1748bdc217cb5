/*
 * Robolectric tests of GalleryActivity, the screen for one hidden folder. They check its three
 * view modes with thumbnails, sorting and filtering, and the unhide, delete, move, rename, rotate,
 * share, open-with and camera actions. setUp builds storage with folders A and B and marks the tip
 * as shown. Each test hides images into a folder through GalleryTestSupport.hide, opens the screen
 * and drives it through long-press menus, the selection bar and its popups. Popups are private
 * fields read by reflection, and work on other threads is awaited with waitFor.
 */
package com.meltevel.gallerylocklite;

import static com.meltevel.gallerylocklite.GalleryTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import app.gallery.model.MediaRecord;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

	/**
	 * Ids returned by newFolder, used as intent extras and for loading each folder's records.
	 */
	private String folderA;
	private String folderB;

	@Before
	public void setUp() {
		initStorage();
		folderA = newFolder("A");
		folderB = newFolder("B");
		// Marks the tip as shown before any screen is opened.
		new AppPreferences(app()).setTipShown();
	}

	private GalleryActivity open(String folderId) {
		// folderName is always A, even when opening B; the tests check only contents.
		Intent intent = new Intent(app(), GalleryActivity.class).putExtra("folderId", folderId).putExtra("folderName", "A");
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		// Idling runs the work setup posted, so the first load has begun before the test acts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Reads a private field of GalleryActivity by name, such as the popups or capturedPath.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field f = GalleryActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static View popup(GalleryActivity a, String name) throws Exception {
		return ((PopupWindow) field(a, name)).getContentView();
	}

	private static List<MediaRecord> items(String folderId) {
		// Records sorted by id with no filter, independent of the sort the screen shows.
		return AppUtils2.loadItemsQuery(app(), folderId, "SORT_ID", "FILTER_ALL");
	}

	private static AbsListView shownView(Activity a) {
		for (int id : new int[]{R.id.gridView, R.id.listView, R.id.blackGridView}) {
			if (a.findViewById(id).getVisibility() == View.VISIBLE) {
				return (AbsListView) a.findViewById(id);
			}
		}
		return null;
	}

	private static Bitmap thumbOf(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.thumbnailImage);
		// Returns null while the thumbnail is still loading or when the drawable is not a bitmap.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** Waits until the view holds count items and every row on screen shows a thumbnail. */
	private static void waitForThumbnails(final GalleryActivity a, final int count) throws Exception {
		waitFor(() -> {
			AbsListView v = shownView(a);
			// Not done until the adapter holds count items, some rows are laid out and each
			// laid-out row has a bitmap.
			if (v.getAdapter().getCount() != count || v.getChildCount() == 0) {
				return false;
			}
			for (int i = 0; i < v.getChildCount(); i++) {
				if (thumbOf(v.getChildAt(i)) == null) {
					return false;
				}
			}
			return true;
		});
	}

	private static String names(GalleryActivity a) {
		StringBuilder s = new StringBuilder();
		AbsListView v = shownView(a);
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			// Joins each adapter item's stored name in adapter order, for example "b.glk c.glk
			// a.glk v.glh".
			s.append(((MediaRecord) v.getAdapter().getItem(i)).getThumbnailPath()).append(' ');
		}
		return s.toString().trim();
	}

	private static AlertDialog longPress(GalleryActivity a, int position, int menuItem) {
		AbsListView v = shownView(a);
		// Opens the item's menu, clicks entry menuItem, runs the main-looper work, and returns the
		// latest dialog, which is the follow-up dialog when the entry opens one.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(position), position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog) {
		// Confirms with the positive button and lets the main looper handle the result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void selectAll(GalleryActivity a) {
		// Enters selection mode, then selects every item, so the bar's actions apply to all of
		// them.
		a.findViewById(R.id.selectButton).performClick();
		a.findViewById(R.id.selectAllButton).performClick();
	}

	@Test
	public void folderShowsItsItemsWithThumbnailsInEachViewAndSort() throws Exception {
		// Sizes and modification times differ so that each sort gives its own order: c is 800 by
		// 600 and newest (3000000), then a (2000000), then b (1000000).
		writeJpeg(devicePath("b.jpg"), 200, 100, Color.RED, Color.BLUE).setLastModified(1000000);
		writeJpeg(devicePath("c.jpg"), 800, 600, Color.GREEN, Color.BLUE).setLastModified(3000000);
		writeJpeg(devicePath("a.jpg"), 60, 40, Color.RED, Color.GREEN).setLastModified(2000000);
		writeBytes(devicePath("v.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}).setLastModified(500000);
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.MAGENTA);
		// The shadow retriever answers for the video's hidden path, v.glh, with a duration and a
		// magenta frame, so its thumbnail can be made.
		ShadowMediaMetadataRetriever.addMetadata(AppConfig.hiddenFilesDir + "/v.glh", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(AppConfig.hiddenFilesDir + "/v.glh", 1, frame);
		for (String name : new String[]{"b.jpg", "c.jpg", "a.jpg"}) {
			hide(devicePath(name), folderA, false);
		}
		// The video is hidden with true and stored as .glh; the images are stored as .glk.
		hide(devicePath("v.mp4"), folderA, true);
		GalleryActivity a = open(folderA);

		// Cycles through every view mode, ending on grid, and waits for four thumbnails in each.
		for (String mode : new String[]{"list", "black_grid", "grid"}) {
			a.findViewById(R.id.viewModeButton).performClick();
			// The view popup's choices are found by their tag.
			popup(a, "viewPopup").findViewWithTag(mode).performClick();
			waitForThumbnails(a, 4);
		}
		assertEquals(R.id.gridView, shownView(a).getId());
		// Grid order follows hide order: b, c, a, v.
		assertEquals("b.glk c.glk a.glk v.glh", names(a));

		a.findViewById(R.id.sortButton).performClick();
		View sort = popup(a, "sortPopup");
		sort.findViewWithTag("SORT_FILENAME").performClick();
		// Picking another sort clears the id sort check box.
		assertFalse(((CheckBox) sort.findViewById(R.id.sortIdCheck)).isChecked());
		assertEquals("a.glk b.glk c.glk v.glh", names(a));
		// Size sort puts c, the largest image, first; date sort puts c, the newest, first, then a,
		// then b.
		sort.findViewWithTag("SORT_SIZE").performClick();
		assertEquals("c.glk b.glk a.glk v.glh", names(a));
		sort.findViewWithTag("SORT_DATE").performClick();
		assertEquals("c.glk a.glk b.glk v.glh", names(a));
		// The video-only filter leaves v.glh alone.
		sort.findViewWithTag("FILTER_VIDEO_ONLY").performClick();
		assertEquals("v.glh", names(a));
		waitForThumbnails(a, 1);
		// the video's frame shows around the play mark
		waitFor(() -> {
			// Red and blue above 200 and green below 60 allow for scaling, while still requiring
			// the magenta frame colour.
			int pixel = thumbOf(shownView(a).getChildAt(0)).getPixel(20, 20);
			return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) > 200;
		});
	}

	@Test
	public void unhidePutsTheFileBackAndDropsRowAndThumbnails() throws Exception {
		File original = writeJpeg(devicePath("u.jpg"));
		// The original bytes are kept to prove that unhide restores the file exactly.
		byte[] bytes = Files.readAllBytes(original.toPath());
		hide(original.getPath(), folderA, false);
		assertFalse(original.exists());
		GalleryActivity a = open(folderA);
		waitForThumbnails(a, 1);

		// Entry 0 unhides; the restore finishes off the main thread, so the test waits for the
		// file and for the folder to empty.
		longPress(a, 0, 0);
		waitFor(() -> original.exists() && items(folderA).isEmpty());
		assertArrayEquals(bytes, Files.readAllBytes(original.toPath()));
		// The hidden file, the preview and the grid thumbnail, all named u.glk, are removed.
		for (String dir : new String[]{AppConfig.hiddenFilesDir, AppConfig.thumbnailDir, AppConfig.gridThumbnailDir}) {
			assertFalse(new File(dir, "u.glk").exists());
		}
	}

	@Test
	public void deleteOneThenSeveral() throws Exception {
		for (String name : new String[]{"d1.jpg", "d2.jpg", "d3.jpg"}) {
			hide(writeJpeg(devicePath(name)).getPath(), folderA, false);
		}
		GalleryActivity a = open(folderA);
		waitForThumbnails(a, 3);

		// Entry 2 deletes after confirmation; the first item, d1, loses its hidden file and its
		// thumbnail.
		press(longPress(a, 0, 2));
		assertEquals(2, items(folderA).size());
		assertEquals(2, shownView(a).getAdapter().getCount());
		assertFalse(new File(AppConfig.hiddenFilesDir, "d1.glk").exists());
		assertFalse(new File(AppConfig.thumbnailDir, "d1.glk").exists());

		selectAll(a);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// the selection bar shows each button's label whole under its icon
		for (int id : new int[]{R.id.unhideButton, R.id.shareButton, R.id.actionButton}) {
			View button = a.findViewById(id);
			TextView label = (TextView) button.findViewById(R.id.text);
			assertTrue(label.getHeight() >= label.getLineHeight() && label.getBottom() <= button.getHeight());
		}
		a.findViewById(R.id.actionButton).performClick();
		// Delete in the action popup asks for confirmation, which press gives.
		popup(a, "actionPopup").findViewById(R.id.deleteButton).performClick();
		press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> items(folderA).isEmpty() && shownView(a).getAdapter().getCount() == 0);
		// No .glk files are left in the hidden directory.
		assertEquals(0, new File(AppConfig.hiddenFilesDir).list((dir, name) -> name.endsWith(".glk")).length);
	}

	@Test
	public void moveItemsToAnotherFolder() throws Exception {
		for (String name : new String[]{"m1.jpg", "m2.jpg", "m3.jpg"}) {
			hide(writeJpeg(devicePath(name)).getPath(), folderA, false);
		}
		GalleryActivity a = open(folderA);
		waitForThumbnails(a, 3);

		// Entry 3 opens the folder chooser; clicking item 1 and confirming moves m1 into folder B.
		AlertDialog chooser = longPress(a, 0, 3);
		shadowOf(chooser).clickOnItem(1);
		press(chooser);
		assertEquals("m1.glk", items(folderB).get(0).getThumbnailPath());
		assertEquals(2, shownView(a).getAdapter().getCount());

		selectAll(a);
		a.findViewById(R.id.actionButton).performClick();
		popup(a, "actionPopup").findViewById(R.id.moveButton).performClick();
		chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		press(chooser);
		// The batch move finishes off the main thread, so the test waits until B has three records
		// and A has none.
		waitFor(() -> items(folderB).size() == 3 && items(folderA).isEmpty());

		// Move without tapping a row takes the row shown as checked, not a cancelled dialog's tap.
		GalleryActivity b = open(folderB);
		waitForThumbnails(b, 3);
		chooser = longPress(b, 0, 3);
		shadowOf(chooser).clickOnItem(1);
		// The cancelled chooser's tap must not carry over: the next chooser, confirmed untouched,
		// moves all three back to A.
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		selectAll(b);
		b.findViewById(R.id.actionButton).performClick();
		popup(b, "actionPopup").findViewById(R.id.moveButton).performClick();
		press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> items(folderA).size() == 3);
	}

	@Test
	public void renameItemAndRefuseATakenName() throws Exception {
		hide(writeJpeg(devicePath("one.jpg")).getPath(), folderA, false);
		hide(writeJpeg(devicePath("two.jpg")).getPath(), folderA, false);
		GalleryActivity a = open(folderA);
		waitForThumbnails(a, 2);

		// Entry 1 renames: the stored original path becomes renamed.jpg, keeping its extension,
		// and the hidden name becomes renamed.glk.
		AlertDialog rename = longPress(a, 0, 1);
		((EditText) rename.findViewById(R.id.rename_file_name)).setText("renamed");
		press(rename);
		MediaRecord renamed = items(folderA).get(0);
		assertEquals("renamed.glk", renamed.getThumbnailPath());
		assertEquals(new File(devicePath("renamed.jpg")).getPath(), renamed.getFilePath());
		assertTrue(new File(AppConfig.hiddenFilesDir, "renamed.glk").exists());
		assertTrue(new File(AppConfig.thumbnailDir, "renamed.glk").exists());
		assertFalse(new File(AppConfig.hiddenFilesDir, "one.glk").exists());

		waitForThumbnails(a, 2);
		// The dialog is prefilled with the base name, two; a taken name gives the file_exists
		// toast and leaves two.glk as it was.
		rename = longPress(a, 1, 1);
		assertEquals("two", ((TextView) rename.findViewById(R.id.rename_file_name)).getText().toString());
		((EditText) rename.findViewById(R.id.rename_file_name)).setText("renamed");
		press(rename);
		assertEquals(a.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("two.glk", items(folderA).get(1).getThumbnailPath());
		assertTrue(new File(AppConfig.hiddenFilesDir, "two.glk").exists());

		// the sample item that every new folder gets is renamed too
		AppUtils2.saveSample(app(), folderB, "sample_9.glk", R.drawable.sample_pic1);
		GalleryActivity b = open(folderB);
		waitForThumbnails(b, 1);
		rename = longPress(b, 0, 1);
		((EditText) rename.findViewById(R.id.rename_file_name)).setText("beach");
		press(rename);
		assertEquals("beach.glk", items(folderB).get(0).getThumbnailPath());
		assertTrue(new File(AppConfig.hiddenFilesDir, "beach.glk").exists());
	}

	@Test
	public void rotateChangesTheThumbnail() throws Exception {
		hide(writeJpeg(devicePath("r.jpg"), 200, 100, Color.RED, Color.BLUE).getPath(), folderA, false);
		// Before rotation, the preview pixel at (100, 55) is blue; after rotating right the same
		// spot must turn red, showing the stored preview was redrawn.
		final File preview = new File(AppConfig.thumbnailDir, "r.glk");
		assertEquals(Color.BLUE, nearest(BitmapFactory.decodeFile(preview.getPath()).getPixel(100, 55)));
		GalleryActivity a = open(folderA);
		waitForThumbnails(a, 1);
		final Bitmap before = thumbOf(shownView(a).getChildAt(0));

		selectAll(a);
		a.findViewById(R.id.actionButton).performClick();
		popup(a, "actionPopup").findViewById(R.id.rotateRightButton).performClick();
		waitFor(() -> nearest(BitmapFactory.decodeFile(preview.getPath()).getPixel(100, 55)) == Color.RED);
		waitFor(() -> {
			Bitmap now = thumbOf(shownView(a).getChildAt(0));
			// now != before requires a new bitmap object, not the old one unchanged.
			return now != before && nearest(now.getPixel(100, 55)) == Color.RED;
		});
	}

	/** RED, GREEN or BLUE, whichever channel dominates (JPEG shifts colours a little). */
	private static int nearest(int pixel) {
		int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
		// Red wins only when strictly greatest, and a green-blue tie goes to blue; for example,
		// (200, 30, 40) gives RED.
		return r > g && r > b ? Color.RED : (g > b ? Color.GREEN : Color.BLUE);
	}

	@Test
	public void tapOpensTheSlideShowAndShareAndOpenWithHandAContentUriToTheChooser() throws Exception {
		hide(writeJpeg(devicePath("s.jpg")).getPath(), folderA, false);
		GalleryActivity a = open(folderA);
		waitForThumbnails(a, 1);
		// Tapping row 0 starts SlideShowActivity with the folder id and position 0.
		shownView(a).performItemClick(shownView(a).getChildAt(0), 0, 0);
		Intent slideShow = shadowOf(a).getNextStartedActivity();
		assertEquals(SlideShowActivity.class.getName(), slideShow.getComponent().getClassName());
		assertEquals(folderA, slideShow.getStringExtra("folderId"));
		assertEquals(0, slideShow.getIntExtra("imagePositionToShow", -1));

		// Entry 4 shares: the chooser wraps an ACTION_SEND whose stream is a FileProvider content
		// Uri, and a copy, s.jpg, is placed in the temp directory.
		longPress(a, 0, 4);
		Intent send = chosen(a, Intent.ACTION_SEND);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals(a.getPackageName() + ".fileprovider", stream.getAuthority());
		assertEquals("image/jpeg", send.getType());
		assertTrue(new File(AppConfig.tempDir, "s.jpg").exists());

		// Entry 5 opens with: an ACTION_VIEW on a FileProvider Uri, with read permission granted.
		longPress(a, 0, 5);
		Intent view = chosen(a, Intent.ACTION_VIEW);
		assertEquals(a.getPackageName() + ".fileprovider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	private static Intent chosen(Activity a, String action) {
		// Takes the next started activity, which must be a chooser, and returns the intent it
		// wraps.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, target.getAction());
		return target;
	}

	@Test
	public void cameraAnswersWithUpgradeNoticeInLiteAndHidesAPhotoPastTheCheck() throws Exception {
		GalleryActivity a = open(folderA);
		// The promo button opens the camera dialog; until the flag is set, its button shows the
		// full-version notice and starts nothing.
		a.findViewById(R.id.promoButton).performClick();
		AlertDialog camera = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		camera.findViewById(R.id.stay_in_btn_1).performClick();
		assertEquals(a.getString(R.string.full_version_feature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());

		// setTmpFlag40(true) lets the same button start the image capture.
		new AppPreferences(a).setTmpFlag40(true);
		camera.findViewById(R.id.stay_in_btn_1).performClick();
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(a.getPackageName() + ".fileprovider", output.getAuthority());
		// capturedPath is where the capture is written, and the test writes a JPEG to that path as
		// the photo.
		String taken = (String) field(a, "capturedPath");
		writeJpeg(taken);

		// A RESULT_OK hides the photo into folder A: the taken file is gone, and the record's
		// original path lies under DCIM/Camera/IMG_.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor(() -> items(folderA).size() == 1 && shownView(a).getAdapter().getCount() == 1);
		assertFalse(new File(taken).exists());
		assertTrue(items(folderA).get(0).getFilePath().startsWith(AppConfig.externalStorageDir + "/DCIM/Camera/IMG_"));
		assertTrue(new File(AppConfig.hiddenFilesDir, items(folderA).get(0).getThumbnailPath()).exists());
	}
}
