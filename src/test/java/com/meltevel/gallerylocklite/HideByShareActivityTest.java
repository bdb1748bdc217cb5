/*
 * Robolectric tests for the share-to-hide screen. A send or send-multiple intent carries content
 * URIs from a fake media store and opens the screen; the test picks a folder in its dialog, then
 * checks the database, the hidden-files and thumbnail folders, the store and the toast. Each test
 * starts from emptied storage with two folder rows, and the second row, "Second", is the target.
 * Workers report back through the main looper, so tests wait on the activity finishing. A last
 * case covers the share password, where the lock screen opens before any folder dialog.
 */
package com.meltevel.gallerylocklite;

import static com.meltevel.gallerylocklite.GalleryTestSupport.*;
import static com.meltevel.gallerylocklite.GalleryActivityTest.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.gallery.model.MediaRecord;
import app.util.AppConfig;
import app.util.AppUtils2;

/**
 * Native graphics mode lets writeJpeg draw and encode real JPEG images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HideByShareActivityTest {

	/**
	 * Id of the "Second" row; tests load hidden items by it after choosing item 1 in the folder
	 * list.
	 */
	private String folder;
	private FakeMediaStore store;

	@Before
	public void setUp() {
		initStorage();
		newFolder("First");
		folder = newFolder("Second");
		// The store serves the content URIs that add returns; count() shows whether hiding removed
		// their entries.
		store = FakeMediaStore.install();
	}

	private HideByShareActivity share(Intent intent) {
		return Robolectric.buildActivity(HideByShareActivity.class, intent).setup().get();
	}

	/** Picks the second folder in the folder dialog and presses Hide. */
	private static void hideInSecondFolder() {
		AlertDialog folders = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Index 1 is the second entry, since index 0 is the "First" row created in setUp.
		shadowOf(folders).clickOnItem(1);
		press(folders);
	}

	@Test
	public void shareOneImageAndHideIt() throws Exception {
		File original = writeJpeg(devicePath("shared.jpg"));
		// The bytes are read before hiding because the device file is deleted afterwards, and the
		// hidden copy must match them byte for byte.
		byte[] bytes = Files.readAllBytes(original.toPath());
		Uri uri = store.add(false, "Camera", original.getPath(), 1);
		HideByShareActivity a = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));

		hideInSecondFolder();
		waitFor(() -> a.isFinishing());
		List<MediaRecord> hidden = AppUtils2.loadItemsFiltered(a, folder);
		assertEquals(1, hidden.size());
		assertEquals(original.getPath(), hidden.get(0).getFilePath());
		// The hidden copy keeps the base name with a .glk extension, and a thumbnail of the same
		// name is written.
		assertArrayEquals(bytes, Files.readAllBytes(new File(AppConfig.hiddenFilesDir, "shared.glk").toPath()));
		assertTrue(new File(AppConfig.thumbnailDir, "shared.glk").exists());
		assertFalse(original.exists());
		assertEquals(0, store.count());
		assertEquals(a.getString(R.string.hideCompleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSeveralAndHideThemAfterTheConfirm() throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(store.add(false, "Camera", writeJpeg(devicePath("p1.jpg")).getPath(), 1));
		uris.add(store.add(true, "Camera", writeBytes(devicePath("p2.mp4"), new byte[]{1, 2, 3}).getPath(), 2));
		HideByShareActivity a = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

		hideInSecondFolder();
		// With several files nothing is hidden on choosing the folder; a confirmation dialog comes
		// first.
		assertTrue(AppUtils2.loadItemsFiltered(a, folder).isEmpty());
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.confirmHideMessage), shadowOf(confirm).getMessage());
		press(confirm);
		waitFor(() -> a.isFinishing());
		List<MediaRecord> hidden = AppUtils2.loadItemsFiltered(a, folder);
		// Records come back in share order: the image p1 as .glk, and the video p2 as .glh with
		// media type 2.
		assertEquals("p1.glk p2.glh", hidden.get(0).getThumbnailPath() + " " + hidden.get(1).getThumbnailPath());
		assertEquals(2, hidden.get(1).getMediaType());
		assertEquals(0, store.count());
	}

	@Test
	public void aShareWithNoFileIsRefusedWithAMessage() {
		// Only EXTRA_TEXT and no EXTRA_STREAM: the screen finishes during setup with an error
		// toast and never opens the folder dialog.
		HideByShareActivity a = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "hello"));
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.errorOccurred), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withSharePasswordTheLockScreenComesFirst() throws Exception {
		// Turns on the password and its use for shares; commit writes at once, so the screen reads
		// both during setup.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean("enable_password", true).putBoolean("use_password_share", true).commit();
		File original = writeJpeg(devicePath("locked.jpg"));
		Uri uri = store.add(false, "Camera", original.getPath(), 1);
		ActivityController<HideByShareActivity> a = Robolectric.buildActivity(HideByShareActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)).setup();

		// next() asserts the started screen is the lock, and the lock's intent carries the share
		// action.
		PasswordActivity lock = next(a, PasswordActivity.class).get();
		assertEquals(AppConfig.shareAction, lock.getIntent().getStringExtra("action"));
		// Back on the lock ends the share with it: nothing is hidden without the PIN.
		lock.onBackPressed();
		assertTrue(lock.isFinishing());
		assertTrue(a.get().isFinishing());
		assertTrue(AppUtils2.loadItemsFiltered(a.get(), folder).isEmpty());
		// The device file stays where it was.
		assertTrue(original.exists());
	}
}
