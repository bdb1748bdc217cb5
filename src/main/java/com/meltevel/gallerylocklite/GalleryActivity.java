/*
 * Shows the media records of one hidden folder, named by the folderId and folderName intent
 * extras, in one of three layouts (list, grid, black grid) that share one GalleryAdapter and the
 * activity's items list. Items come from AppUtils2.loadItemsQuery with the folder's saved sort
 * order and filter. reloadItems re-runs that query, clears the position-keyed selection map and
 * refreshes the adapter; onStart, sorting, filtering, unhide, bulk move and bulk delete all end by
 * calling it. A long press opens a single-item menu built in onCreateDialog, while selection mode
 * gathers rows into selectedItems for bulk unhide, share, move, rotate and delete. Slow file work
 * runs on plain threads that report progress to cancelable handlers from initHandlers and post UI
 * updates back through runOnUiThread; camera and picker results arrive in onActivityResult and are
 * hidden into the folder.
 */
package com.meltevel.gallerylocklite;

import app.gallery.model.MediaRecord;
import app.gallery.model.UploadTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import androidx.core.content.FileProvider;

import com.meltevel.gallerylocklite.view.ImageTextButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;


import app.util.ActionCallback;
import app.util.AlbumUtils;
import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppUtils2;
import app.util.ImageLoader;
import app.util.LruCache;
import app.util.ProgressDialogHelper;
import app.util.StorageUtils;
import app.util.TextHelper;
import app.util.ThumbnailMaker;

/**
 * settings, showToastRes, showProgressBar, hideProgressBarDelayed, applyEnterTransition,
 * finishWithAnimation, animation and the ad and interstitial helpers are used unqualified without
 * being declared here, so they come from BaseActivity.
 */
public class GalleryActivity extends BaseActivity {
	
	private ContentResolver contentResolver;

	private final int MODE_LIST = 2;
	private final int MODE_GRID = 3;
	private final int MODE_BLACK_GRID = 4;
	
	/**
	 * Raw list of MediaRecord objects that the adapter indexes directly by position. Selection
	 * keys and selectedPosition are only meaningful for the list they were taken from, because
	 * reloadItems swaps in a new list. It is set to null in onDestroy, which getCount handles.
	 */
	private List items = new ArrayList();	// images list
	private GalleryAdapter adapter;
	private ListView listView;
	private GridView gridView;
	private GridView blackGridView;
	/**
	 * Holder of the row last long-pressed; its mediaItem is copied into selectedItem.
	 */
	private ViewHolder selectedHolder;	// The currently selected grid item holder
	/**
	 * Record that dialogs 21, 5 and 22 act on. It is refilled on every long press by
	 * copyMediaRecord, which gets the previous value as its second argument.
	 */
	public MediaRecord selectedItem;
	
	/**
	 * Both strings are overwritten in onCreate from the intent. getStringExtra yields null for an
	 * absent extra, so the "" defaults do not survive that assignment.
	 */
	private String folderId = "";
	private String folderName = "";
	
	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the view-mode, sort or action button. The
	 * three popups use touchX to set their horizontal position.
	 */
	private int touchX;
	private int touchY;
	
	/**
	 * Path that takePhoto hands to the camera as its output file. onActivityResult reads it back
	 * for request code 3 on a worker thread.
	 */
	private String capturedPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen stays on only while this window is visible, so long hide and unhide runs are
		// not interrupted by the display timing out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		AppUtils2.appendProTitle(this);
		
		contentResolver = getContentResolver();

		// Get parameters passed in
		folderId = getIntent().getStringExtra("folderId");
		folderName = getIntent().getStringExtra("folderName");

