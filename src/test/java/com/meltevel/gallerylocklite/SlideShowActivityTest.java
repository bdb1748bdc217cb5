/*
 * Tests SlideShowActivity under Robolectric with native graphics. Each test hides JPEGs into a new
 * folder, builds the intent the gallery would send, and starts the activity from it. It then
 * drives the activity with clicks, multi-pointer touch events, main-looper idles and waitFor
 * polls. It checks the pager, the thumbnail strip, the title and counter texts, files on storage
 * and the services that were started. records() gives the folder's list in its saved sort order,
 * and the tests read the shown picture's stored name from its first entry.
 */
package com.meltevel.gallerylocklite;

import static com.meltevel.gallerylocklite.GalleryTestSupport.hide;
import static com.meltevel.gallerylocklite.GalleryTestSupport.initStorage;
import static com.meltevel.gallerylocklite.GalleryTestSupport.newFolder;
import static com.meltevel.gallerylocklite.GalleryTestSupport.waitFor;
import static com.meltevel.gallerylocklite.GalleryTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.gallery.model.MediaRecord;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.ThumbnailMaker;

import com.meltevel.gallerylocklite.service.MusicService;
import com.meltevel.gallerylocklite.view.GestureImageView;
import com.meltevel.gallerylocklite.view.ImageViewPager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideShowActivityTest {

	/**
	 * Id returned by newFolder; the hide calls, queryFileList and both slide-show starters use it.
	 */
	private String folderId;
	/**
	 * Pre-hide paths in index order, so a.jpg is at index 0; the unhide test checks that the first
	 * one exists again.
	 */
	private final List<String> originals = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		initStorage();
		// initStorage runs first, so each test gets a new folder with no records left from another
		// test.
		folderId = newFolder("trip");
	}

	/** Hides count pictures a.jpg, b.jpg... into the folder, as the gallery does. */
	private void hidePictures(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Opaque black with i*40 in the green byte, so each picture has its own colour: a is
			// 0xFF000000, b 0xFF002800, c 0xFF005000. From i = 7 the product passes 255 and
			// carries into the red byte, and the values stay distinct.
			int colour = 0xFF000000 | (i * 40) << 8;
			// Names come from 'a' + i, so count 3 writes a.jpg, b.jpg and c.jpg, each 160x120 in
			// one colour.
			String path = writeJpeg(AppConfig.externalStorageDir + "/Pictures/" + (char) ('a' + i) + ".jpg", 160, 120, colour, colour).getPath();
			originals.add(path);
			hide(path, folderId, false);
		}
	}

	/**
	 * Uses the same sort order the app stores for the folder, so index 0 here matches the record
	 * the tests treat as the shown picture.
	 */
	private List<MediaRecord> records() {
		return AppUtils2.queryFileList(RuntimeEnvironment.getApplication(), folderId,
				new AppPreferences(RuntimeEnvironment.getApplication()).getSortOrder(folderId));
	}

	private SlideShowActivity open(Intent intent) {
		// setup() runs the lifecycle through resume and makes the activity visible, so its views
		// exist before the test looks them up.
		return Robolectric.buildActivity(SlideShowActivity.class, intent).setup().get();
	}

	/** The intent the gallery's AppUtils2.startSlideShow sends. */
	private Intent slideShowIntent(int position) {
		// A plain activity serves as the caller so its shadow captures the startActivity call;
		// getNextStartedActivity also removes that intent from the queue.
		Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtils2.startSlideShow(gallery, position, folderId);
		return shadowOf(gallery).getNextStartedActivity();
	}

	/** Every page of the pager shows its decoded picture. */
	private static boolean pagesLoaded(ImageViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((FrameLayout) pager.getChildAt(i)).getChildCount() == 0) {
				return false;
			}
		}
		return pager.getChildCount() > 0;
	}

	/**
	 * Reads only the horizontal scale of the image matrix; the tests use it as the zoom factor,
	 * comparing it before and after gestures.
	 */
	private static float scaleOf(GestureImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Builds one event with one pointer per x,y pair, with ids 0, 1 and so on. For example
	 * 100,100,140,100 gives two pointers 40 px apart on one row. An odd trailing value is dropped
	 * by the integer division.
	 */
	private static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta or button state, precision 1 and
		// device, edge flags, source and flags 0. Dispatching it through the view runs its touch
		// handling as a real touch would.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
	}

	@Test
	public void opensTheChosenPictureAndSwipesToTheNext() throws Exception {
		hidePictures(3);
		// Starts at position 1 of three, so the pager must not open at its first page.
		SlideShowActivity activity = open(slideShowIntent(1));
		ImageViewPager pager = (ImageViewPager) activity.findViewById(R.id.image_pager);
		Gallery strip = (Gallery) activity.findViewById(R.id.thumbnail_gallery);
		// Runs posted work so the adapter and the first selection are in place before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// Changing the page must move the strip and the texts too; the counter is one-based, so
		// item 2 of 3 reads "3/3".
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, strip.getSelectedItemPosition());
		assertEquals("c.jpg", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		assertEquals("3/3", ((TextView) activity.findViewById(R.id.counter_text)).getText().toString());

		activity.findViewById(R.id.previous_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("b.jpg", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		// Two presses from item 1 go to item 2 and then past the last, which the assert expects to
		// wrap to item 0.
		activity.findViewById(R.id.next_button).performClick();
		activity.findViewById(R.id.next_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the last picture wraps to the first", 0, pager.getCurrentItem());
	}

	@Test
	public void pinchZoomsInAndDoubleTapZoomsOut() throws Exception {
		hidePictures(1);
		SlideShowActivity activity = open(slideShowIntent(0));
		final FrameLayout page = (FrameLayout) ((ImageViewPager) activity.findViewById(R.id.image_pager)).getChildAt(0);
		// Waits until the decoded picture is attached and laid out, so the fitted scale read next
		// comes from a view with a real size.
		waitFor(() -> page.getChildCount() > 0 && page.getChildAt(0).getWidth() > 0);
		final GestureImageView image = (GestureImageView) page.getChildAt(0);
		float fit = scaleOf(image);
		View controls = activity.findViewById(R.id.control_layout);
		// Visibility is taken as it is now, since the drag below must leave it unchanged whatever
		// it started as.
		int controlsShown = controls.getVisibility();

		// One pointer moving 80 px down; the assertion requires that this is not handled as a tap
		// that toggles the controls.
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 100, 180);
		touch(image, MotionEvent.ACTION_UP, 100, 180);
		assertEquals("a vertical drag is not a tap", controlsShown, controls.getVisibility());

		final Drawable middle = image.getDrawable();
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		// Second pointer goes down at index 1, 40 px from the first. The move spreads them to 60
		// and 180, so 120 px apart, a span ratio of 120 / 40 = 3, hence the expected 3 * fit.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100);
		touch(image, MotionEvent.ACTION_MOVE, 60, 100, 180, 100);
		float zoomed = scaleOf(image);
		assertEquals(3 * fit, zoomed, 0.01f);
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 180, 100);
		touch(image, MotionEvent.ACTION_UP, 60, 100);
		// Lifting the fingers is what leads to a new drawable; the wait ends when it replaces the
		// one shown during the pinch.
		waitFor(() -> image.getDrawable() != middle);
		assertEquals("the sharper decode keeps the zoom", zoomed, scaleOf(image), 0.01f);

		// Two quick taps at one point form a double tap; it must bring the scale back to fit and
		// leave the controls visible.
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_UP, 100, 100);
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(fit, scaleOf(image), 0.001f);
		assertEquals(View.VISIBLE, controls.getVisibility());
	}

	@Test
	public void theSharperDecodeOfAWiderPictureKeepsTheZoomedSize() throws Exception {
		// One wide 641x480 picture, left half green and right half blue per the two colours
		// passed.
		hide(writeJpeg(AppConfig.externalStorageDir + "/Pictures/wide.jpg", 641, 480, 0xFF00FF00, 0xFF0000FF).getPath(), folderId, false);
		SlideShowActivity activity = open(slideShowIntent(0));
		final FrameLayout page = (FrameLayout) ((ImageViewPager) activity.findViewById(R.id.image_pager)).getChildAt(0);
		waitFor(() -> page.getChildCount() > 0 && page.getChildAt(0).getWidth() > 0);
		final GestureImageView image = (GestureImageView) page.getChildAt(0);
		final Drawable middle = image.getDrawable();
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100);
		touch(image, MotionEvent.ACTION_MOVE, 60, 100, 180, 100);
		// On-screen width is the matrix scale times the drawable's own width, so it stays
		// comparable when the drawable is swapped for one of a different size.
		float shownWidth = scaleOf(image) * middle.getIntrinsicWidth();
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 180, 100);
		touch(image, MotionEvent.ACTION_UP, 60, 100);
		waitFor(() -> image.getDrawable() != middle);
		// If the new drawable is twice as wide, the scale must halve, so the product stays within
		// 1 px of shownWidth.
		assertEquals("the picture decoded twice as wide is shown at the same size", shownWidth,
				scaleOf(image) * image.getDrawable().getIntrinsicWidth(), 1f);
	}

	@Test
	public void slideShowAdvancesInOrder() throws Exception {
		hidePictures(3);
		// A zero interval makes the show advance with no delay, so the waits below finish quickly.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("slideshow_seconds", "0").commit();
		// The intent is started from a throwaway activity, and the test reads it from the
		// application's shadow.
		AppUtils2.startFolderSlideShow(Robolectric.buildActivity(Activity.class).setup().get(), folderId);
		SlideShowActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		final ImageViewPager pager = (ImageViewPager) activity.findViewById(R.id.image_pager);
		// Waiting for 1, then 2, then 0 checks the order and the wrap from the last picture back
		// to the first.
		waitFor(() -> pager.getCurrentItem() == 1);
		waitFor(() -> pager.getCurrentItem() == 2);
		waitFor(() -> pager.getCurrentItem() == 0);
		// Stops the timer so it does not keep running after the test.
		activity.stopSlideShow();
	}

	@Test
	public void slideShowAdvancesAtRandom() throws Exception {
		// Ten pictures, so a random order is very unlikely to match the first six positions in
		// sequence.
		hidePictures(10);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("slideshow_seconds", "0").putBoolean("random_order", true).commit();
		SlideShowActivity activity = open(slideShowIntent(0));
		final ImageViewPager pager = (ImageViewPager) activity.findViewById(R.id.image_pager);
		activity.findViewById(R.id.slideshow_button).performClick();
		final List<Integer> shown = new ArrayList<Integer>();
		// Records each position once when it changes (repeats in a row are skipped) until six are
		// collected. The first call records the start position.
		waitFor(() -> {
			if (shown.isEmpty() || shown.get(shown.size() - 1) != pager.getCurrentItem()) {
				shown.add(pager.getCurrentItem());
			}
			return shown.size() == 6;
		});
		activity.stopSlideShow();
		assertNotEquals("not in order", java.util.Arrays.asList(0, 1, 2, 3, 4, 5), shown);
	}

	@Test
	public void unhidesDeletesAndRotatesTheShownPicture() throws Exception {
		hidePictures(3);
		final SlideShowActivity activity = open(slideShowIntent(0));
		// The record's thumbnail path is the file name under hiddenFilesDir and under
		// gridThumbnailDir, so one value locates both files.
		final String stored = records().get(0).getThumbnailPath();
		String hiddenPath = AppConfig.hiddenFilesDir + "/" + stored;
		final ImageViewPager pager = (ImageViewPager) activity.findViewById(R.id.image_pager);
		waitFor(() -> pagesLoaded(pager));
		final File grid = new File(AppConfig.gridThumbnailDir, stored);
		// Modification time before rotating, so the wait below can tell that the grid thumbnail
		// was rewritten.
		final long gridTime = grid.lastModified();

		activity.findViewById(R.id.menu_button).performClick();
		// The menu button opens a popup window, and its rotate entry is clicked through the
		// application shadow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_rotate_next).performClick();
		// The rotation is stored in the hidden file's EXIF data.
		assertEquals(90, ThumbnailMaker.getExifRotationDegrees(hiddenPath));
		// the pages and the thumbnails are remade from the hidden file on workers: done before it moves
		waitFor(() -> pagesLoaded(pager) && grid.lastModified() != gridTime);

		shadowOf(activity).clickMenuItem(R.id.menu_unhide);
		// Unhiding removes the page on a worker, so the test polls the adapter count instead of
		// asserting at once.
		waitFor(() -> pager.getAdapter().getCount() == 2);
		assertTrue(new File(originals.get(0)).exists());
		assertFalse(new File(hiddenPath).exists());
		assertEquals(2, records().size());
		// The flag tells the gallery screen to reload, since its folder lost a picture.
		assertTrue(GalleryActivity.needsReload);

		// After the unhide the next picture is first in the folder and is the one shown, so its
		// name is taken before deleting.
		String next = records().get(0).getThumbnailPath();
		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		// The delete is checked right after the click, with no wait.
		assertEquals(1, records().size());
		assertFalse(new File(AppConfig.hiddenFilesDir + "/" + next).exists());
		assertEquals(activity.getString(R.string.image_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager.getAdapter().getCount());
	}

	@Test
	public void slideShowModeStartsTheMusicAndTheBarPausesIt() throws Exception {
		hidePictures(1);
		// The music path points at the cache directory.
		new AppPreferences(RuntimeEnvironment.getApplication()).setMp3Path(RuntimeEnvironment.getApplication().getCacheDir().getPath());
		AppUtils2.startFolderSlideShow(Robolectric.buildActivity(Activity.class).setup().get(), folderId);
		SlideShowActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Only the timer is stopped; the music service start is still queued and is read next.
		activity.stopSlideShow();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
		// Action codes seen here: 1 starts playing, 2 pauses while playing, and 4 goes to the next
		// track.
		assertEquals(1, started.getIntExtra("action", 0));

		activity.findViewById(R.id.playPauseButton).performClick();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("action", 0));
		// A play-state broadcast with isPlaying false flips the button, so its next press asks for
		// play (1) again.
		activity.sendBroadcast(new Intent(MusicService.ACTION_PLAY_STATE).setPackage(activity.getPackageName())
				.putExtra("isPlaying", false));
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.playPauseButton).performClick();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("action", 0));
		activity.findViewById(R.id.music_next).performClick();
		assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("action", 0));
	}
}
