/*
 * Robolectric tests of FolderActivity on an emulated, mounted sdcard. They cover first-run seeding
 * through the unlock flow; creating, renaming and deleting folders; view mode and sort order; icon
 * styles; unhide-all; screen-off handling; version migration; and the licence check. setUp points
 * the preferences at the emulated storage before each test, and tearDown puts back two statics.
 * Helpers open the screen, find whichever of the three folder views is visible and read its row
 * texts. Folders load on a worker, so checks poll with waitFor instead of asserting at once.
 */
package com.meltevel.gallerylocklite;

import static com.meltevel.gallerylocklite.GalleryTestSupport.app;
import static com.meltevel.gallerylocklite.GalleryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.db.Database;
import app.gallery.model.MediaRecord;
import app.gallery.model.UploadTask;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.Vendor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderActivityTest {

	/**
	 * Shared by setUp, the helpers and the assertions on stored settings.
	 */
	private AppPreferences prefs;

	@Before
	public void setUp() {
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = new AppPreferences(app());
		// Points the SD root at the emulated external directory before any test builds storage.
		prefs.setSdRoot(Environment.getExternalStorageDirectory().getPath());
		// The server sync of onStop goes to a closed port of this machine.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(AppUtils2.SERVER_URL, "http://127.0.0.1:9").commit();
	}

	@After
	public void tearDown() {
		// Puts back statics that tests change, such as lockEnabled in the licence test, so later
		// tests see these values.
		AppConfig.lockEnabled = true;
		Vendor.vendor = "GOOGLE";
	}

	/** An installed app with its first-run data, showing the folders in the given view mode. */
	private FolderActivity open(String viewMode) throws Exception {
		// Skips the first-start flow, builds storage with its seeded folders and stores the view
		// mode, all before the activity is built.
		prefs.markFirstStartDone();
		AppUtils2.initStorageDirectory(app());
		prefs.setFolderViewMode(viewMode);
		return show(new Intent(app(), FolderActivity.class));
	}

	private static FolderActivity show(Intent intent) throws Exception {
		// visible() attaches the window, so rows are laid out and tap can read their positions.
		final FolderActivity screen = Robolectric.buildActivity(FolderActivity.class, intent).setup().visible().get();
		// Ready means the folders are loaded, one row per folder is on screen and the first title
		// is filled in; an empty title means the row is still being bound.
		waitFor(() -> screen.folders != null && rows(screen).size() == screen.folders.size() && !rows(screen).isEmpty()
				&& !"".equals(((TextView) rows(screen).get(0).findViewById(R.id.folderTitle)).getText().toString()));
		return screen;
	}

	private static AbsListView shown(FolderActivity screen) {
		// Exactly one of the list, grid and focus grid is expected to be visible; the first
		// visible one is used.
		for (int id : new int[]{R.id.folderListView, R.id.folderGridView, R.id.folderFocusGridView}) {
			if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
				return (AbsListView) screen.findViewById(id);
			}
		}
		throw new AssertionError("no folder view shown");
	}

	/**
	 * Only the child views attached right now, so rows scrolled off screen are left out.
	 */
	private static List<View> rows(FolderActivity screen) {
		AbsListView view = shown(screen);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < view.getChildCount(); i++) {
			rows.add(view.getChildAt(i));
		}
		return rows;
	}

	private static List<String> texts(FolderActivity screen, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(screen)) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Waits until the rows show these titles (the list reloads on a worker). */
	private static void waitForTitles(final FolderActivity screen, final String... titles) throws Exception {
		// Compares in order, so it checks sorting as well; it polls because the reload lands from
		// a worker.
		waitFor(() -> java.util.Arrays.asList(titles).equals(texts(screen, R.id.folderTitle)));
	}

	private static AlertDialog longPress(FolderActivity screen, int position) {
		AbsListView view = shown(screen);
		// Calls the long-click listener directly, then returns the context menu dialog it opened.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position), position, position);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Sends touch down and then up at the view's centre, in window coordinates, through the
		// root view, so the event reaches whatever row is at that spot.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void chooseMenuItem(AlertDialog menu, int index) {
		shadowOf(menu).clickOnItem(index);
	}

	/** Types the name into the open folder dialog and presses its OK button. */
	private static void submitName(String name) {
		// Reads the latest dialog on each call, so repeated calls after a refusal work on the same
		// dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.create_folder_name)).setText(name);
		dialog.findViewById(R.id.create_folder_btn1).performClick();
	}

	private static ArrayList<UploadTask> folders() {
		return AppUtils2.loadFolders(app());
	}

	/**
	 * In UploadTask, getFolder is the display name and getName is the id; returns null when no
	 * folder has that name.
	 */
	private static String folderId(String name) {
		for (UploadTask folder : folders()) {
			if (folder.getFolder().equals(name)) {
				return folder.getName();
			}
		}
		return null;
	}

	@Test
	public void unlockingAFreshInstallShowsTheInitFoldersEachWithItsSample() throws Exception {
		// Grants the storage permissions and the all-files-access app op before the startup flow
		// runs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConfig.storagePermissions);
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Each step builds the activity the previous one started: MainNewActivity starts
		// StartupActivity, its button leads to PasswordActivity, and entering a code leads to
		// FolderActivity.
		Robolectric.buildActivity(MainNewActivity.class).setup();
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		startup.findViewById(R.id.startupButton).performClick();
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		((EditText) lock.findViewById(R.id.passwordInput)).setText("7777");
		lock.findViewById(R.id.passwordOkButton).performClick();

		FolderActivity screen = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A fresh install shows three folders, each holding one sample item.
		waitForTitles(screen, "Photos", "Videos", "Private");
		assertEquals(java.util.Arrays.asList("1 pic", "1 pic", "1 pic"), texts(screen, R.id.folderCount));
		for (int i = 0; i < 3; i++) {
			List<MediaRecord> items = AppUtils2.loadItemsByFolder(app(), folders().get(i).getName());
			// Sample i is stored as sample_i.glk with resolution sample; its hidden file and both
			// thumbnails must be non-empty.
			assertEquals("sample_" + i + ".glk", items.get(0).getThumbnailPath());
			assertEquals("sample", items.get(0).getResolution());
			assertTrue(new File(AppConfig.hiddenFilesDir, "sample_" + i + ".glk").length() > 0);
			assertTrue(new File(AppConfig.thumbnailDir, "sample_" + i + ".glk").length() > 0);
			assertTrue(new File(AppConfig.gridThumbnailDir, "sample_" + i + ".glk").length() > 0);
		}
		assertTrue(new File(AppConfig.thumbnailDir, "no_thumb.png").length() > 0);

		// The seeding runs once: a later start adds nothing.
		AppUtils2.initStorageDirectory(app());
		assertEquals(3, folders().size());
		assertEquals(3, AppUtils2.loadItems(app()).size());
	}

	@Test
	public void aNewFolderGetsItsSampleAndEmptyOrTakenNamesAreRefused() throws Exception {
		FolderActivity screen = open("list");
		// Add opens the create dialog; empty and existing names are refused with a toast and
		// create nothing.
		screen.findViewById(R.id.addFolderButton).performClick();

		submitName("");
		assertEquals(app().getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		submitName("Videos");
		assertEquals(app().getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(3, folders().size());

		submitName("Trips");
		assertEquals(app().getString(R.string.folder_created), ShadowToast.getTextOfLatestToast());
		// A tap on a row while the reload runs meets the list the view was last told of.
		for (long end = System.currentTimeMillis() + 1000; screen.folders.size() == 3 && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		tap(rows(screen).get(0));
		waitForTitles(screen, "Photos", "Videos", "Private", "Trips");
		// The new fourth folder gets one sample item too.
		assertEquals("1 pic", texts(screen, R.id.folderCount).get(3));
		List<MediaRecord> items = AppUtils2.loadItemsByFolder(app(), folderId("Trips"));
		assertEquals("sample", items.get(0).getResolution());
		assertTrue(new File(AppConfig.hiddenFilesDir, items.get(0).getThumbnailPath()).length() > 0);

		// The dialog is built once and shown again: it checks the names of the reloaded list.
		screen.findViewById(R.id.addFolderButton).performClick();
		submitName("Trips");
		assertEquals(app().getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast());
		// Still four folders, because the second Trips was refused.
		assertEquals(4, folders().size());
	}

	@Test
	public void aFolderIsRenamedWithItsRefusalsAndDeletedWithItsItems() throws Exception {
		FolderActivity screen = open("list");
		String privateId = folderId("Private");
		String sample = AppUtils2.loadItemsByFolder(app(), privateId).get(0).getThumbnailPath();

		// Menu entry 0 on the third row renames Private; Photos and an empty name are refused
		// before Secret is accepted.
		chooseMenuItem(longPress(screen, 2), 0);
		submitName("Photos");
		assertEquals(app().getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast());
		submitName("");
		assertEquals(app().getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
		submitName("Secret");
		assertEquals(app().getString(R.string.folder_renamed), ShadowToast.getTextOfLatestToast());
		waitForTitles(screen, "Photos", "Videos", "Secret");
		// Renaming keeps the folder id and changes only the display name.
		assertEquals(privateId, folderId("Secret"));

		// Entry 1 asks to delete, and the positive button confirms.
		chooseMenuItem(longPress(screen, 2), 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForTitles(screen, "Photos", "Videos");
		// A second reload checks that the removal is stored, not just missing from the shown list.
		screen.reloadFolders(true);
		waitForTitles(screen, "Photos", "Videos");
		assertNull(folderId("Secret"));
		assertTrue(AppUtils2.loadItemsByFolder(app(), privateId).isEmpty());
		// Deleting the folder removed its records and its hidden sample file.
		assertFalse(new File(AppConfig.hiddenFilesDir, sample).exists());
	}

	@Test
	public void theViewModeAndSortOrderChangeTheList() throws Exception {
		FolderActivity screen = open("list");
		screen.findViewById(R.id.viewOptionsButton).performClick();
		// The view options button opens a popup window; its sort and view-mode controls are found
		// in its content view.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();

		popup.findViewById(R.id.sortNameDesc).performClick();
		// Name descending gives Videos, Private, Photos.
		waitForTitles(screen, "Videos", "Private", "Photos");
		assertEquals("SORT_NAME_DESC", prefs.getFolderSortOrder());

		// A row view bound to one folder and, while its thread runs, to another shows only the last.
		AbsListView list = shown(screen);
		View row = rows(screen).get(0);
		// Binds the first row to position 2 (Photos), waits until that bind has queued work on the
		// main looper, then rebinds the same row to position 0 and runs one task. The row must end
		// as Videos, not show the late Photos result.
		list.getAdapter().getView(2, row, list);
		// Waits up to five seconds for the first bind's worker to post to the main looper.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		list.getAdapter().getView(0, row, list);
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Videos", ((TextView) row.findViewById(R.id.folderTitle)).getText().toString());
		waitForTitles(screen, "Videos", "Private", "Photos");

		// Choosing grid saves the mode and restarts the screen: this one finishes and a new
		// FolderActivity is started.
		popup.findViewById(R.id.radioGrid).performClick();
		assertEquals("grid", prefs.getFolderViewMode());
		assertTrue(screen.isFinishing());
		FolderActivity grid = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(R.id.folderGridView, shown(grid).getId());
		// The grid shows each title followed by its item count in parentheses.
		waitForTitles(grid, "Videos(1)", "Private(1)", "Photos(1)");
	}

	@Test
	public void aFolderIconStyleIsSavedAndDrawn() throws Exception {
		FolderActivity screen = open("list");
		// Menu entry 5 on the first row picks an icon style, which the folder stores as media type
		// 3.
		chooseMenuItem(longPress(screen, 0), 5);

		assertEquals(3, folders().get(0).getMediaType());
		assertEquals(app().getString(R.string.folderOptionSaved), ShadowToast.getTextOfLatestToast());
		final ImageView icon = (ImageView) rows(screen).get(0).findViewById(R.id.folderThumbnail);
		final int style3 = 0xFFEE8822;
		// The drawn icon's pixel at (1, 1) must equal the colour the test expects for style 3;
		// waitFor retries while drawing is pending.
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1) == style3);

		// The style stays after a restart.
		FolderActivity again = show(new Intent(app(), FolderActivity.class));
		final ImageView icon2 = (ImageView) rows(again).get(0).findViewById(R.id.folderThumbnail);
		waitFor(() -> ((BitmapDrawable) icon2.getDrawable()).getBitmap().getPixel(1, 1) == style3);

		// The focus view's menu offers the same styles.
		prefs.setFolderViewMode("focus");
		FolderActivity focus = show(new Intent(app(), FolderActivity.class));
		AlertDialog menu = longPress(focus, 0);
		// In focus mode, menu entry 6 is the purple icon, and choosing it stores media type 4.
		assertEquals("Icon: purple folder", menu.getListView().getAdapter().getItem(6));
		chooseMenuItem(menu, 6);
		assertEquals(4, folders().get(0).getMediaType());
	}

	@Test
	public void unhideAllPutsAFoldersItemsBackAndKeepsItsSample() throws Exception {
		FolderActivity screen = open("list");
		String photos = folderId("Photos");
		String a = GalleryTestSupport.devicePath("a.jpg");
		String b = GalleryTestSupport.devicePath("b.jpg");
		GalleryTestSupport.writeJpeg(a);
		GalleryTestSupport.writeJpeg(b);
		// Two more hidden images make Photos show 3 pic after a reload.
		GalleryTestSupport.hide(a, photos, false);
		GalleryTestSupport.hide(b, photos, false);
		assertFalse(new File(a).exists());
		screen.reloadFolders(true);
		waitFor(() -> "3 pic".equals(texts(screen, R.id.folderCount).get(0)));

		// Entry 2 unhides everything: both images return to their paths, while the sample stays
		// hidden and leaves 1 pic.
		chooseMenuItem(longPress(screen, 0), 2);
		waitFor(() -> "1 pic".equals(texts(screen, R.id.folderCount).get(0)));
		assertTrue(new File(a).length() > 0);
		assertTrue(new File(b).length() > 0);
		List<MediaRecord> left = AppUtils2.loadItemsByFolder(app(), photos);
		assertEquals(1, left.size());
		assertEquals("sample", left.get(0).getResolution());
		assertTrue(new File(AppConfig.hiddenFilesDir, left.get(0).getThumbnailPath()).exists());
		assertEquals(app().getString(R.string.unhideDoneMessage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningTheScreenOffGoesToTheHomeScreenWhenThatIsOn() throws Exception {
		FolderActivity screen = open("list");
		// With use_screen_off false, a screen-off broadcast starts nothing; with it true, an
		// activity with the home category is started.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_screen_off", false).commit();
		screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling delivers the broadcast to the activity's receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_screen_off", true).commit();
		screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void anUpgradeRunsTheMigrationsOfTheVersionItCameFrom() throws Exception {
		prefs.markFirstStartDone();
		AppUtils2.initStorageDirectory(app());
		// Deletes the sample's grid thumbnail for the migration to recreate; asserting the result
		// shows the file existed.
		File grid = new File(AppConfig.gridThumbnailDir, "sample_0.glk");
		assertTrue(grid.delete());
		// Stores version 0.9, code 90, as the installed version.
		prefs.setVersion("0.9");
		prefs.setVersionCode(90);

		// The process starts (GalleryApplication), then the folder screen after the unlock.
		((GalleryApplication) app()).checkUpgrade();
		Robolectric.buildActivity(FolderActivity.class).setup();
		// The migration finishes off the main thread; the test waits for the grid thumbnail to
		// return and the code to reach 100, then checks the name 1.0.0.
		waitFor(() -> grid.exists() && prefs.getVersionCode() == 100);
		assertEquals("1.0.0", prefs.getVersion());
	}

	@Test
	public void theFullEditionClosesWhenTheLicenceIsRefusedAfterThreeFailures() throws Exception {
		// With lockEnabled off, the screen takes the path this test checks; tearDown turns it back
		// on.
		AppConfig.lockEnabled = false;
		prefs.markFirstStartDone();
		// Four increments, one more than three.
		for (int i = 0; i < 4; i++) {
			prefs.incrementTmpCounter12();
		}
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong("tmp_tobedelete2", System.currentTimeMillis() - 21L * 24 * 60 * 60 * 1000).commit();
		Robolectric.buildActivity(FolderActivity.class).setup();
		// The first start runs the check, and the refusal clears the notification icon flag;
		// waitFor polls for that.
		waitFor(() -> !prefs.shouldShowNotiIcon());

		// The next start finishes at once and shows the exit toast.
		FolderActivity next = Robolectric.buildActivity(FolderActivity.class).setup().get();
		assertTrue(next.isFinishing());
		assertEquals(app().getString(R.string.exitMessage), ShadowToast.getTextOfLatestToast());
	}
}
