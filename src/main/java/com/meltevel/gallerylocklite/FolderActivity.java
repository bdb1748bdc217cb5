/*
 * Shows the app's folder screen in one of three view modes, list, grid or focus, each backed by
 * its own adapter over the shared folders list, with only the view for the stored mode made
 * visible. onCreate does the startup work, starts a background migration thread and wires the
 * header buttons. onResume then calls reloadFolders, which loads folder counts and the sorted
 * folder list off the UI thread, swaps the list in on the UI thread, builds per-mode labels and
 * thumbnails, and notifies the current adapter again. Long-pressing a folder records it as
 * selectedFolder and selectedIndex and opens dialog 11, whose entries lead to rename, delete,
 * unhide and folder-icon actions.
 */
package com.meltevel.gallerylocklite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.gallerylocklite.util.ScreenOnOffListener;
import com.meltevel.gallerylocklite.view.ImageTextButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.gallery.model.UploadTask;

import app.util.ActionCallback;
import app.util.AlbumUtils;
import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppUtils2;
import app.util.LruCache;
import app.util.ProgressDialogHelper;
import app.util.StorageUtils;
import app.util.TextHelper;
import app.util.ThumbnailMaker;
import app.util.UpgradeChecker;
import app.util.Vendor;


/**
 * The activity is itself the click and long-click listener for all three AdapterViews registered
 * in onCreate, so one onItemClick and one onItemLongClick serve every view mode.
 */