		// The badges are static, so they are decoded and scaled to 40x40 pixels once per process
		// and reused by later instances. drawBadge paints them onto thumbnails in selection mode.
		if (checkedBadge == null) {
	        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.badgeChecked);
			checkedBadge = Bitmap.createScaledBitmap(bm, 40 , 40, true);
		}
        if (uncheckedBadge == null) {
	        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.badgeUnchecked);
	        uncheckedBadge = Bitmap.createScaledBitmap(bm, 40 , 40, true);
		}
		
		// Must run before anything can start a worker thread, because those threads read
		// workerHandler, unhideHandler and the other handler fields.
		initHandlers();
		
		// Every findViewById below depends on this layout being set first, which includes
		// refreshTitle and setupControlButtons.
		setContentView(R.layout.galleryActivity);
		refreshTitle();
		setupControlButtons();

		normalLayout = (LinearLayout) findViewById(R.id.normalLayout);
		selectionLayout = (LinearLayout) findViewById(R.id.selectionLayout);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllButton);
		normalBottomLayout = (LinearLayout) findViewById(R.id.normalBottomLayout);

		// List files in folder
		items = AppUtils2.loadItemsQuery(this, folderId, settings.getSortOrder(folderId), settings.getFilterBy(folderId)); 
		
		// The long-press hint needs all of the following: the hidden-items hint not yet shown, a
		// non-empty folder, the add button already clicked, a run count below 4, and no long press
		// made in the gallery yet.
		if (!settings.isHiddenHintShown() && items.size() > 0) {
			if (settings.isAddClicked() && settings.getRunCount() < 4 && !settings.isGalleryLongClicked()) {
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.longPressHint), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		// After more than five runs the spacer is shrunk to a fixed height of 10 pixels.
		// LayoutParams sizes are raw pixels, not dp.
		if (settings.getRunCount() > 5) {
			findViewById(R.id.spacerView).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
		}
		
		// Show toast a filter is applied
		if (!"FILTER_ALL".equals(settings.getFilterBy(folderId))) {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.filterAppliedNotice), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// GridView displays the items
		adapter = new GalleryAdapter(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(itemLongClickListener);		
		blackGridView = (GridView) findViewById(R.id.blackGridView);
		blackGridView.setOnItemClickListener(itemClickListener);
		blackGridView.setOnItemLongClickListener(itemLongClickListener);		

		// The adapter is attached only when the saved mode is one of these three strings. Any
		// other value leaves all three views without an adapter.
		if ("list".equals(settings.getListingMode(folderId))) {
			showListView();
		} else if ("grid".equals(settings.getListingMode(folderId))) {
			showGridView();
		} else if ("black_grid".equals(settings.getListingMode(folderId))) {
			showBlackGridView();
		}

		// Two parallel arrays for the move dialogs 22 and 24. Index i holds the folder label that
		// is shown in labels and the name that is passed to the move calls in vals, so the checked
		// row index maps straight to a destination.
		List<UploadTask> folders = AppUtils2.loadFolders(this);
		String[] labels = new String[folders.size()];
		String[] vals = new String[folders.size()];
		for (int i = 0; i < folders.size(); i++) {
			labels[i] = folders.get(i).getFolder();
			vals[i] = folders.get(i).getName();
		}
		dialogLabels = labels;
		dialogValues = vals;
		
		showRatePromptIfNeeded();
		
		updateFilterIcon();
		
		setupButtons();

		// Called with true here and before launching the camera, and with false in onStart and
		// before hiding media that has been returned.
		AppUtils2.sendServiceAction(this, true);
		
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A picker or camera run that was cancelled or failed returns here, so nothing is hidden
		// and no progress dialog appears.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (resultCode == Activity.RESULT_OK) {
			try {
				// Request 1 carries picked images. moveImageToGalleryLock runs off the UI thread
				// and reports progress through workerHandler.
				if (requestCode == 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								AppUtils2.moveImageToGalleryLock(GalleryActivity.this, data, folderId, false, workerHandler, true);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The filter is reset to FILTER_ALL before reloading so
										// the newly hidden item is not filtered out of view.
										// updateFilterIcon then switches the sort button back to
										// its off icon.
										settings.setFilterBy(folderId, "FILTER_ALL");
										updateFilterIcon();
										
										reloadItems();
										Toast toast = Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.imagesHidden), Toast.LENGTH_SHORT);
										toast.show();
									}
								});
								
							} catch (Exception e) {
								e.printStackTrace();
								// On failure, managed dialog 4 is removed. Any exception from that
								// call is only printed.
								try {
									removeDialog(4);
								} catch (Exception e3) {
									e3.printStackTrace();
								}
							}
						}
					}).start();

				} else if (requestCode == 2) {
					AppUtils2.sendServiceAction(this, false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								AppUtils2.moveVideoToGalleryLock(GalleryActivity.this, data, folderId, false, workerHandler, false);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										settings.setFilterBy(folderId, "FILTER_ALL");
										updateFilterIcon();
										
										reloadItems();
										Toast toast = Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.itemHidden), Toast.LENGTH_SHORT);
										toast.show();
									}
								});
								
							} catch (Exception e) {
								e.printStackTrace();
								try {
									if (workerHandler != null) {
										// On failure the worker handler gets message 2 after 100
										// ms, the same code unhideItems sends to its handler when
										// cancelled.
										workerHandler.sendEmptyMessageDelayed(2, 100);
									}
								} catch (Exception e3) {
									e3.printStackTrace();
								}
							}
						}
					}).start();

					// Save photo taken with the camera
				} else if (requestCode == 3) {
					AppUtils2.sendServiceAction(this, false);
					new Thread(new Runnable() {						
						@Override
						public void run() {
							try {
								// The same call is used for request 4 below, except that there the
								// fourth argument is true.
								AppUtils2.hideFileByPath(GalleryActivity.this, capturedPath, folderId, false, false);
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										settings.setFilterBy(folderId, "FILTER_ALL");
										updateFilterIcon();
										
										reloadItems();
										Toast toast = Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.itemHidden), Toast.LENGTH_SHORT);
										toast.show();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								try {
									if (workerHandler != null) {
										workerHandler.sendEmptyMessageDelayed(2, 100);
									}
								} catch (Exception e3) {
									e3.printStackTrace();
								}
							}
						}
					}).start();
					// Record Video
				} else if (requestCode == 4) {
					new Thread(new Runnable() {						
						public void run() {
							// Resolved outside the try, so an exception thrown here is not caught
							// by the handler below and ends the thread.
							String realPathFromUri = AppUtils2.getRealPathFromUri(GalleryActivity.this, data.getData());
							try {
								AppUtils2.hideFileByPath(GalleryActivity.this, realPathFromUri, folderId, true, false);
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										settings.setFilterBy(folderId, "FILTER_ALL");
										updateFilterIcon();
										
										reloadItems();
										Toast toast = Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.itemHidden), Toast.LENGTH_SHORT);
										toast.show();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								try {
									if (workerHandler != null) {
										workerHandler.sendEmptyMessageDelayed(2, 100);
									}
								} catch (Exception e3) {
									e3.printStackTrace();
								}
							}
						}
					}).start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(GalleryActivity.this, getResources().getString(R.string.importFailed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Launches the camera with an explicit output file, and the result comes back as request code
	 * 3. The file name comes from the current time, giving tempDir + "/IMG_" + timestamp + ".jpg".
	 */
	public void takePhoto() {
		AppUtils2.sendServiceAction(this, true);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		capturedPath = AppConfig.tempDir + "/IMG_" + TextHelper.formatFileTimestamp(System.currentTimeMillis()) + ".jpg";
		Uri fileUri = null;		
		// From Android N onward, passing a file: Uri to another app raises
		// FileUriExposedException. Newer systems therefore get a content Uri from the FileProvider
		// registered under the package name plus ".fileprovider".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// Get URI for legacy access
			fileUri = Uri.fromFile(new File(capturedPath));
		} else {
			// Use FileProvider
			fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(capturedPath));
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Launches the video recorder with request code 4. onActivityResult takes the recorded file's
	 * location from the data Uri in the returned intent.
	 */
	public void recordVideo() {
		AppUtils2.sendServiceAction(this, true);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
		startActivityForResult(intent, 4);
	}
	
	@Override
	public void refreshTitle() {
		((TextView) findViewById(R.id.titleText)).setText(folderName);
	}
	
	/**
	 * Looked up in onCreate. showNormalBar and showSelectionBar need all four to be set.
	 */
	LinearLayout normalLayout;
	LinearLayout selectionLayout;
	ImageButton selectAllButton;
	LinearLayout normalBottomLayout;
	
	/**
	 * Leaves selection mode. It does not clear selectedItems or refresh the adapter; the select
	 * button's handler does both around its call.
	 */
	protected void showNormalBar() {
		normalLayout.setVisibility(View.VISIBLE);
		selectionLayout.setVisibility(View.GONE);
		selectAllButton.setVisibility(View.GONE);
		normalBottomLayout.setVisibility(View.VISIBLE);
		selectionMode = false;
	}
	
	/**
	 * Enters selection mode, which makes itemClickListener toggle rows and onLoadSucceeded paint
	 * badges.
	 */
	protected void showSelectionBar() {
		normalLayout.setVisibility(View.GONE);
		selectionLayout.setVisibility(View.VISIBLE);
		selectAllButton.setVisibility(View.VISIBLE);
		normalBottomLayout.setVisibility(View.GONE);
		selectionMode = true;
	}
	
	/**
	 * Public static flag that reloadItems sets to false each time it runs.
	 */
	public static boolean needsReload;
	private static Bitmap checkedBadge;
	private static Bitmap uncheckedBadge;
	
	/**
	 * Paints the badge into the top-right corner of currentThumb, inset 2 dp from the right and
	 * top edges. For example, with a 200 px thumbnail, a 40 px badge and 2 dp = 4 px: x = 200 -
	 * (40 + 4) = 156 and y = 4. itemClickListener passes a mutable copy made with copy(ARGB_8888,
	 * true).
	 */
	public void drawBadge(Activity activity, Bitmap currentThumb, Bitmap badge) {
		ThumbnailMaker.drawBitmapAt(activity, currentThumb, badge, 
				currentThumb.getWidth() - (badge.getWidth() + AppUtils2.dpToPx(activity, 2)), 
				AppUtils2.dpToPx(activity, 2));
	}
	
	/**
	 * Destination folder name for the move dialogs. The positive buttons overwrite it from the
	 * checked row before use.
	 */
	private String selectedOption = "1";
	private String[] dialogLabels;
	private String[] dialogValues;
	/**
	 * Adapter position of the last long press, and -1 until one happens. Dialogs 5 and 22 remove
	 * this index from items, and unhideItem uses it as the map key.
	 */
	private int selectedPosition = -1;
	/**
	 * Created during field initialisation on the thread that builds the activity. It runs the
	 * delayed popup dismissals and the adapter refresh posted when an unhide is cancelled.
	 */
	private Handler uiHandler = new Handler();
	private int countOffset = 0;

	/**
	 * Progress handler for hiding media that comes back in onActivityResult. Message 2 is sent to
	 * it when hiding fails.
	 */
	private Handler workerHandler;

	private int startIndex = 1;
	/**
	 * Read by itemClickListener to choose between toggling and opening, and by onLoadSucceeded to
	 * decide whether to paint badges.
	 */
	private boolean selectionMode = false;
	/**
	 * Toggled by the select-all button. It is cleared together with the selection when selection
	 * mode is toggled.
	 */
	private boolean allSelected = false;

	/**
	 * Maps position strings to MediaRecord values. Worker threads iterate it in rotateSelected
	 * and, through AppUtils2, in the bulk move, delete and share calls.
	 */
	private HashMap selectedItems = new HashMap();

	private int stepIndex = 1;
	/**
	 * Each popup is built anew every time it is shown. The dismiss helpers act on whichever
	 * instance the field holds when they run.
	 */
	private PopupWindow viewPopup;
	private PopupWindow actionPopup;
	private PopupWindow sortPopup;

	/**
	 * Progress handler that unhideItems drives with messages 0, 1 and 2.
	 */
	private Handler unhideHandler;

	private Handler hideSelectedHandler;

	private Handler rotateHandler;

	private Handler deleteHandler;

	private Handler copyHandler;

	/**
	 * Holds only the thread started by unhideItems. onStop interrupts it; the rotate, move and
	 * delete threads are not kept here.
	 */
	private Thread workerThread = null;
	
	/**
	 * Walks the children of both grids. With recycle true (from onDestroy) it recycles each
	 * thumbnail bitmap; with false (from onStop) it only detaches the drawable callbacks.
	 * getChildAt returns null past the children on screen, so the null checks skip the rest of the
	 * getCount range. Any exception is printed and ends the walk.
	 */
	private void clearGridBitmaps(boolean recycle) {
		try {
			final GridView gridView1 = (GridView) findViewById(R.id.gridView);
			int count1 = gridView1.getCount();
			for (int i=0; i<count1; i++) {
				ImageView imageView = (ImageView) gridView1.getChildAt(i);
				if (imageView != null) {
					if (recycle) {
						((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
					}
					if (imageView.getDrawable() != null) {
						imageView.getDrawable().setCallback(null);						
					}
				}
			}
			
			final GridView gridView2 = (GridView) findViewById(R.id.blackGridView);
			int count2 = gridView2.getCount();
			for (int i=0; i<count2; i++) {
				try {
					// Black-grid cells are RelativeLayouts whose first child is the thumbnail. If
					// the cast fails, the catch below treats the child itself as the ImageView.
					ViewGroup linearLayout = (RelativeLayout) gridView2.getChildAt(i);
					if (linearLayout != null) {
						ImageView imageView = (ImageView) linearLayout.getChildAt(0);
						if (recycle) {
							((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
						}
						if (imageView.getDrawable() != null) {
							imageView.getDrawable().setCallback(null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ImageView imageView = (ImageView) gridView2.getChildAt(i);
					if (imageView != null) {
						if (recycle) {
							((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
						}
						if (imageView.getDrawable() != null) {
							imageView.getDrawable().setCallback(null);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used only by the black grid, which shows no background image.
	 */
	private void clearListBackground() {
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentLayout);
		linearLayout.setBackgroundDrawable(null);
	}


	/**
	 * In selection mode toggles the item's selection, otherwise opens the item
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Trace of the reached steps
			String chrono = "";
			chrono += "step0";
			
			try {
				// The holder is attached as the view's tag in getView.
				ViewHolder holder = (ViewHolder) view.getTag();
				// Set the appropriate toggle button image and show selection
				if (selectionMode) {
					chrono += "step1";

					// This path choice must match the one in getView, so that the badge is drawn
					// on the same thumbnail that the row shows.
					String imagePath = AppConfig.thumbnailDir + "/" + holder.mediaItem.getThumbnailPath();
					if ("black_grid".equals(settings.getListingMode(folderId))) {
						imagePath = AppConfig.gridThumbnailDir + "/" + holder.mediaItem.getThumbnailPath();
						chrono += "step1-1";
					} else {
						chrono += "step1-2";
					}
					chrono += "step1-3";
					
					// The bitmap is copied into a mutable ARGB_8888 bitmap so drawBadge can paint
					// on it. If the file does not decode, copy is called on null and the exception
					// is caught below before the selection changes.
					Bitmap currentThumb = BitmapFactory.decodeFile(imagePath).copy(Bitmap.Config.ARGB_8888, true);
					chrono += "step1-4";
					if (selectedItems != null) {
						chrono += "step1-5";
						// Selection keys are adapter positions as strings, for example "7". Any
						// change to items shifts positions, which is why reloadItems clears this
						// map.
						if (selectedItems.containsKey("" + position)) {
							chrono += "step1-6";
							drawBadge(GalleryActivity.this, currentThumb, uncheckedBadge);
							chrono += "step1-7";
							selectedItems.remove("" + position);
							chrono += "step1-8";
						} else {
							drawBadge(GalleryActivity.this, currentThumb, checkedBadge);
							
							chrono += "step1-9";
							// Stores a fresh copy of the row's record rather than the holder's
							// instance.
							selectedItems.put("" + position, AppUtils2.copyMediaRecord(holder.mediaItem, new MediaRecord()));
							chrono += "step1-10";
						}
					}
					chrono += "step1-11";
					// Shows the badged bitmap at once on this row only, without a pass through the
					// adapter.
					holder.thumbnailView.setImageBitmap(currentThumb);
				} else {
					chrono += "step2";
					
					chrono += "step2-1";
					// Get media position among mediaItems having image type
					int imageIndex = -1;
					if (items != null) {
						chrono += "step2-2";
						int currentIndex = 0;
						for (Iterator iterator = items.iterator(); iterator.hasNext();) {
							chrono += "step2-3";
							MediaRecord record = (MediaRecord) iterator.next();
							if (position < currentIndex) break;
							chrono += "step2-4";
							if (record.getMediaType() == 1) {
								imageIndex++;
							}
							chrono += "step2-5";
							currentIndex++;
						}
						chrono += "step2-6";
					}
					chrono += "step2-7";
					
					MediaRecord mediaVo = holder.mediaItem;
					
					chrono += "step2-8:" + mediaVo.getMimeType() + "," + mediaVo.getFileName();
					
					// A record with a null MIME type does nothing on click.
					if (mediaVo.getMimeType() != null) {
						// If cursor type is image, open slide show
						if (mediaVo.getMimeType().startsWith("image")) {
							chrono += "step2-9";
							
							showProgressBar(GalleryActivity.this);
							chrono += "step2-10";
							
							// The slide show is given the image-only index from above, not the
							// adapter position, together with the folder.
							AppUtils2.startSlideShow(GalleryActivity.this, imageIndex, folderId);
							applyEnterTransition();
							
							chrono += "step2-11";
							hideProgressBarDelayed(GalleryActivity.this);
							chrono += "step2-12";
						} else {
							chrono += "step2-13";
							
							chrono += "mediaVo:" + mediaVo;
							AppUtils2.viewMediaItem(GalleryActivity.this, mediaVo);
							chrono += "step2-14";
						}
						chrono += "step2-15";
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void setGridBackground() {
		Drawable d2 = getResources().getDrawable(R.drawable.gridBackground);
		d2.setAlpha(160);
		
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentLayout);
		linearLayout.setBackgroundDrawable(d2);
	}
	
	private void setListBackground() {
		Drawable d2 = getResources().getDrawable(R.drawable.listBackground);
		
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentLayout);
		linearLayout.setBackgroundDrawable(d2);
	}

	/**
	 * Long-press pops up menu
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Recording the first long press turns off the long-press hint toast in onCreate.
			if (!settings.isGalleryLongClicked()) {
				settings.markGalleryLongClicked();
			}
			
			// The position, holder and a copy of the record are saved before the menu opens,
			// because the menu and its follow-up dialogs read these fields when a row is chosen.
			selectedPosition = position;
			selectedHolder = (ViewHolder) view.getTag();
			selectedItem = AppUtils2.copyMediaRecord(selectedHolder.mediaItem, selectedItem);
			
			showDialog(21);

			// Returning true consumes the long press, so onItemClick is not also delivered for it.
			return true;
		}
		
	};

	private View.OnClickListener viewModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.viewGridRadio) {
				showGridView();
			} else if (view.getId() == R.id.viewListRadio) {
				showListView();
			} else if (view.getId() == R.id.viewBlackGridRadio) {
				showBlackGridView();
			}
			settings.setListingMode(folderId, view.getTag().toString());
			// Waits 300 ms, so the newly checked radio stays on screen briefly before the popup
			// closes.
			dismissViewPopupLater(300);
		}
	};

	private void dismissViewPopupLater(long delay) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				viewPopup.dismiss();
			}
		}, delay);
	}

	private void dismissActionPopup() {
		actionPopup.dismiss();
	}

	/**
	 * Makes the four sort checkboxes act as a single choice by unchecking all but the one clicked.
	 * The clicked box's tag (SORT_ID, SORT_DATE, SORT_FILENAME or SORT_SIZE, the values
	 * showSortPopup checks) becomes the folder's sort order, and the list is queried again.
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() != R.id.sortIdCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.sortIdCheck)).setChecked(false);
			}
			if (view.getId() != R.id.sortDateCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.sortDateCheck)).setChecked(false);
			}
			if (view.getId() != R.id.sortFilenameCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.sortFilenameCheck)).setChecked(false);
			}
			if (view.getId() != R.id.sortSizeCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.sortSizeCheck)).setChecked(false);
			}
			settings.setSortOrder(folderId, view.getTag().toString());
			dismissSortPopupLater(300);
			reloadItems(); // Display photos
		}
	};
	
	/**
	 * Works like the sort listener but for the three filter boxes in the same popup. Each group
	 * unchecks only its own boxes, so one sort and one filter stay checked together.
	 */
	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() != R.id.filterAllCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.filterAllCheck)).setChecked(false);
			}
			if (view.getId() != R.id.filterImageCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.filterImageCheck)).setChecked(false);
			}
			if (view.getId() != R.id.filterVideoCheck) {
				((CheckBox) sortPopup.getContentView().findViewById(R.id.filterVideoCheck)).setChecked(false);
			}
			settings.setFilterBy(folderId, view.getTag().toString());
			dismissSortPopupLater(300);
			updateFilterIcon();
			
			reloadItems(); // Display photos
		}
	};
	
	private void dismissSortPopupLater(long delay) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sortPopup.dismiss();
			}
		}, delay);
	}

	/**
	 * Every caller shown here runs it on the UI thread, with worker threads going through
	 * runOnUiThread. Because the adapter reads items directly, replacing the list and notifying is
	 * the whole refresh. adapter is null after onDestroy and is skipped then.
	 */
	public void reloadItems() {
		if (selectedItems != null) {
			selectedItems.clear();
		}

		// The list is requeried with the folder's current sort and filter settings, replacing the
		// old list instead of editing it.
		items = AppUtils2.loadItemsQuery(this, folderId, settings.getSortOrder(folderId), settings.getFilterBy(folderId));
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		needsReload = false;

	}

	private void setupButtons() {
		// Opens dialog 78, the camera options dialog.
		ImageButton promoButton = (ImageButton) findViewById(R.id.promoButton);
		promoButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				showDialog(78);
			}
		});

		// Show Slide Show
		Button startSlideshowButton = (Button) findViewById(R.id.slideshowButton);
		startSlideshowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils2.startFolderSlideShow(GalleryActivity.this, folderId);
				GalleryActivity.this.applyEnterTransition();
			}
		});
		
		// btnRate
		final Button btnRate = (Button) findViewById(R.id.rateButton);
		// Until the add button has been clicked once, it starts its animation one second after
		// setup on each create. A click needs network connectivity, opens the album chooser and
		// records the click, which stops the animation on later creates.
		if (!settings.isAddClicked()) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					btnRate.startAnimation(animation);
				}
			}, 1000);
		}
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!AppUtils2.ensureConnectivity(GalleryActivity.this)) {
					return;
				}
				AlbumUtils.openAlbumChooser(GalleryActivity.this, folderId);
				settings.markAddClicked();
				applyEnterTransition();
			}
		});

		// View mode
		ImageButton viewModeButton = (ImageButton) findViewById(R.id.viewModeButton);
		viewModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showViewPopup();

			}
		});
		// ACTION_DOWN comes before the click, so the coordinates are saved before showViewPopup
		// reads them. Returning false lets the click still go through.
		viewModeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getRawX();
					touchY = (int) event.getRawY();
				}
				return false;
			}
		});

		// Sort and filter
		ImageButton sortButton = (ImageButton) findViewById(R.id.sortButton);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popup win
				showSortPopup();
			}
		});
		sortButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getRawX();
					touchY = (int) event.getRawY();
				}
				return false;
			}
		});
		
		// Select
		ImageButton selectButton = (ImageButton) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling selection mode always starts from an empty selection with select-all
				// off.
				selectedItems.clear();
				
				allSelected = false;
				
				// Toggle selection mode
				if (!selectionMode) {
					showSelectionBar();
				} else {
					showNormalBar();
				}
				adapter.notifyDataSetChanged(); // refresh display

				// Marking multi-mode as seen stops showRatePromptIfNeeded from opening its dialog
				// again.
				if (!settings.isMultiModeNeverShown(GalleryActivity.this)) {
					settings.setMultiModeNeverShown(true);
				}
			}
		});

		
		// Select ALL
		ImageButton selectAllButton = (ImageButton) findViewById(R.id.selectAllButton);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allSelected) {
					allSelected = false;
				} else {
					allSelected = true;
				}
				// Selecting all maps every index to the record itself (not a copy), using the same
				// position keys the click listener uses. For example, three items give keys "0",
				// "1" and "2".
				if (allSelected) {
					int i = 0;
					for (Iterator iterator = items.iterator(); iterator.hasNext();) {
						MediaRecord mediaVo2 = (MediaRecord) iterator.next();
						selectedItems.put("" + i, mediaVo2) ;
						i++;
					}
				} else {
					selectedItems.clear();
				}
				adapter.notifyDataSetChanged(); // refresh display
			}
		});

		// Display Unhide Dialog
		ImageTextButton unhideButton = (ImageTextButton) findViewById(R.id.unhideButton);
		unhideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show message if nothing is selected
				if (selectedItems.size() == 0) {
					showToastRes(R.string.noItemSelected);
					return;
				}

				showDialog(70);
			}
		});

		// Share selected items
		ImageTextButton shareButton = (ImageTextButton) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show message if nothing is selected
				if (selectedItems.size() == 0) {
					showToastRes(R.string.noItemSelected);
					return;
				}
				// With one entry, its only key is read through the key iterator and shareFile is
				// used. Larger selections go to shareFiles with copyHandler for progress.
				if (selectedItems.size() == 1) {
					AppUtils2.shareFile(GalleryActivity.this, (MediaRecord) selectedItems.get("" + selectedItems.keySet().iterator().next()));
				} else {
					AppUtils2.shareFiles(GalleryActivity.this, selectedItems, copyHandler);
				}
			}
		});
		

		// Display Action Popup
		ImageTextButton actionButton = (ImageTextButton) findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show message if nothing is selected
				if (selectedItems.size() == 0) {
					showToastRes(R.string.noItemSelected);
					return;
				}

				showActionPopup();
			}
		});
		actionButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getRawX();
					touchY = (int) event.getRawY();
				}
				return false;
			}
		});
		
	}

	/**
	 * A null filter also counts as not FILTER_ALL and shows the on icon.
	 */
	private void updateFilterIcon() {
		if (!"FILTER_ALL".equals(settings.getFilterBy(folderId))) {
			((ImageButton) findViewById(R.id.sortButton)).setImageResource(R.drawable.filterOnIcon);
		} else {
			((ImageButton) findViewById(R.id.sortButton)).setImageResource(R.drawable.filterOffIcon);
		}
	}

	// Create Dialogs
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and cached by the activity until removeDialog.
		// Their listeners therefore read selectedItem, selectedPosition and selectedItems when
		// clicked, not when built. The folder labels in dialogs 22 and 24 are fixed when those
		// dialogs are first built.
		if (id == 21) {
			return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			.setTitle(R.string.itemOptions).setItems(R.array.itemMenuOptions,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							MediaRecord mediaRecord = selectedItem;
							// Cases follow the order of R.array.itemMenuOptions; reordering that
							// array changes what each row does.
							switch (item) { 
							
							case 0:
								unhideItem(mediaRecord);
								break;

							case 1:
								// Built anew each time: the rename dialog holds the item it was built for.
								removeDialog(14);
								showDialog(14);
								break;

							case 2:
								showDialog(5);
								break;

							case 3:
								showDialog(22);
								break;
								
							case 4:
								AppUtils2.shareFile(GalleryActivity.this, mediaRecord);
								break;

							case 5:
								AppUtils2.viewMediaItem(GalleryActivity.this, mediaRecord);
								break;

							default:
								break;
							}
						}
					}).create();
		} else if (id == 5) {
			return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.deleteConfirm).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MediaRecord mediaRecord = selectedItem;
							// The record and its files are deleted by record id and thumbnail
							// path. The row is then dropped from the in-memory list without a new
							// query.
							AppUtils2.deleteRecordsAndFiles(getApplicationContext(), mediaRecord.getRecordId(), mediaRecord.getThumbnailPath());
							
							// List.remove(int) removes by index, not by object. selectedPosition
							// comes from the long press, so items must not have been reloaded in
							// between.
							items.remove(selectedPosition);
							adapter.notifyDataSetChanged();
							
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(
							android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissDialog(5);
								}
							}).create();
		} else if (id == 14) {
			// Ids 14 and 6 both build the rename dialog.
			return AppDialogs.createRenameFileDialog(this);
		} else if (id == 3) {
			return AppDialogs.createSyncErrorDialog(this);
		} else if (id == 6) {
			return AppDialogs.createRenameFileDialog(this);
		} else if (id == 22) {
			return new AlertDialog.Builder(GalleryActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.chooseFolder)
			.setSingleChoiceItems(dialogLabels, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedOption = dialogValues[which];
							
						}
					}).setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Move takes the row shown as checked, also when no row was tapped.
							selectedOption = dialogValues[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
							// The record id is passed as a string with the destination folder
							// name. The row is then dropped locally, as in delete.
							AppUtils2.moveItemToFolder(getApplicationContext(), 
									selectedItem.getRecordId() + "", selectedOption);
								
							items.remove(selectedPosition);
							adapter.notifyDataSetChanged();
							
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.movedToFolder), Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(
							android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissDialog(22);
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// Back while this dialog is open finishes the whole activity.
									// Returning false lets the dialog handle the key as well.
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										finish();
									}
									return false;
								}
							}).create();
		} else if (id == 24) {
			return new AlertDialog.Builder(GalleryActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.chooseFolder)
			.setSingleChoiceItems(dialogLabels, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedOption = dialogValues[which];
							
						}
					}).setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedOption = dialogValues[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
							// The bulk move runs off the UI thread with hideSelectedHandler for
							// progress. Afterwards the list is requeried, which also clears the
							// selection, and the action popup is closed.
							new Thread(new Runnable() {
								@Override
								public void run() {
									AppUtils2.moveSelectedItems(getApplicationContext(), 
											selectedItems, selectedOption, hideSelectedHandler);

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											reloadItems();
											dismissActionPopup();
											
											Toast.makeText(getApplicationContext(), 
													getResources().getString(R.string.movedToFolder), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}).start();
						}
					}).setNegativeButton(
							android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissDialog(24);
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										finish();
									}
									return false;
								}
							}).create();
		} else if (id == 70) {
			return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.unhideConfirm)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Display progress bar (Runnable)
							unhideItems(selectedItems);
						}
					}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dismissDialog(70);
								}
							}).create();
		} else if (id == 71) {
			return new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.deleteConfirm).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Bulk delete follows the same pattern as the bulk move in dialog 24,
							// using deleteHandler for progress.
							new Thread(new Runnable() {
								@Override
								public void run() {
									AppUtils2.deleteSelectedItems(getApplicationContext(), selectedItems, deleteHandler);
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											reloadItems();
											dismissActionPopup();
											
											Toast.makeText(getApplicationContext(), 
													getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}).start();
						}
					}).setNegativeButton(
							android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissDialog(71);
								}
							}).create();
		} else if (id == 78) {
			return AppDialogs.createCameraOptionsDialog(GalleryActivity.this);
		}
		
		// Any other id goes to the framework's default, which builds no dialog.
		return super.onCreateDialog(id);
	}

	/**
	 * Wraps one record in the same position-keyed map that selection builds, so a single unhide
	 * goes through unhideItems.
	 */
	public void unhideItem(MediaRecord mediaRecord) {
		HashMap mediaItems = new HashMap();
		// The map key is the long-pressed position, matching the keys that selection mode uses.
		mediaItems.put("" + selectedPosition, mediaRecord);
		unhideItems(mediaItems);
	}

	/**
	 * Unhides the given items on a worker thread
	 * 
	 * @param mediaItems
	 */
	public void unhideItems(final HashMap mediaItems) {
		// Counted now: reloadItems clears selectedItems, which may be this map.
		final int total = mediaItems.size();
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler first gets the item count and then the running ordinal 1, 2, 3 and
				// so on, one per item, each delayed by 100 ms.
				Message message = new Message();
				message.what = 0;
				message.obj = mediaItems.size();
				unhideHandler.sendMessage(message);
				
				int count = 1;
				String key = null;
				
				Iterator iterator = mediaItems.keySet().iterator();
				
				while (iterator.hasNext()) {
					Thread.currentThread();
					// interrupted() also clears the flag. It is tested once per item, so a move
					// that has already started finishes before a cancel from onStop takes effect.
					if (!Thread.interrupted()) {
						key = (String) iterator.next();
						final MediaRecord mediaRecord = (MediaRecord) mediaItems.get(key);
						
						// Sample records are not moved but still count, so the progress reaches
						// the total.
						if ("sample".equals(mediaRecord.getResolution())) {
							// Sample items are only counted
							if (unhideHandler == null) {
								continue;
							}
							message = new Message();
							message.what = 1;
							message.obj = count++;
							
							unhideHandler.sendMessageDelayed(message, 100);
							continue;
						}
						try {
							// A failed move is only printed. The item is still counted and the
							// loop goes on to the next one.
							AppUtils2.moveMediaToOriginal(GalleryActivity.this, mediaRecord, unhideHandler, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (unhideHandler == null) {
							continue;
						}
						message = new Message();
						message.what = 1;
						message.obj = count++;
						
						unhideHandler.sendMessageDelayed(message, 100);
					} else {
						// Refresh grid
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
						
						if (unhideHandler != null) {
							unhideHandler.sendEmptyMessageDelayed(2, 100);
						}
						
						break; // canceled
					}
				}
				
				// Runs after the loop whether it finished or was cancelled. It requeries the
				// folder, optionally triggers a media scan, and toasts only when more than one
				// item was requested.
				GalleryActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadItems();
						
						if (settings.isAutoMediaScanEnabled()) {
							AppUtils2.scanMediaFiles(getApplication());
						}
						if (total > 1) {
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.unhideCompleted), Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
		});
		workerThread.start(); // Start!
	}
	
	private void initHandlers() {
		// Each handler is a cancelable progress handler with its own key, title and message. Only
		// the unhide handler is built with the final flag set to true.
		workerHandler = new ProgressDialogHelper().newCancelableHandler(this, "hide", R.string.hiding, R.string.pleaseWait, false);

		unhideHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_unhide", R.string.unhiding, R.string.pleaseWait, true);

		hideSelectedHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_hide", R.string.hidingSelected, R.string.pleaseWait, false);

		rotateHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_rotate", R.string.rotating, R.string.pleaseWait, false);
		
		deleteHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_delete", R.string.deleting, R.string.pleaseWait, false);

		copyHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_copy", R.string.copying, R.string.pleaseWait, false);

	}
	
	private void showViewPopup() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.viewModePopup, null);

		// The popup is 240x190 dp and focusable, and a touch outside it closes it.
		viewPopup = new PopupWindow(popupView, 
				AppUtils2.dpToPx(this, 240), AppUtils2.dpToPx(this, 190), true);      

		// Setting a few more options...
		viewPopup.setTouchable(true);
		viewPopup.setFocusable(true);
		viewPopup.setOutsideTouchable(true);
		viewPopup.setBackgroundDrawable(new BitmapDrawable());
		((WindowManager) getSystemService ( Context.WINDOW_SERVICE )).getDefaultDisplay ();
		
		// The popup's left edge is shifted 120 dp left of the touch. For example, a touch at x =
		// 600 px at density 2 gives 600 - 240 = 360. The sort button's height is used as y,
		// placing the popup just below the top bar. The action button only supplies the window
		// token.
		int x = touchX - AppUtils2.dpToPx(this, 120);
		
		int y = findViewById(R.id.sortButton).getHeight();
		viewPopup.showAtLocation((View) findViewById(R.id.actionButton), Gravity.TOP | Gravity.LEFT, x, y);
		
		// The radio matching the saved mode is checked before the listeners are attached, so this
		// does not trigger viewModeClickListener.
		String chosen = settings.getListingMode(folderId);
		if ("grid".equals(chosen)) {
			((RadioButton) popupView.findViewById(R.id.viewGridRadio)).setChecked(true);
		} else if ("list".equals(chosen)) {
			((RadioButton) popupView.findViewById(R.id.viewListRadio)).setChecked(true);
		} else if ("black_grid".equals(chosen)) {
			((RadioButton) popupView.findViewById(R.id.viewBlackGridRadio)).setChecked(true);
		}
		
		((RadioButton) popupView.findViewById(R.id.viewGridRadio)).setOnClickListener(viewModeClickListener);
		((RadioButton) popupView.findViewById(R.id.viewListRadio)).setOnClickListener(viewModeClickListener);
		((RadioButton) popupView.findViewById(R.id.viewBlackGridRadio)).setOnClickListener(viewModeClickListener);
	}

	/**
	 * The two grids are hidden and emptied of child views, then the shared adapter is attached to
	 * the list. setAdapter makes the list build its rows again through getView.
	 */
	private void showListView() {
		gridView.setVisibility(View.GONE);
		gridView.removeAllViewsInLayout();
		blackGridView.setVisibility(View.GONE);
		blackGridView.removeAllViewsInLayout();
		setListBackground();
		
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
	}

	private void showGridView() {
		// Hide list view
		listView.setVisibility(View.GONE);
		listView.removeAllViewsInLayout();
		blackGridView.setVisibility(View.GONE);
		blackGridView.removeAllViewsInLayout();
		setGridBackground();

		// Show grid view
		gridView.setVisibility(View.VISIBLE);
		// The column width equals the thumbnail width that getView gives grid cells.
		gridView.setColumnWidth(AppConfig.listWidth);
		
		gridView.setAdapter(adapter);
	}

	private void showBlackGridView() {
		// Hide list view
		listView.setVisibility(View.GONE);
		listView.removeAllViewsInLayout();
		gridView.setVisibility(View.GONE);
		gridView.removeAllViewsInLayout();
		// Hidden and then shown again further down; only the later visibility applies.
		blackGridView.setVisibility(View.GONE);
		clearListBackground();

		// Show grid view
		blackGridView.setVisibility(View.VISIBLE);
		// The column width matches the albumWidth that getView gives black-grid cells.
		blackGridView.setColumnWidth(AppConfig.albumWidth);
		blackGridView.setAdapter(adapter);
		
	}
	
	/**
	 * Which fields are set depends on the listing mode when the row was inflated. Grid sets only
	 * thumbnailView. List sets all the text views, with labelView equal to nameView. Black grid
	 * sets thumbnailView and uses the name label as both nameView and labelView.
	 */
	public class ViewHolder {
		ImageView thumbnailView;
		TextView nameView;
		TextView dateView;
		TextView sizeView;
		
		// The current path used to load image
		String imagePath;
		
		/**
		 * Reassigned on every getView, so the click listeners see the record now at this row's
		 * position.
		 */
		MediaRecord mediaItem;
		
		TextView labelView;
	}
	
	/**
	 * Reads items from the activity directly, so assigning a new list and calling
	 * notifyDataSetChanged is enough to refresh it.
	 */
	public class GalleryAdapter extends BaseAdapter implements ImageLoader.LoadListener {
		private Context context;
		private Handler handler;
		/**
		 * The loader is started in the constructor and calls back through LoadListener. Results
		 * are posted to handler before any view is touched.
		 */
		private ImageLoader loader = null;

		public GalleryAdapter(Context context) {
			this.context = context;
			loader = new ImageLoader(this);
			// Start loading thread
			loader.start();
			// Main thread handler for updating the UI
			handler = new Handler();
		}

		@Override
		public int getCount() {
			// items is null after onDestroy; the adapter then reports no rows.
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		@Override
		public MediaRecord getItem(final int position) {
			// There is no null check here; getCount returning 0 after onDestroy keeps the views
			// from asking.
			return (MediaRecord) items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reuse views
			if (convertView == null) {
				// The layout is chosen by the listing mode at inflation time. Reused views keep
				// the holder from their tag, which assumes they were inflated under the current
				// mode.
				if ("grid".equals(settings.getListingMode(folderId))) {
					// Inflate the layout
					convertView = getLayoutInflater().inflate(R.layout.gridItem, null);

					ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnailImage);
					// The image is the root cell of the grid, so it gets AbsListView parameters of
					// listWidth by listHeight.
					imageView.setLayoutParams(new AbsListView.LayoutParams(AppConfig.listWidth, AppConfig.listHeight));
				    
					viewHolder = new ViewHolder();
					viewHolder.thumbnailView = imageView;
				} else if ("list".equals(settings.getListingMode(folderId))) {
					// Inflate the list layout
					convertView = getLayoutInflater().inflate(R.layout.listItem, null);

					ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnailImage);
					
					TextView nameView = (TextView) convertView.findViewById(R.id.nameText);
					TextView dateView = (TextView) convertView.findViewById(R.id.dateText);

					// Holds the size details
					TextView sizeView = (TextView) convertView.findViewById(R.id.sizeText);
					
					imageView.setLayoutParams(new LinearLayout.LayoutParams(AppConfig.listWidth, AppConfig.listHeight));
					
					viewHolder = new ViewHolder();
					viewHolder.thumbnailView = imageView;
					viewHolder.nameView = nameView;
					viewHolder.dateView = dateView;
					viewHolder.sizeView = sizeView;
					viewHolder.labelView = nameView;
				} else if ("black_grid".equals(settings.getListingMode(folderId))) {
					// Inflate the layout
					convertView = getLayoutInflater().inflate(R.layout.blackGridItem, null);
					
					RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.thumbnailContainer);
					
					ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnailImage);

					TextView labelView = (TextView) convertView.findViewById(R.id.nameText);
					
					// The container is the black-grid cell, sized albumWidth by albumHeight.
					relativeLayout.setLayoutParams(new AbsListView.LayoutParams(AppConfig.albumWidth, AppConfig.albumHeight));
					
					viewHolder = new ViewHolder();
					viewHolder.thumbnailView = imageView;
					viewHolder.nameView = labelView;
					viewHolder.labelView = labelView;
				} else {
					viewHolder = null;
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Get the item at that position
			final MediaRecord mediaRecord = getItem(position);
			
			// Videos get a label in the black grid
			if ("black_grid".equals(settings.getListingMode(folderId))) {
				// Recycled views can carry a label from an earlier video row, so non-video rows
				// hide it explicitly. The text is the base name of the thumbnail path.
				if (mediaRecord.getMediaType() == 2) {
					viewHolder.labelView.setText(TextHelper.getBaseName(mediaRecord.getThumbnailPath()));
					viewHolder.labelView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.labelView.setVisibility(View.GONE);
				}
			}
			
			// Get path containing thumbnail in PROTECTED storage
			String imagePath = AppConfig.thumbnailDir + "/" + mediaRecord.getThumbnailPath();
			if ("black_grid".equals(settings.getListingMode(folderId))) {
				imagePath = AppConfig.gridThumbnailDir + "/" + mediaRecord.getThumbnailPath();
			}
			
			// The load request carries the holder, position and record, which come back as target,
			// position and data in the callbacks.
			if (viewHolder.imagePath == null || !viewHolder.imagePath.equals(imagePath)) {
				loader.loadImage(getApplicationContext(), imagePath, viewHolder, position, mediaRecord);
			}

			viewHolder.mediaItem = mediaRecord;

			return convertView;
		}

		@Override
		public void onLoadSucceeded(final Object target, 
				final int position, final Object data, final Bitmap bitmap) {
			handler.post(new Runnable() {
				public void run() {
					final MediaRecord mediaRecord = (MediaRecord) data;
					
					// Select mode view
					if (selectionMode) {
						// The badge follows the row's current selection state, using the same
						// position key as itemClickListener. Outside selection mode no badge is
						// drawn.
						if (selectedItems.containsKey("" + position)) {
							drawBadge(GalleryActivity.this, bitmap, checkedBadge);
						} else {
							drawBadge(GalleryActivity.this, bitmap, uncheckedBadge);
						}
					}

					ViewHolder viewHolder = (ViewHolder) target;
					viewHolder.thumbnailView.setImageBitmap(bitmap);
					
					// The text fields are filled only in list mode, the only layout with date and
					// size views.
					if ("list".equals(settings.getListingMode(folderId))) {
						try {
							// Name without the extension
							viewHolder.nameView.setText(mediaRecord.getThumbnailPath().substring(0, mediaRecord.getThumbnailPath().length() - 4));

							if (AppUtils2.isKoreaRegion(GalleryActivity.this)) {
								// In the region branch an empty or null folder name skips the
								// date. The other branch parses it unconditionally, and a parse
								// failure lands in the catch and leaves the earlier text.
								if (mediaRecord.getFolderName() != null && !"".equals(mediaRecord.getFolderName())) {
									viewHolder.dateView.setText(TextHelper.formatKoreanDate(getApplicationContext(), Long.valueOf(mediaRecord.getFolderName()).longValue()));
								}
							} else {
								viewHolder.dateView.setText(TextHelper.formatDateTime(Long.valueOf(mediaRecord.getFolderName()).longValue()));
							}
							viewHolder.sizeView.setText(TextHelper.formatFileSize(mediaRecord.getLastModified(), true));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}
			});
		}

		@Override
		public void onLoadFailed(final Object target, 
				final int position, final Object data, final Bitmap bitmap) {
			handler.post(new Runnable() {
				public void run() {
					// A failed load with no fallback bitmap leaves the row's previous image in
					// place.
					if (bitmap != null) {
						ViewHolder viewHolder = (ViewHolder) target;
						if (viewHolder != null && viewHolder.thumbnailView != null) {
							viewHolder.thumbnailView.setImageBitmap(bitmap);
						}
					}
				}
			});
		}
	}

	private void showActionPopup() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.actionPopup, null);

		// The popup is 170x170 dp. Its horizontal placement follows touchX, as in showViewPopup.
		actionPopup = new PopupWindow(popupView, 
				AppUtils2.dpToPx(this, 170), AppUtils2.dpToPx(this, 170), true);      

		// Setting a few more options...
		actionPopup.setTouchable(true);
		actionPopup.setFocusable(true);
		actionPopup.setOutsideTouchable(true);
		actionPopup.setBackgroundDrawable(new BitmapDrawable());
		Display display = ((WindowManager) getSystemService ( Context.WINDOW_SERVICE )).getDefaultDisplay ();
		
		int x = touchX - AppUtils2.dpToPx(this, 120);
		// The popup sits above the bottom bar: display height minus popup height minus action
		// button height. For example, 1920 - 340 - 100 = 1480 px at density 2. getHeight returns
		// the size given to the constructor.
		int y = display.getHeight() - actionPopup.getHeight() - findViewById(R.id.actionButton).getHeight();
		actionPopup.showAtLocation((View) findViewById(R.id.actionButton), Gravity.TOP | Gravity.LEFT, x, y);
		
		((ImageTextButton) popupView.findViewById(R.id.moveButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(24);
			}
		});
		((ImageTextButton) popupView.findViewById(R.id.rotateLeftButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 0 rotates left and 1 rotates right; see rotateSelected.
				rotateSelected(0);
			}
		});
		((ImageTextButton) popupView.findViewById(R.id.rotateRightButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateSelected(1);
			}
		});
		((ImageTextButton) popupView.findViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(71);
			}
		});
	}
	
	private void showSortPopup() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View popupView = layoutInflater.inflate(R.layout.sortPopup, null);

		// The popup is 180x410 dp and holds both the sort and filter checkboxes. It is placed the
		// same way as the view popup.
		sortPopup = new PopupWindow(popupView, 
				AppUtils2.dpToPx(this, 180), AppUtils2.dpToPx(this, 410), true);      

		// Setting a few more options...
		sortPopup.setTouchable(true);
		sortPopup.setFocusable(true);
		sortPopup.setOutsideTouchable(true);
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		((WindowManager) getSystemService ( Context.WINDOW_SERVICE )).getDefaultDisplay ();
		
		int x = touchX - AppUtils2.dpToPx(this, 120);
		
		int y = findViewById(R.id.sortButton).getHeight();
		sortPopup.showAtLocation((View) findViewById(R.id.actionButton), Gravity.TOP | Gravity.LEFT, x, y);
		
		// The current sort and filter boxes are pre-checked before the listeners are attached.
		String chosen = settings.getSortOrder(folderId);
		if ("SORT_ID".equals(chosen)) {
			((CheckBox) popupView.findViewById(R.id.sortIdCheck)).setChecked(true);
		} else if ("SORT_DATE".equals(chosen)) {
			((CheckBox) popupView.findViewById(R.id.sortDateCheck)).setChecked(true);
		} else if ("SORT_FILENAME".equals(chosen)) {
			((CheckBox) popupView.findViewById(R.id.sortFilenameCheck)).setChecked(true);
		} else if ("SORT_SIZE".equals(chosen)) {
			((CheckBox) popupView.findViewById(R.id.sortSizeCheck)).setChecked(true);
		}
		
		String chosenFilter = settings.getFilterBy(folderId);
		if ("FILTER_ALL".equals(chosenFilter)) {
			((CheckBox) popupView.findViewById(R.id.filterAllCheck)).setChecked(true);
		} else if ("FILTER_IMAGE_ONLY".equals(chosenFilter)) {
			((CheckBox) popupView.findViewById(R.id.filterImageCheck)).setChecked(true);
		} else if ("FILTER_VIDEO_ONLY".equals(chosenFilter)) {
			((CheckBox) popupView.findViewById(R.id.filterVideoCheck)).setChecked(true);
		}
		
		((CheckBox) popupView.findViewById(R.id.sortIdCheck)).setOnClickListener(sortClickListener);
		((CheckBox) popupView.findViewById(R.id.sortDateCheck)).setOnClickListener(sortClickListener);
		((CheckBox) popupView.findViewById(R.id.sortFilenameCheck)).setOnClickListener(sortClickListener);
		((CheckBox) popupView.findViewById(R.id.sortSizeCheck)).setOnClickListener(sortClickListener);
		
		((CheckBox) popupView.findViewById(R.id.filterAllCheck)).setOnClickListener(filterClickListener);
		((CheckBox) popupView.findViewById(R.id.filterImageCheck)).setOnClickListener(filterClickListener);
		((CheckBox) popupView.findViewById(R.id.filterVideoCheck)).setOnClickListener(filterClickListener);
	}
	
	/**
	 * mode 0 rotates left and 1 rotates right. Progress uses the same what=0 total and what=1
	 * count messages as unhideItems.
	 */
	private void rotateSelected(final int mode) {
		// Not stored in workerThread, so onStop does not interrupt it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				message.obj = selectedItems.size();
				rotateHandler.sendMessage(message);
				
				int count = 1;
				for (Iterator iterator = selectedItems.keySet().iterator(); iterator.hasNext();) {
					String key = (String) iterator.next();
					MediaRecord mediaRecord = (MediaRecord) selectedItems.get(key);
					
					// Samples and videos are still counted, so the progress reaches the total.
					if ("sample".equals(mediaRecord.getResolution())
							|| mediaRecord.getMediaType() == 2) {
						// Samples and videos are only counted
						if (rotateHandler == null) {
							continue;
						}
						message = new Message();
						message.what = 1;
						message.obj = count++;
						
						rotateHandler.sendMessageDelayed(message, 100);
						continue;
					}
					rotateItem(mediaRecord, mode);

					// Remove generated thumbnail files
					AppUtils2.dropCachedImages(mediaRecord.getThumbnailPath());
					
					if (rotateHandler == null) {
						continue;
					}
					message = new Message();
					message.what = 1;
					message.obj = count++;
					
					rotateHandler.sendMessageDelayed(message, 100);
					
				}
				
				// Only the adapter is notified. Since getView reloads a row only when its path
				// changes, the rows keep their holders and paths.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	// Rotate the image and save it back
	private void rotateItem(MediaRecord mediaRecord, int mode) {
		String path = AppConfig.hiddenFilesDir + "/" + mediaRecord.getThumbnailPath();
		File file = new File(path);

		// The EXIF rotation is read and replaced with the previous step (mode 0) or the next step
		// (any other mode). The thumbnail is then rebuilt from the file in hiddenFilesDir.
		int orientation = ThumbnailMaker.getExifRotationDegrees(path);
		
		ThumbnailMaker.setExifOrientation(path, (mode == 0) ? ThumbnailMaker.previousRotation(orientation) : ThumbnailMaker.nextRotation(orientation));

		String filePath = mediaRecord.getThumbnailPath();
		// The extension is swapped for ".glk": "photo.jpg" becomes "photo.glk". A name without a
		// dot makes lastIndexOf return -1, and substring then throws.
		String filePathOut = filePath.substring(0, filePath.lastIndexOf(".")) + ".glk";
		try {
			ThumbnailMaker.saveImageThumbnail(this, path, filePathOut);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** The lite edition's notice for a feature of the full edition (3 = the camera). */
	public void showUpgradeNotice(int feature) {
		AppUtils2.showUpgradeDialog(this);
	}

	private void showRatePromptIfNeeded() {
		// Shown on every onCreate once more than 2 launches are counted, until the user picks
		// "don't show again" or has used selection mode.
		if (settings.getRunCount() > 2 && !settings.isMultiModeNeverShown(this)) {
			Dialog multiModeDialog = AppDialogs.createMultiModeDialog(GalleryActivity.this);
			
			multiModeDialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves selection mode, and only a back press outside selection mode finishes
		// the activity. Every key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (selectionMode) {
				showNormalBar();
			} else {
				finishWithAnimation();
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The bitmaps are recycled only here, in the final teardown. onStop only detaches them,
		// because the views may be shown again.
		clearGridBitmaps(true);
		
		// The list is set to null so getCount reports no rows to anything still bound to the
		// adapter.
		items = null;
		contentResolver = null;
		adapter = null;
		selectedHolder = null;
		selectedItem = null;
		gridView = null;
		listView = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		StorageUtils.noOp();
		
		// The folder is requeried on every start. Returning from the camera, a picker or another
		// activity therefore shows the current contents.
		reloadItems();
		// The scroll bar on the black grid is enabled only for 50 or more items.
		blackGridView.setVerticalScrollBarEnabled(items.size() >= 50);
		
		// The tip dialog appears for folders with more than one item until it is confirmed, and
		// the confirm callback records it as shown.
		if (!settings.isTipShown() && items != null && items.size() > 1) {
			AppDialogs.showConfirmDialog(this, R.string.tipTitle, R.string.tipMessage, new ActionCallback() {
				@Override
				public void onAction() {
					settings.setTipShown();
				}
			});
		}
		
		AppUtils2.sendServiceAction(this, false);
		
		
		((LinearLayout) findViewById(R.id.adContainer)).removeAllViews();
		loadAdByType("");
		
		// An interstitial is loaded on every start except the one right after one was shown; that
		// start only resets the flag.
		if (!interstitialShown) {
			loadInterstitialAd("");
		} else {
			resetInterstitialShown();			
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Cancels an unhide in progress; unhideItems stops before its next item.
		if (workerThread != null) {
			// Interrupting the unhide thread stops it before its next item. The thread still runs
			// its final reload on the UI thread.
			workerThread.interrupt();
		}
		
		// Clearing the shared image cache and detaching the drawables, without recycling them,
		// releases memory while the activity is hidden.
		LruCache.getInstance().clear();
		
		clearGridBitmaps(false);
		System.gc();
		
		
		StorageUtils.noOp();
		
		// The ad and view release calls are wrapped so that an exception there is printed instead
		// of escaping onStop.
		try {
			destroyInterstitialAds();
			releaseViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