public class FolderActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Interrupted by the cancel buttons of both backup progress dialogs and by onStop; every use
	 * checks it for null first.
	 */
	private Thread backgroundThread;
	/**
	 * Shared data of all three adapters, holding UploadTask objects. reloadFolders replaces it as
	 * a whole on the UI thread, and setFolderOption indexes it with selectedIndex.
	 */
	public ArrayList folders;
	/**
	 * Handed to the dialogs built for ids 7 and 1.
	 */
	ArrayAdapter dialogAdapter;
	private com.meltevel.gallerylocklite.util.ScreenOnOffListener screenReceiver;
	/**
	 * Refreshed from the pressed row's holder through AppUtils2.copyFolder on every click and long
	 * click; the dialog 11 actions read its name.
	 */
	public UploadTask selectedFolder;
	/**
	 * -1 until a long click stores the pressed position. setFolderOption indexes folders with it,
	 * and the IndexOutOfBoundsException that -1 would raise is caught there.
	 */
	public int selectedIndex = -1;
	/**
	 * These handlers are each built in createHandlers with a distinct tag string. They must exist
	 * before runMigrations, migrateStorage and the dialog actions pass them to background work.
	 */
	private Handler makeSquareHandler;
	private Handler upgradeDirHandler;
	private Handler unhideHandler;
	private Handler importHandler;
	private Handler backupHandler;
	private Handler backup2Handler;
	private Handler kitkatHandler;
	/**
	 * Set from isAppLockInstalled in onCreate. It gates both the long-press hint toast and the
	 * sendServiceAction(true) call at the end of onCreate.
	 */
	private boolean showFirstRunHints = false;
	GridView gridView;
	public GridAdapter gridAdapter;
	ListView listView;
	public ListAdapter listAdapter;
	GridView focusGridView;
	public FocusAdapter focusAdapter;
	/**
	 * Points at whichever adapter the last show*View call chose, or stays null if the stored mode
	 * matched none. reloadFolders and setFolderOption notify only this adapter.
	 */
	public BaseAdapter currentAdapter;
	/**
	 * True until the first UI pass of reloadFolders attaches all three adapters; later passes only
	 * notify currentAdapter.
	 */
	boolean firstLoad = true;
	/**
	 * Keyed by folder name. listLabels and focusLabels hold a cover name per folder, and gridData
	 * holds the map from loadCoverNames. Each map is filled only while its own mode is active, and
	 * old entries are never removed.
	 */
	HashMap listLabels = new HashMap();
	HashMap focusLabels = new HashMap();
	private HashMap gridData = new HashMap();
	private Vibrator vibrator2;
	private int lastVersionCode = 0;
	private int spanCount = 1;
	private int columnCount = 1;
	/**
	 * Read in onCreate before runMigrations' thread writes the current version back into settings,
	 * so the data migration steps receive the previously installed name and code.
	 */
	private int storedVersionCode = 0;
	private String storedVersionName = "";
	/**
	 * Set by any migration step that runs. When true, the migration thread restarts this activity
	 * with the action extra "showUpdateLog".
	 */
	private boolean updateLogPending = false;
	/**
	 * Keyed by "folderId_" plus the folder name. It is written on the reload thread and read by
	 * every adapter when binding the picture count.
	 */
	HashMap folderCounts;
	
	/**
	 * Per-row view cache kept as the row's tag. Each adapter fills only the views its layout has.
	 * folder is the folder last bound to the row, and the async bind callbacks compare it by
	 * identity.
	 */
	class ItemHolder {
		TextView titleView;
		ImageView thumbnailView;
		TextView countView;
		LinearLayout thumbnailContainer;
		LinearLayout rowLayout;
		UploadTask folder;
	}

	/**
	 * Tag of the last clicked or long-pressed row.
	 */
	private ItemHolder selectedHolder;
	public static boolean wasRestored = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils2.checkStorageReadable(this);
		StorageUtils.noOp();
		AppUtils2.applyEnglishLocaleIfEnabled(this);
		String currentVersionName = AppUtils2.getVersionName(this);
		int currentVersionCode = app.util.AppUtils.getVersionCode(this);
		// Captured here, before the migration thread overwrites the version in settings.
		storedVersionName = settings.getVersion();
		storedVersionCode = settings.getVersionCode();
		AlbumUtils.startAlbumService(this);
		AppUtils2.startPluginService(this);
		AppUtils2.logDisplayInfo(this);
		AppUtils2.initStorageDirectory(this);
		// Keeps the screen on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Only the inflaters are set up here. The adapters are attached to their views in the
		// first UI pass of reloadFolders, once folders has been loaded.
		listAdapter = new ListAdapter(this);
		gridAdapter = new GridAdapter(this);
		focusAdapter = new FocusAdapter(this);
		vibrator2 = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		screenReceiver = new com.meltevel.gallerylocklite.util.ScreenOnOffListener();
		showFirstRunHints = AppUtils2.isAppLockInstalled(this);
		// Must come before runMigrations and migrateStorage, which receive these handlers.
		createHandlers();
		AppUtils2.createNoMediaFolder(AppConfig.thumbnailDir);
		AppUtils2.createNoMediaFolder(AppConfig.gridThumbnailDir);
		AppUtils2.createNoMediaFile();
		setContentView(R.layout.activityFolder);
		listView = (ListView)findViewById(R.id.folderListView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView = (GridView)findViewById(R.id.folderGridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		focusGridView = ((GridView)findViewById(R.id.folderFocusGridView));
		focusGridView.setOnItemClickListener(this);
		focusGridView.setOnItemLongClickListener(this);
		// Exactly one view is shown for a known mode. Any other stored value leaves the layout's
		// visibilities and a null currentAdapter, so reloadFolders then skips its notify calls.
		if ("list".equals(settings.getFolderViewMode())) {
			showListView();
		} else if ("grid".equals(settings.getFolderViewMode())) {
			showGridView();
		} else if ("focus".equals(settings.getFolderViewMode())) {
			showFocusView();
		}
		refreshTitle();
		Intent localIntent = getIntent();
		String action = localIntent.getStringExtra("action");
		// Runs on its own thread, so onCreate continues at once, and storage migration below
		// starts alongside it.
		runMigrations(currentVersionName, currentVersionCode);
		AppUtils2.migrateStorage(this, kitkatHandler);
		// Dialog 7 appears only after more than 8 runs, with network and the vendor GOOGLE or SKT.
		// The run count stops growing at 10, so this stays reachable.
		if ((settings.getRunCount() > 8) && (!settings.isPollNeverShown()) && (AppUtils2.hasNetworkConnection(this)) && (("GOOGLE".equals(Vendor.vendor)) || ("SKT".equals(Vendor.vendor)))) {
			showDialog(7);
		}
		// The hint toast needs all of these: a run count of 0 to 3, no long press on a folder yet,
		// a vendor other than SKT, and first start already done.
		if ((showFirstRunHints) && (!settings.isHiddenHintShown()) && (settings.getRunCount() < 4) && (!settings.isFolderLongClicked()) && (!"SKT".equals(Vendor.vendor)) && (!settings.isFirstStart())) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.folderHint), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// Copies each set split flag into its tmp flag, records the SDK level, then marks first
		// start done so this block runs once.
		if (settings.isFirstStart()) {
			if (settings.isSplitFlag29()) {
				settings.setTmpFlag33(true);
			}
			if (settings.isSplitFlag35()) {
				settings.setTmpFlag37(true);
			}
			if (settings.isSplitFlag36()) {
				settings.setTmpFlag38(true);
			}
			if (settings.isSplitFlag37()) {
				settings.setTmpFlag39(true);
			}
			if (settings.isSplitFlag38()) {
				settings.setTmpFlag40(true);
			}
			settings.setTmpCounter41(Build.VERSION.SDK_INT);
			settings.markFirstStartDone();
		}
		setupButtons();
		registerScreenReceiver();
		// Set only when still 0, so an earlier timestamp is never overwritten here.
		if (settings.getTmpTimestamp2() == 0L) {
			settings.setTmpTimestamp2();
		}
		// With the lock disabled and the notification icon not to be shown, the activity toasts
		// and finishes. The return skips the update check, the service action and the run-count
		// increment below.
		if (!AppConfig.lockEnabled) {
			if ((!"SAMSUNG".equals(Vendor.vendor)) && ("GOOGLE".equals(Vendor.vendor)) && settings.isTwoDayCooldownOver2()) {
				UpgradeChecker upgradeChecker = new UpgradeChecker(getApplicationContext());
				upgradeChecker.checkUpgrade();
			}
			if (!settings.shouldShowNotiIcon()) {
				Toast.makeText(this, getResources().getString(R.string.exitMessage), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		if ((settings.isUpdateRequiredByCode(this)) && (AppUtils2.hasNetworkConnection(this))) {
			AlertDialog localAlertDialog = AppUtils2.createUpdateRequiredDialog(this);
			localAlertDialog.show();
		}
		if (showFirstRunHints) {
			AppUtils2.sendServiceAction(this, true);
		}
		// Counting stops at 10, which is enough for every run-count threshold used in this class
		// (greater than 8, greater than 5, less than 4).
		if (settings.getRunCount() < 10) {
			settings.incrementRunCount();
		}
	}

	/**
	 * Wires the header buttons. The view-options button's touch listener returns false, so the
	 * click still fires after the raw touch point has been saved for placing the popup.
	 */
	private void setupButtons() {
		ImageButton downloadButton = (ImageButton)findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils2.startWatchDog(FolderActivity.this);
			}
		});
		ImageButton viewOptionsButton = (ImageButton)findViewById(R.id.viewOptionsButton);
		viewOptionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FolderActivity.this.settings.setGridModeNeverShown(true);
				FolderActivity.this.showViewOptionsPopup();
			}
		});
		viewOptionsButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int)event.getRawX();
					touchY = (int)event.getRawY();
				}
				return false;
			}
		});
		ImageTextButton addFolderButton = (ImageTextButton)findViewById(R.id.addFolderButton);
		addFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FolderActivity.this.showDialog(10);
			}
		});
		ImageTextButton settingsButton = (ImageTextButton)findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils2.openSettings(FolderActivity.this.getApplicationContext());
				// Runs after the settings screen is launched, so the transition applies to that
				// launch.
				applyEnterTransition();
			}
		});
		ImageTextButton helpButton = (ImageTextButton)findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils2.openInfoScreen(FolderActivity.this.getApplicationContext());
				applyEnterTransition();
			}
		});
	}

	private PopupWindow popupWindow;
	/**
	 * Builds a focusable 240 by 390 dp popup. Setting a background drawable is what lets a
	 * PopupWindow react to touches outside it on older platform releases.
	 */
	private void showViewOptionsPopup() {
	    LayoutInflater inflater = getLayoutInflater();
	    View popupView = inflater.inflate(R.layout.viewOptionsPopup, null);

	    popupWindow = new PopupWindow(
	            popupView,
	            AppUtils2.dpToPx(this, 240),
	            AppUtils2.dpToPx(this, 390),
	            true
	    );

	    popupWindow.setTouchable(true);
	    popupWindow.setFocusable(true);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());

	    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    // Centres the 240 dp popup on the last touch. For example, a touch at x = 400 px on a
	    // density-2 screen gives 400 − 240 = 160 px. The top edge sits one button height below the
	    // window top.
	    int xOffset = touchX - AppUtils2.dpToPx(this, 120);
	    int yOffset = findViewById(R.id.viewOptionsButton).getHeight();

	    popupWindow.showAtLocation((View) findViewById(R.id.viewOptionsButton), Gravity.TOP | Gravity.LEFT, xOffset, yOffset);

	    // View mode section
	    String viewMode = settings.getFolderViewMode();
	    // Checks the radio for the stored mode; an unknown mode leaves all three unchecked.
	    if ("focus".equals(viewMode)) {
	        ((RadioButton) popupView.findViewById(R.id.radioFocus)).setChecked(true);
	    } else if ("list".equals(viewMode)) {
	        ((RadioButton) popupView.findViewById(R.id.radioList)).setChecked(true);
	    } else if ("grid".equals(viewMode)) {
	        ((RadioButton) popupView.findViewById(R.id.radioGrid)).setChecked(true);
	    }

	    ((RadioButton) popupView.findViewById(R.id.radioFocus)).setOnClickListener(viewModeListener);
	    ((RadioButton) popupView.findViewById(R.id.radioList)).setOnClickListener(viewModeListener);
	    ((RadioButton) popupView.findViewById(R.id.radioGrid)).setOnClickListener(viewModeListener);

	    // Sort order section
	    String sortOrder = settings.getFolderSortOrder();
	    // The checkboxes work the same way: sortListener saves the tag, so each tag must be the
	    // matching SORT_ constant string.
	    if ("SORT_DATE_ASC".equals(sortOrder)) {
	        ((CheckBox) popupView.findViewById(R.id.sortDateAsc)).setChecked(true);
	    } else if ("SORT_DATE_DESC".equals(sortOrder)) {
	        ((CheckBox) popupView.findViewById(R.id.sortDateDesc)).setChecked(true);
	    } else if ("SORT_NAME_ASC".equals(sortOrder)) {
	        ((CheckBox) popupView.findViewById(R.id.sortNameAsc)).setChecked(true);
	    } else if ("SORT_NAME_DESC".equals(sortOrder)) {
	        ((CheckBox) popupView.findViewById(R.id.sortNameDesc)).setChecked(true);
	    }

	    ((CheckBox) popupView.findViewById(R.id.sortDateAsc)).setOnClickListener(sortListener);
	    ((CheckBox) popupView.findViewById(R.id.sortDateDesc)).setOnClickListener(sortListener);
	    ((CheckBox) popupView.findViewById(R.id.sortNameAsc)).setOnClickListener(sortListener);
	    ((CheckBox) popupView.findViewById(R.id.sortNameDesc)).setOnClickListener(sortListener);
	}


	/**
	 * Grid and focus modes show the header with no background.
	 */
	private void clearHeaderBackground() {
		findViewById(R.id.headerLayout).setBackgroundDrawable(null);
	}

	private void setHeaderBackground() {
		// List mode gets the header drawable at alpha 160 of 255, about 63 percent opaque.
		Drawable d = getResources().getDrawable(R.drawable.headerBackground);
		d.setAlpha(160);
		findViewById(R.id.headerLayout).setBackgroundDrawable(d);
	}

	/**
	 * Called from the migration thread. The strings are built there and the dialog is posted with
	 * runOnUiThread.
	 */
	private void showUpdateDialog() {
		if (("GOOGLE".equals(Vendor.vendor)) && 
		    (settings.isUpdateRequired()) && 
		    (!settings.isUpdateCodeMatched()) && 
		    (AppUtils2.hasNetworkConnection(this))) {
		    
		    // Returns before any dialog when isSplitFlag23Part3 holds and the region is not Korea.
		    if ((settings.isSplitFlag23Part3() && !AppUtils2.isKoreaRegion(this))) {
		        return;
		    }
		    String dialogTitle = getResources().getString(R.string.updateDialogTitle);
		    // "@1" becomes "v" plus getSplitField23Value1; a value of 2.1 gives "v2.1". replaceAll
		    // treats "@1" as a pattern, and it matches literally.
		    String dialogMessage = getResources().getString(R.string.updateDialogMessage).replaceAll("@1", 
		                            String.valueOf(new StringBuilder("v").append(settings.getSplitField23Value1())));
		    runOnUiThread(new Runnable() {
		        public void run() {
		            AppDialogs.showCustomDialogWithListener(
		                FolderActivity.this, -1, dialogTitle, dialogMessage,
		                "", new ActionCallback() {
		                public void onAction() {
		                }
		            },
		            new ActionCallback() {
		                public void onAction() {
		                    // The update code is saved only when isSplitFlag23Part2 is false; the
		                    // store page opens either way.
		                    if (!settings.isSplitFlag23Part2()) {
		                        settings.saveUpdateCode();
		                    }
		                    AppUtils2.openStoreUpdatePage(FolderActivity.this);
		                }
		            }, null);
		        }
		    });
		}
	}

	/**
	 * Runs on the reload thread after loadFolderLabels. Grid mode reads gridData, so labels must
	 * be loaded first. List mode makes nothing here.
	 */
	final void loadThumbnails(ArrayList folders) {
		if (!"list".equals(settings.getFolderViewMode())) {
			if ("grid".equals(settings.getFolderViewMode())) {
				for (Iterator i = folders.iterator(); i.hasNext();) {
					UploadTask folder = (UploadTask)i.next();
					ThumbnailMaker.saveNewGrid(this, (HashMap)gridData.get(folder.getName()), folder);
				}
			} else if ("focus".equals(settings.getFolderViewMode())) {
				for (Iterator i = folders.iterator(); i.hasNext();) {
					UploadTask folder = (UploadTask)i.next();
					ThumbnailMaker.saveFocusThumbnail(this, folder.getName());
				}
			}
		}
	}

	private void createHandlers() {
		// Each handler owns a progress dialog keyed by its tag string with its own title and
		// message resources.
		unhideHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_unhide", R.string.unhideTitle, R.string.pleaseWait, true);
		makeSquareHandler = new ProgressDialogHelper().newCancelableHandler(this, "make_square", R.string.upgradeTitle, R.string.upgradeMessage, false);
		upgradeDirHandler = new ProgressDialogHelper().newCancelableHandler(this, "upgrade_dir", R.string.upgradeTitle, R.string.upgradeMessage, false);
		importHandler = new ProgressDialogHelper().newCancelableHandler(this, "import", R.string.importTitle, R.string.pleaseWait, true);
		// Both backup dialogs get a button listener that interrupts backgroundThread when it is
		// set.
		backupHandler = new ProgressDialogHelper().newHandlerWithListener(this, "backup", R.string.backupTitle, R.string.pleaseWait, true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if (backgroundThread != null)
					backgroundThread.interrupt();
			}
		});
		backup2Handler = new ProgressDialogHelper().newHandlerWithListener(this, "backup2", R.string.secondBackupTitle, R.string.pleaseWait, false, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if (backgroundThread != null)
					backgroundThread.interrupt();
			}
		});
		kitkatHandler = new ProgressDialogHelper().newCancelableHandler(this, "kitkat", R.string.upgradeTitle, R.string.upgradeMessage, true);
	}

	/**
	 * Every check reads the stored version before the update block writes the current one, so the
	 * three migration steps must stay ahead of it.
	 */
	private void runMigrations(final String currentVersionName, final int currentVersionCode) {
		Thread migrationThread = new Thread(new Runnable() {
			public void run() {
				// Runs square-thumbnail creation when no code is stored yet (-1) and the version
				// name changed, or when the stored code is 82 or lower. For example, a stored code
				// of 80 qualifies and 90 does not.
				if ((settings.isVersionChanged(currentVersionName) && settings.getVersionCode() == -1)
						|| (settings.getVersionCode() != -1 && settings.getVersionCode() <= 82)) {
					AppUtils2.makeSquareThumbnails(FolderActivity.this, settings, makeSquareHandler);
					updateLogPending = true;
				}
				// With a changed name and a stored code of 90, this step and the next both run,
				// since 90 ≤ 94 and 90 ≤ 99.
				if ((settings.isVersionChanged(currentVersionName)) && (settings.getVersionCode() <= 94)) {
					AppUtils2.runDataMigration(FolderActivity.this, settings, storedVersionName, storedVersionCode, upgradeDirHandler);
					updateLogPending = true;
				}
				if ((settings.isVersionChanged(currentVersionName)) && (settings.getVersionCode() <= 99)) {
					AppUtils2.renameDuplicateFolders(FolderActivity.this, settings, storedVersionName, storedVersionCode, upgradeDirHandler);
					updateLogPending = true;
				}
				// Stores the current name and code and refreshes the timestamp whenever either
				// differs, including after migrations, so they run only once per upgrade.
				if (settings.isVersionDifferent(currentVersionName) || settings.getVersionCode() != currentVersionCode) {
					settings.setVersion(currentVersionName);
					settings.setVersionCode(currentVersionCode);
					settings.setTmpTimestamp2();
				}
				int androidVersion = Build.VERSION.SDK_INT;
				if (settings.isAndroidVersionChanged(androidVersion)) {
					settings.setAndroidVersion(androidVersion);
				}
				if (updateLogPending) {
					// Restarts this activity with CLEAR_TOP and the showUpdateLog action after any
					// migration.
					runOnUiThread(new Runnable() {
						public void run() {
							Intent intent = new Intent(FolderActivity.this, FolderActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("action", "showUpdateLog");
							startActivity(intent);
						}
					});
				}
				if (AppConfig.lockEnabled) {
					showUpdateDialog();
				}
			}
		});
		migrationThread.start();
	}

	/**
	 * The focus and grid views take their column width from AppConfig when shown; list mode also
	 * sets the header background.
	 */
	private void showFocusView() {
		currentAdapter = focusAdapter;
		clearHeaderBackground();
		listView.setVisibility(View.GONE);
		focusGridView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
		focusGridView.setColumnWidth(AppConfig.gridWidth);
	}

	private void showGridView() {
		currentAdapter = gridAdapter;
		clearHeaderBackground();
		listView.setVisibility(View.GONE);
		focusGridView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		gridView.setColumnWidth(AppConfig.folderCellWidth);
	}

	private void showListView() {
		currentAdapter = listAdapter;
		setHeaderBackground();
		gridView.setVisibility(View.GONE);
		focusGridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener viewModeListener = new View.OnClickListener() {
	    public void onClick(View view) {
	        // The new mode is only saved here. AppUtils2.openFolder is called instead of a
	        // show*View method, since onCreate is where the stored mode is applied.
	        settings.setFolderViewMode(view.getTag().toString());
	        dismissPopupDelayed(300);
	        AppUtils2.openFolder(FolderActivity.this);
	    }
	};

	private View.OnClickListener sortListener = new View.OnClickListener() {
	    public void onClick(View view) {
	        settings.setFolderSortOrder(view.getTag().toString());
	        dismissPopupDelayed(300);
	        reloadFolders(true);  // Only update data and refresh adapter, not the view mode
	    }
	};

	/**
	 * Created during field initialisation on the main thread, so its posted runnables run on the
	 * UI thread.
	 */
	Handler uiHandler = new Handler();

	/**
	 * Reads popupWindow when the delay ends, so if the popup was reopened in the meantime, the
	 * newer one is dismissed.
	 */
	private void dismissPopupDelayed(long delayMillis) {
	    uiHandler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            popupWindow.dismiss();
	        }
	    }, delayMillis);
	}

	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the view-options button.
	 */
	private int touchX = 0;
	private int touchY = 0;

	@Override
	protected Dialog onCreateDialog(int dialog_id) {
	    Dialog dialog;
	    switch (dialog_id) {
	        // Ids used in this class: 10 add folder, 11 folder menu, 12 delete, 13 rename, 60
	        // store redirect, 61 import confirm, 7 store choice, 1 list dialog, 2 sync confirm.
	        case 10:
	            dialog = AppDialogs.createAddFolderDialog(this, folders);
	            break;
	        case 11:
	            int arrayId = R.array.folderMenuItems;
	            // Dialog 11 is removed before each show in onItemLongClick, so it is rebuilt each
	            // time and picks the item array for the current mode.
	            if ("grid".equals(settings.getFolderViewMode()) || "focus".equals(settings.getFolderViewMode())) {
	                arrayId = R.array.folderMenuItemsThumbnail;
	            }
	            dialog = new AlertDialog.Builder(this)
	                    .setTitle(R.string.folderMenuTitle)
	                    .setItems(arrayId, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            switch (which) {
	                                case 0:
	                                    showDialog(13);
	                                    break;
	                                case 1:
	                                    showDialog(12);
	                                    break;
	                                case 2:
	                                    dismissDialog(11);
	                                    // Loaded on the UI thread. An empty list does nothing
	                                    // beyond dismissing the menu.
	                                    final ArrayList list = AppUtils2.loadItemsByFolder(getApplication(), selectedFolder.getName());
	                                    if (list.size() > 0) {
	                                        Thread thread = new Thread(new Runnable() {
	                                            public void run() {
	                                                int message = R.string.unhideDoneMessage;
	                                                // An IOException during unhide switches the toast to
	                                                // the failure message; in both cases folders are
	                                                // reloaded afterwards.
	                                                try {
	                                                    AppUtils2.unhideItems(FolderActivity.this, list, unhideHandler);
	                                                } catch (IOException e) {
	                                                    e.printStackTrace();
	                                                    message = R.string.error_request_failed;
	                                                }
	                                                final int doneMessage = message;
	                                                runOnUiThread(new Runnable() {
	                                                    public void run() {
	                                                        Toast.makeText(getApplicationContext(), getResources().getString(doneMessage), Toast.LENGTH_SHORT).show();
	                                                        reloadFolders(true);
	                                                    }
	                                                });
	                                            }
	                                        });
	                                        thread.start();
	                                    }
	                                    break;
	                                case 3:
	                                	// Items 3 to 6 save icons "1" to "4" and set the same
	                                	// number as the folder's media type, i.e. option = which −
	                                	// 2.
	                                	AppUtils2.saveFolderIcon(getApplicationContext(), "1", selectedFolder.getName());
	                                    setFolderOption(1);
	                                    break;
	                                case 4:
	                                	AppUtils2.saveFolderIcon(getApplicationContext(), "2", selectedFolder.getName());
	                                    setFolderOption(2);
	                                    break;
	                                case 5:
	                                	AppUtils2.saveFolderIcon(getApplicationContext(), "3", selectedFolder.getName());
	                                    setFolderOption(3);
	                                    break;
	                                case 6:
	                                	AppUtils2.saveFolderIcon(getApplicationContext(), "4", selectedFolder.getName());
	                                    setFolderOption(4);
	                                    break;
	                            }
	                        }
	                    })
	                    .create();
	            break;
	        case 12:
	            dialog = AppDialogs.createDeleteFolderDialog(this);
	            break;
	        case 13:
	            dialog = AppDialogs.createRenameFolderDialog(this, folders);
	            break;
	        case 60:
	            dialog = AppDialogs.createStoreRedirectDialog(this);
	            break;
	        case 61:
	            // Counted once when the dialog is created. showDialog reuses the cached dialog, so
	            // the count stays fixed until removeDialog(61) after import.
	            final int count = AppUtils2.countMediaItems(this);
	            dialog = new AlertDialog.Builder(this)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setMessage(getResources().getString(R.string.importConfirmMessage).replaceAll("@", "" + count))
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            Thread importThread = new Thread(new Runnable() {
	                                public void run() {
	                                    // Message 0 carries the count to importHandler before the
	                                    // import starts.
	                                    Message msg = new Message();
	                                    msg.what = 0;
	                                    msg.obj = count;
	                                    importHandler.sendMessage(msg);
	                                    AppUtils2.importFromOtherEdition(FolderActivity.this, importHandler);
	                                    AppUtils2.makeMissingThumbnails(FolderActivity.this, settings, makeSquareHandler);
	                                    runOnUiThread(new Runnable() {
	                                        public void run() {
	                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.importDoneMessage), Toast.LENGTH_LONG).show();
	                                            removeDialog(61);
	                                            reloadFolders(true);
	                                            settings.markImportNeverShown();
	                                        }
	                                    });
	                                }
	                            });
	                            importThread.start();
	                        }
	                    })
	                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            // Cancelling also marks the import prompt, as a finished import
	                            // does.
	                            settings.markImportNeverShown();
	                        }
	                    })
	                    .create();
	            break;
	        case 7:
	            dialog = AppDialogs.createStoreChoiceDialog(this, dialogAdapter);
	            break;
	        case 1:
	            dialog = AppDialogs.createListDialog(this, dialogAdapter);
	            break;
	        case 2:
	            dialog = AppDialogs.createSyncConfirmDialog(this);
	            break;
	        default:
	            dialog = super.onCreateDialog(dialog_id);
	            break;
	    }
	    return dialog;
	}

	@Override
	protected void onDestroy() {
		// Every cleanup step shares one try block, so a thrown exception skips the remaining steps
		// and is only printed.
		super.onDestroy();
		try {
			AppUtils2.sendServiceAction(this, false);
			gridView = null;
			gridAdapter = null;
			listView = null;
			selectedFolder = null;
			currentAdapter = null;
			selectedHolder = null;
			StorageUtils.noOp();
			LruCache.getInstance().clear();
			Runtime.getRuntime().gc();
			StorageUtils.noOp();
			AppUtils2.clearTempDir();
			AlbumUtils.clearDummyThumbnails(this);
			// The receiver is registered in onCreate before its early finish path, so it is
			// registered on both paths.
			unregisterReceiver(screenReceiver);
			if (!settings.isMp3PlayOn())
				AppUtils2.stopMusicService(this);
			AlbumUtils.stopAlbumService(this);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		// Acts only on the three folder adapters. The row's holder supplies the folder, and
		// markFolderClicked stops the adapters' first-row animation.
		if ((adapter.getAdapter() instanceof ListAdapter) || (adapter.getAdapter() instanceof GridAdapter) || (adapter.getAdapter() instanceof FocusAdapter)) {
			showProgressBar(this);
			selectedHolder = (ItemHolder)view.getTag();
			selectedFolder = AppUtils2.copyFolder(selectedHolder.folder, selectedFolder);
			AppUtils2.openGalleryScreen(this, ((ItemHolder)view.getTag()).folder.getName(), ((ItemHolder)view.getTag()).folder.getFolder());
			settings.markFolderClicked();
			applyEnterTransition();
		}
	}

	/**
	 * Marks the first long press, which ends the hint toast. Stores the position for
	 * setFolderOption and rebuilds dialog 11 from scratch. Returning true keeps a normal click
	 * from also being delivered.
	 */
	public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
		if (!settings.isFolderLongClicked())
			settings.markFolderLongClicked();
		selectedIndex = pos;
		selectedHolder = (ItemHolder)view.getTag();
		selectedFolder = AppUtils2.copyFolder(selectedHolder.folder, selectedFolder);
		removeDialog(11);
		showDialog(11);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After more than 5 runs, the top spacer shrinks to 10 px.
		if (settings.getRunCount() > 5) {
			findViewById(R.id.topSpacer).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
		}
		reloadFolders(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, before ads are reloaded into a cleared container.
		LruCache.getInstance().evictOldest(false, true);
		StorageUtils.noOp();
		((LinearLayout)findViewById(R.id.adContainer)).removeAllViews();
		loadAdByType("");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("gallerylock", "onStop()");
		if (backgroundThread != null) {
			backgroundThread.interrupt();
		}
		try {
			pauseAds();
			releaseViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Outside the try, so it runs even if pausing ads or releasing views fails.
		AppUtils2.syncServerInfo(this, null);
	}

	/**
	 * Sets the media type of the folder at selectedIndex. ListAdapter draws its thumbnail from
	 * getMediaType, so notifying the current adapter shows the new icon.
	 */
	public void setFolderOption(int option) {
		try {
			((UploadTask)folders.get(selectedIndex)).setMediaType(option);
			currentAdapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.folderOptionSaved), Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Screen on and off broadcasts are delivered only to receivers registered at runtime, so this
	 * is done from onCreate and undone in onDestroy.
	 */
	public void registerScreenReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
		registerReceiver(screenReceiver, intentFilter);
	}

	/**
	 * Refresh folders.
	 * @param notifyAdapter if true, the current adapter is notified after loading
	 */
	public void reloadFolders(final boolean notifyAdapter) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
			    // Loads counts and the sorted list on this thread. The list is shown first, then
			    // labels and thumbnails are built, and a second notify, when requested, redraws
			    // rows with them.
			    showProgressBar(FolderActivity.this);
				try {
				    // Assigned straight to the field before the list swap, so rows bound from the
				    // new list read the new counts.
				    folderCounts = AppUtils2.getFolderFileCounts(FolderActivity.this);
					final ArrayList loaded = AppUtils2.loadFoldersFiltered(FolderActivity.this, settings.getFolderSortOrder());
					
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// The list is swapped on the UI thread together with its notify,
								// so the views never lay out a list they were not told of.
								folders = loaded;
								if (firstLoad) {
									// setAdapter makes each view lay out its rows; only
									// currentAdapter's view is visible.
									listView.setAdapter(listAdapter);
									gridView.setAdapter(gridAdapter);
									focusGridView.setAdapter(focusAdapter);
								} else if (currentAdapter != null) {
									currentAdapter.notifyDataSetChanged();
								}
								firstLoad = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					// Runs after the first UI pass is posted, so rows can first appear with labels
					// left from an earlier load.
					loadFolderLabels(loaded);
					loadThumbnails(loaded);
					
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (notifyAdapter) {
									if (currentAdapter != null) {
										currentAdapter.notifyDataSetChanged();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					hideProgressBarDelayed(FolderActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * The mode is read per folder, and only the map for the current mode is filled.
	 */
	final void loadFolderLabels(ArrayList folders) {
		for (Iterator i = folders.iterator(); i.hasNext();) {
			UploadTask folder = (UploadTask)i.next();
			String folderName = folder.getName();
			if ("list".equals(settings.getFolderViewMode())) {
				String title = AppUtils2.getCoverName(FolderActivity.this, folderName);
				listLabels.put(folderName, title);
			} else if ("grid".equals(settings.getFolderViewMode())) {
				HashMap thumbnails = AppUtils2.loadCoverNames(FolderActivity.this, folderName);
				gridData.put(folderName, thumbnails);
			} else if ("focus".equals(settings.getFolderViewMode())) {
				String title = AppUtils2.getCoverName(FolderActivity.this, folderName);
				focusLabels.put(folderName, title);
			}
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return folders.size();
		}

		public Object getItem(int position) {
			return folders.get(position);
		}

		/**
		 * The position serves as the id, so ids follow the current sort order.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
		    final ItemHolder holder;
		    
		    if (convertView == null) {
		        convertView = inflater.inflate(R.layout.folderListItem, null);
		        holder = new FolderActivity.ItemHolder();
		        holder.titleView = ((TextView)convertView.findViewById(R.id.folderTitle));
		        holder.thumbnailView = ((ImageView)convertView.findViewById(R.id.folderThumbnail));
		        holder.countView = ((TextView)convertView.findViewById(R.id.folderCount));
		        holder.folder = new UploadTask();
		        convertView.setTag(holder);
		    } else {
		        holder = (ItemHolder)convertView.getTag();
		    }
		    
		    final TextView titleView = holder.titleView;
		    final TextView countView = holder.countView;
		    final ImageView thumbnailView = holder.thumbnailView;
		    final UploadTask folder = (UploadTask)folders.get(position);
		    // Set on the UI thread before the worker starts, so the identity checks below see the
		    // latest binding.
		    holder.folder = folder;
		    
		    Thread thread = new Thread(new Runnable() {
		        public void run() {
		            try {
		                // The base bitmap comes from the folder's media type, and the list label
		                // is then drawn onto it as a corner marker.
		                Bitmap thumbnail = ThumbnailMaker.loadDrawableBitmap(getApplicationContext(), folder.getMediaType());
		                final Bitmap finalThumbnail = ThumbnailMaker.drawCornerMarker(getApplicationContext(), (String)listLabels.get(folder.getName()), folder, thumbnail);
		                
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        // A row rebound to another folder meanwhile is left to that bind.
		                        if (holder.folder != folder) {
		                            return;
		                        }
		                        titleView.setText(folder.getFolder());
		                        // For a folder named 7 with counts {"folderId_7": 12}, the text
		                        // reads "12 pic".
		                        String countStr = TextHelper.defaultIfNull("" + folderCounts.get("folderId_" + folder.getName()), "0") + " pic";
		                        countView.setText(countStr);
		                        thumbnailView.setImageBitmap(finalThumbnail);
		                        thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(AppConfig.thumbWidthLarge, AppConfig.thumbHeightLarge));
		                        
		                        // Only the first row animates, one second after binding, until any
		                        // folder has been clicked.
		                        if (!settings.isFolderClicked() && position == 0) {
		                            uiHandler.postDelayed(new Runnable() {
		                                public void run() {
		                                    thumbnailView.startAnimation(animation);
		                                }
		                            }, 1000L);
		                        }
		                    }
		                });
		            } catch (Exception e) {
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        if (holder.folder != folder) {
		                            return;
		                        }
		                        if (folder != null) {
		                            titleView.setText(folder.getFolder());
		                        }
		                        
		                        String countStr = "???";
		                        if (folderCounts != null) {
		                            countStr = "" + folderCounts.get("folderId_" + folder.getName());
		                        }
		                        
		                        countStr = TextHelper.defaultIfNull(countStr, "0") + " pic";
		                        countView.setText(countStr);
		                        
		                        // Clearing the image keeps a recycled row from showing the
		                        // previous folder's bitmap.
		                        thumbnailView.setImageBitmap(null);
		                    }
		                });
		            }
		        }
		    });
		    thread.start();
		    
		    return convertView;
		}
	}

	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return folders.size();
		}

		public Object getItem(int position) {
			return folders.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.folderGridItem, null);
				holder = new FolderActivity.ItemHolder();
				holder.rowLayout = ((LinearLayout)convertView.findViewById(R.id.folderRow));
				holder.thumbnailContainer = ((LinearLayout)convertView.findViewById(R.id.thumbnailContainer));
				holder.titleView = ((TextView)convertView.findViewById(R.id.folderTitle));
				holder.thumbnailView = ((ImageView)convertView.findViewById(R.id.folderThumbnail));
				holder.folder = new UploadTask();
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder)convertView.getTag();
			}
			final TextView titleView = holder.titleView;
			final ImageView thumbnailView = holder.thumbnailView;
			final LinearLayout rowLayout = holder.rowLayout;
			final LinearLayout thumbnailContainer = holder.thumbnailContainer;

			final UploadTask folder = (UploadTask)folders.get(position);
			holder.folder = folder;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// The grid bitmap is built from the map loadFolderLabels stored under the
						// folder's name.
						final Bitmap finalThumbnail = ThumbnailMaker.loadNewGrid(getApplicationContext(), (HashMap)gridData.get(folder.getName()), folder);
						runOnUiThread(new Runnable() {
							public void run() {
								// A row rebound to another folder meanwhile is left to that bind.
								if (holder.folder != folder) {
									return;
								}
								try {
									// The count goes in brackets after the name, for example
									// "Trip(12)".
									titleView.setText(folder.getFolder() + "(" + TextHelper.defaultIfNull("" + folderCounts.get("folderId_" + folder.getName()), "0") + ")");
									thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(AppConfig.folderCellWidth, AppConfig.folderCellHeight));
									thumbnailView.setImageBitmap(finalThumbnail);
									// The "NORMAL" screen bucket removes the row padding.
									if ("NORMAL".equals(screenBucket)) {
										rowLayout.setPadding(0, 0, 0, 0);
									}
									// The container is as wide as one grid cell, matching the
									// thumbnail width above.
									thumbnailContainer.setLayoutParams(new LinearLayout.LayoutParams(AppConfig.folderCellWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			thread.start();
			return convertView;
		}
	}

	public class FocusAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FocusAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return folders.size();
		}

		public Object getItem(int position) {
			return folders.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.folderFocusItem, null);
				holder = new FolderActivity.ItemHolder();
				holder.titleView = ((TextView)convertView.findViewById(R.id.folderTitle));
				holder.countView = ((TextView)convertView.findViewById(R.id.folderCount));
				holder.thumbnailView = ((ImageView)convertView.findViewById(R.id.folderThumbnail));
				holder.thumbnailContainer = ((LinearLayout)convertView.findViewById(R.id.thumbnailContainer));
				holder.folder = new UploadTask();
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder)convertView.getTag();
			}
			final TextView titleView = holder.titleView;
			final TextView countView = holder.countView;
			final ImageView thumbnailView = holder.thumbnailView;
			
			final LinearLayout thumbnailContainer = holder.thumbnailContainer;

			final UploadTask folder = (UploadTask)folders.get(position);
			holder.folder = folder;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// The focus bitmap uses the cover name from focusLabels for this folder.
						final Bitmap finalThumbnail = ThumbnailMaker.loadFocusBitmap(FolderActivity.this, (String)focusLabels.get(folder.getName()), folder);
						runOnUiThread(new Runnable() {
							public void run() {
								// A row rebound to another folder meanwhile is left to that bind.
								if (holder.folder != folder) {
									return;
								}
								try {
									// These casts require the container and thumbnail to sit in a
									// RelativeLayout. A ClassCastException is caught below and
									// leaves the row partly bound.
									RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams)thumbnailContainer.getLayoutParams();
									thumbnailParams.width = AppConfig.gridWidth;
									thumbnailContainer.setLayoutParams(thumbnailParams);
									titleView.setText(folder.getFolder());
									String countText = TextHelper.defaultIfNull("" + folderCounts.get("folderId_" + folder.getName()), "0");
									countView.setText(countText + " pic");
									RelativeLayout.LayoutParams thumbnailViewParams = (RelativeLayout.LayoutParams)thumbnailView.getLayoutParams();
									thumbnailViewParams.width = AppConfig.gridWidth;
									thumbnailViewParams.height = AppConfig.gridHeight;
									thumbnailView.setLayoutParams(thumbnailViewParams);
									thumbnailView.setImageBitmap(finalThumbnail);
									// As in list mode, the first row animates until a folder is
									// clicked, here after 800 ms.
									if ((!settings.isFolderClicked()) && (position == 0)) {
										uiHandler.postDelayed(new Runnable() {
											public void run() {
												thumbnailView.startAnimation(animation);
											}
										}, 800L);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			thread.start();
			return convertView;
		}
	}
}
