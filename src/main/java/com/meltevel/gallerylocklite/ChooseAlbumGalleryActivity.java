/*
 * Shows the media of one device album in a grid so the user can select items and hide them, with a
 * popup for switching albums. reloadAlbums fills albums and items through AlbumUtils. AlbumAdapter
 * draws items, and an ImageLoader fills each cell from a .glk file named after the item's base
 * name under AppConfig.albumThumbnailDir. Missing thumbnails are made on background threads:
 * loadAlbumsInBackground covers the whole list, MissingThumbnailCleaner covers paths queued while
 * scrolling, and loadThumbnail covers each popup row. A bound album service reports progress, and
 * at 100 the album list is reloaded.
 */
package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.gallery.model.AlbumFolder;
import app.gallery.model.FileEntry;
import app.util.AlbumUtils;
import app.util.AppConfig;
import app.util.AppUtils2;
import app.util.ImageLoader;
import app.util.ProgressDialogHelper;
import app.util.TextHelper;

import com.meltevel.gallerylocklite.service.RemoteAlbumService;
import com.meltevel.gallerylocklite.service.RemoteAlbumServiceCallback;

import contract.DeleteRequestContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public class ChooseAlbumGalleryActivity extends BaseActivity {
	private GridView gridView;
	/**
	 * Static, so it is shared by every instance of this activity. onScroll skips items it
	 * contains, and MissingThumbnailCleaner removes each path it makes a thumbnail for.
	 */
	private static ArrayList hiddenItems = new ArrayList();
	ArrayList items = new ArrayList();
	private Handler uiHandler = new Handler();
	private AlbumAdapter adapter;
	private String albumName = "";
	private String folderId = "";
	/**
	 * Static; holds the result of AlbumUtils.hideEntries, and onItemsHidden puts its size into the
	 * toast.
	 */
	public static List selectedItems = new ArrayList();
	private RemoteAlbumService albumService = null;
	private ArrayList albums = new ArrayList();
	private Thread loadThread = null;
	private Handler progressHandler;
	private Handler hideHandler;
	private Thread hideThread = null;
	private boolean scrolling = false;
	/**
	 * Paths queued by onScroll whose .glk file is absent. The whole list is handed to one
	 * MissingThumbnailCleaner and the field is then replaced, so the worker iterates a list that
	 * onScroll no longer appends to.
	 */
	private ArrayList pendingThumbnails = new ArrayList();
	/**
	 * Exclusive end of the grid range onScroll has already checked. It is reset to 0 when the
	 * popup opens or loading is cancelled, so checking restarts from the top.
	 */
	private int lastScrollIndex = 0;
	private int touchX = 0;

	ImageButton selectAllButton;
	
PopupWindow albumPopup;

	ActivityResultLauncher launcher = null;

	/**
	 * Runs last in onCreate, after adapter exists, because toggleSelectAll calls
	 * adapter.notifyDataSetChanged; until then selectAllButton is null, which is why reloadAlbums
	 * checks it.
	 */
	private void setupButtons() {
		findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.helpText)).setText(Html.fromHtml(getResources().getString(R.string.hide_items_message).replace("@1", "<font color='#84CD00'><b>+</b></font>")));
		selectAllButton = (ImageButton)findViewById(R.id.btnSelectAll);
		selectAllButton.setVisibility(View.VISIBLE);
		// The Boolean tag records whether everything is selected; toggleSelectAll and
		// clearSelection keep it in step with the items.
		selectAllButton.setTag(Boolean.FALSE);	
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			final public void onClick(final View v) {
				toggleSelectAll();
			}
		});
		// hide button
		ImageButton hideButton = (ImageButton) findViewById(R.id.btnHide);
		hideButton.setVisibility(View.VISIBLE);
		hideButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ArrayList selected = new ArrayList();
				for (Iterator it = items.iterator(); it.hasNext(); ) {
					FileEntry entry = (FileEntry) it.next();
					if (entry.isSelected()) {
						selected.add(entry);
					}
				}
				// Only 1 to 200 selected items go on to hiding; 0 items or 201 items warn and stop
				// here.
				if (selected.size() == 0) {
					alertWarning();
					showToastRes(R.string.no_items_hidden_warning);
					return;
				}
				if (selected.size() > 200) {
					alertWarning();
					showLongToast(hostActivity, TextHelper.formatResource(hostActivity,
							R.string.too_many_items_hidden, "200"));
					return;
				}
				// On Android 10 and later this registers a result callback under the key
				// delete_request, and a RESULT_OK result runs onItemsHidden.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					launcher = getActivityResultRegistry().register("delete_request", new DeleteRequestContract(),
							new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(final ActivityResult result) {
							if (result.getResultCode() == Activity.RESULT_OK) {
								onItemsHidden();
							}
						}
					});
				}
				// The worker gets the snapshot in selected, not items, because items is replaced
				// whenever the album list reloads. selectedItems must be assigned before
				// onItemsHidden runs, because the toast reports its size.
				hideThread = new Thread(new Runnable() {
					public void run() {
						ChooseAlbumGalleryActivity.selectedItems = AlbumUtils.hideEntries(
								ChooseAlbumGalleryActivity.this, selected, folderId, hideHandler);
						runOnUiThread(new Runnable() {
							public void run() {
								onItemsHidden();
							}
						});
					}
				});
				hideThread.start();
			}
		});
		// album selector
		LinearLayout albumSelector = (LinearLayout) findViewById(R.id.albumSelector);
		albumSelector.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resetting the scroll index makes the next onScroll check the visible range again
				// from the first item.
				lastScrollIndex = 0;
				vibrator.vibrate(5);
				showAlbumPopup(ChooseAlbumGalleryActivity.this, touchX, findViewById(R.id.albumSelector),
						findViewById(R.id.btnSelectAll), findViewById(R.id.titleBar), albums);
			}
		});
		// Returns false so the click listener still fires; the ACTION_DOWN raw X is recorded
		// before the click is delivered.
		albumSelector.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getRawX();
				}
				return false;
			}
		});
	}
	/**
	 * On connect, the callback is registered and the progress bar is shown or hidden according to
	 * whether the service is still loading.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, android.os.IBinder service) {
			albumService = RemoteAlbumService.Stub.asInterface(service);
			try {
				albumService.registerCallback(serviceCallback);
				if (albumService.isLoading()) {
					showProgressBar(ChooseAlbumGalleryActivity.this);
				} else {
					hideProgressBarDelayed(ChooseAlbumGalleryActivity.this);
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			try {
				albumService.unregisterCallback(serviceCallback);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	};
	private RemoteAlbumServiceCallback serviceCallback =
			new RemoteAlbumServiceCallback.Stub() {
		// Only the value 100 acts: the progress bar is hidden and the list reloaded. Every other
		// value is ignored.
		public void onProgress(int progress) {
			switch (progress) {
				case 100:
					hideProgressBarDelayed(ChooseAlbumGalleryActivity.this);
					reloadAlbums(true);
					break;
			}
		}
	};

	/**
	 * progressHandler must exist before this runs, so createDialogs comes first in onCreate. The
	 * items reference is taken when the thread starts, and the grid is refreshed on the UI thread
	 * once all thumbnails are made.
	 */
	private void loadAlbumsInBackground() {
		loadThread = new Thread(new Runnable() {
			public void run() {
				AlbumUtils.makeAlbumThumbnails(ChooseAlbumGalleryActivity.this, items, progressHandler);
				runOnUiThread(new Runnable() {
					public void run() {
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				});
			}
		});
		loadThread.start();
	}
	private void onItemsHidden() {
		reloadAlbums(true);
		refreshAlbumTitle();
		Toast.makeText(ChooseAlbumGalleryActivity.this, getResources().getString(R.string.items_hidden_message).
				replaceAll("@1", "" + ChooseAlbumGalleryActivity.selectedItems.size()), Toast.LENGTH_LONG).show();
	}
	/**
	 * Linear scan over items; it returns 0 for an empty album. Both the title and the back key
	 * depend on it.
	 */
	private int countSelected() {
		int j = 0;
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			FileEntry entry = (FileEntry) it.next();
			if (entry.isSelected()) j++;
		}
		return j;
	}
	private void createDialogs() {
		progressHandler = new ProgressDialogHelper().newHandlerWithListener(this,
				"loading_album_gallery",
				R.string.loading_album_gallery_message,
				R.string.cancel_loading_message, false,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog2, int id) {
				// Cancelling interrupts the loader only while it is alive. It also resets
				// lastScrollIndex so scrolling requeues any thumbnails that are still missing.
				if (loadThread != null && loadThread.isAlive()) {
					loadThread.interrupt();
					lastScrollIndex = 0;
				}
			}
		});
		hideHandler = new ProgressDialogHelper().newCancelableHandler(this,
				"multi_hide",
				R.string.hiding_items_progress_title,
				R.string.hide_items_progress_message, true);
	}
	
	/**
	 * In landscape the width is half the display. In portrait it spans from the anchor's left edge
	 * to rightLayout's left edge; for example, an anchor at 40 and rightLayout at 600 give 560.
	 * The height is the display height minus the title bar, and the popup is placed at the
	 * anchor's x, just below the title bar.
	 */
	private void showAlbumPopup(Activity activity, int touchX, final View anchor,
			View selectAllView, View titleBar, ArrayList albumList) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int popupWidth;
		if (AppUtils2.isLandscape(activity)) {
			popupWidth = display.getWidth() / 2;
		} else {
			popupWidth = AppUtils2.getAbsoluteViewLeft(activity, titleBar.findViewById(R.id.rightLayout)) -
					AppUtils2.getAbsoluteViewLeft(activity, anchor);
		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View popupView = inflater.inflate(R.layout.album_list_popup_layout, null);
		LinearLayout popupLayout = (LinearLayout) popupView.findViewById(R.id.albumListLayout);
		// Rows are counted from 1, so when j equals the list size the row is the last one and its
		// rightLayout is hidden; with 3 albums that is the third row.
		int j = 1;
		for (Iterator it = albumList.iterator(); it.hasNext(); ) {
			final AlbumFolder folder = (AlbumFolder) it.next();
			View rowView = inflater.inflate(R.layout.album_list_popup_row_layout, null);
			TextView albumNameTxt = (TextView) rowView.findViewById(R.id.albumNameText);
			albumNameTxt.setText(folder.getName() + " (" + folder.getCount() + ")");
			albumNameTxt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The grid's child views are cleared before the album switches. Items are then
					// reloaded for the new name, and the album's thumbnails are made in the
					// background.
					gridView.removeAllViewsInLayout();
					albumName = folder.getName();
					reloadAlbums(true);
					refreshAlbumTitle();
					loadAlbumsInBackground();
					albumPopup.dismiss();
				}
			});
			ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbnail);
			loadThumbnail(imageView, folder);
			if (albumList.size() == j) {
				rowView.findViewById(R.id.rightLayout).setVisibility(View.GONE);
			}
			popupLayout.addView(rowView);
			j++;
		}
		albumPopup = new PopupWindow(popupView, popupWidth, display.getHeight() - titleBar.getHeight(), true);
		albumPopup.setTouchable(true);
		albumPopup.setFocusable(true);
		albumPopup.setOutsideTouchable(true);
		// A background drawable is set so that, together with setOutsideTouchable, a touch outside
		// dismisses the popup.
		albumPopup.setBackgroundDrawable(new BitmapDrawable());
		int x = AppUtils2.getAbsoluteViewLeft(activity, anchor);
		int y = titleBar.getHeight();
		albumPopup.showAtLocation(popupView, Gravity.TOP | Gravity.LEFT, x, y);
	}

	/**
	 * The thumbnail is the base name plus .glk under albumThumbnailDir. It is made first if absent, then
	 * decoded. Any failure is only logged and the image is left as it was.
	 */
	private void loadThumbnail(final ImageView imageView, final AlbumFolder folder) {
		Thread thumbLoadThread = new Thread(new Runnable() {
			public void run() {
				// The name derives from the cover path, so it is the same file that onScroll and
				// getView would look for.
				String thumbName = TextHelper.getBaseName(folder.getCoverPath()) + ".glk";
				try {
					if (!new File(AppConfig.albumThumbnailDir + "/" + thumbName).exists()) {
						AlbumUtils.makeAlbumThumbnail(getApplicationContext(), folder.getCoverPath(), null);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				Bitmap bitmap = null;
				try {
					FileInputStream in = new FileInputStream(AppConfig.albumThumbnailDir + "/" + thumbName);
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					final Bitmap bitmap2 = bitmap;
					// Decoding happens on the worker thread, and only setting the bitmap on the
					// view is posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								imageView.setImageBitmap(bitmap2);
							} catch (Exception e3) {
								e3.printStackTrace();
							}
						}
					});
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		});
		thumbLoadThread.start();
	}

	/**
	 * Used by the back key. Resetting the tag to FALSE makes the next toggle select everything
	 * again.
	 */
	private void clearSelection() {
		selectAllButton.setTag(Boolean.FALSE);
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			FileEntry entry = (FileEntry) it.next();
			entry.setSelected(false);
		}
		refreshAlbumTitle();
		adapter.notifyDataSetChanged();
	}

	protected void toggleSelectAll() {
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			FileEntry entry = (FileEntry) it.next();
			// Each item gets the inverse of the current tag. With the tag FALSE, every item
			// becomes selected and the tag flips to TRUE; the next call deselects all.
			entry.setSelected(!((Boolean) selectAllButton.getTag()).booleanValue());
		}
		selectAllButton.setTag(!((Boolean) selectAllButton.getTag()).booleanValue());
		refreshAlbumTitle();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is visible, for the duration of thumbnail making
		// and hiding.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.album_gallery_layout);
		AppUtils2.createNoMediaFolder(AppConfig.albumThumbnailDir);
		// folderId comes from the folder_id extra and is passed on to AlbumUtils.hideEntries.
		folderId = getIntent().getStringExtra("folder_id");
		if (albumService == null) {
			Intent intent2 = new Intent(
					"com.meltevel.gallerylocklitelite.service.AlbumService");
			intent2.setPackage(getPackageName());
			// The connection registers serviceCallback once bound; onDestroy unbinds only if
			// albumService was set.
			bindService(intent2, serviceConnection, BIND_AUTO_CREATE);
		}
		// items is filled before the adapter exists, so no notify happens here. If there are no
		// albums, this call finishes the activity.
		reloadAlbums(false);
		refreshAlbumTitle();
		adapter = new AlbumAdapter(this);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The clicked cell's background is changed directly instead of notifying the adapter.
			// getView applies the same colours when cells are redrawn.
			public void onItemClick(AdapterView parent, View view, int i, long id) {
				FileEntry entry = (FileEntry) adapter.getItem(i);
				entry.setSelected(!entry.isSelected());
				refreshAlbumTitle();
				if (entry.isSelected()) {
					view.setBackgroundColor(selectedRowColor);
				} else {
					view.setBackgroundColor(unselectedRowColor);
				}
			}
		});
		// long click toggles select all
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parentView, View itemView, int position,
					long id) {
				toggleSelectAll();
				return true;
			}
		});
		// queue missing thumbnails as we scroll
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Only the range from lastScrollIndex to the last visible position is checked. For
			// example, with the index at 0 and 12 visible from position 0, positions 0 to 11 are
			// checked and the index becomes 12; then position 4 with 12 visible checks 12 to 15.
			// When scrolling back, the loop is empty but the index moves down to stop.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (items == null) return;
					int stop = firstVisibleItem + visibleItemCount;
					int start = lastScrollIndex;
					if (stop - lastScrollIndex != 0) {
						lastScrollIndex = stop;
						try {
							for (int i = start; i < stop; i++) {
								FileEntry item = (FileEntry) items.get(i);
								if (item != null && !hiddenItems.contains(items.get(i))) {
									String fileName = AppConfig.albumThumbnailDir + "/"
											+ TextHelper.getBaseName(item.getPath()) + ".glk";
									// queue if thumbnail doesn't exist
									if (!new File(fileName).exists()) {
										pendingThumbnails.add(item.getPath());
									}
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// scrolling is true only while a finger drags the grid.
				scrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL;
				// The queue is flushed when scrolling goes idle, or when a touch scroll starts
				// while lastScrollIndex is 0.
				if (pendingThumbnails.size() != 0
						&& (scrollState == SCROLL_STATE_IDLE || (scrollState == SCROLL_STATE_TOUCH_SCROLL && lastScrollIndex == 0))
						) {
					MissingThumbnailCleaner cleaner = new MissingThumbnailCleaner();
					cleaner.setPaths(pendingThumbnails);
					cleaner.start();
					pendingThumbnails = new ArrayList();
				}
			}
		});
		// Matches the AppConfig.albumWidth cell width that getView applies to each cell's layout.
		gridView.setColumnWidth(AppConfig.albumWidth);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		createDialogs();
		loadAlbumsInBackground();
		setupButtons();



		loadAdByType("");
	}

	/**
	 * The callback is unregistered and the service unbound only if a connection was made. The
	 * album service is then started through AlbumUtils.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (albumService != null) {
			try {
				albumService.unregisterCallback(serviceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(serviceConnection);
		}
		AlbumUtils.startAlbumService(this);
	}
	/**
	 * Back first clears any selection and finishes only when nothing is selected. Every key
	 * returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (countSelected() != 0) {
				clearSelection();
			} else {
				finishWithAnimation();
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both workers are interrupted unless the inherited startingInnerActivity flag is set.
		if (!startingInnerActivity) {
			if (loadThread != null) {
				loadThread.interrupt();
			}
			if (hideThread != null) {
				hideThread.interrupt();
			}
		}
	}




	/**
	 * The ImageLoader is started in the constructor. The holder passed as target to loadImage
	 * comes back in the load callbacks, which post their work to uiHandler.
	 */
	public class AlbumAdapter extends BaseAdapter implements ImageLoader.LoadListener {
		private LayoutInflater inflater;
		private ImageLoader thumbLoader = null;

		public AlbumAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			thumbLoader = new ImageLoader(this);
			thumbLoader.start();
		}

		public void onLoadFailed(Object target, int position, Object data, final Bitmap bitmap) {
			final Object item = target;
			uiHandler.post(new Runnable() {
				public void run() {
					if (bitmap == null) return;  // 이미지 로딩 실패 시 무시
					// The target is the holder given to loadImage; the null checks guard the cast
					// and the image view.
					if (item != null) {
						final AlbumViewHolder holder = (AlbumViewHolder) item;
						if (holder != null && holder.thumbnail != null) {
							holder.thumbnail.setImageBitmap(bitmap);
						}
					}
				}
			});
		}

		public void onLoadSucceeded(Object target, int position, Object data, final Bitmap bitmap) {
			final Object item = target;
			uiHandler.post(new Runnable() {
				public void run() {
					// Unlike onLoadFailed, this casts and sets the bitmap with no null checks.
					final AlbumViewHolder holder = (AlbumViewHolder) item;
					holder.thumbnail.setImageBitmap(bitmap);
				}
			});
		}

		public int getCount() {
			return items.size();
		}
		public Object getItem(int i) {
			return items.get(i);
		}
		public long getItemId(int i) {
			// The id is the position itself.
			return i;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumViewHolder holder = null;
			// A new cell is inflated only when there is none to reuse. Its holder is stored as the
			// tag so that recycled cells skip the findViewById calls.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.album_gallery_row_layout, null);
				RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnail);
				TextView albumNameTxt = (TextView) convertView.findViewById(R.id.fileNameText);
				layout.setLayoutParams(new AbsListView.LayoutParams(
						AppConfig.albumWidth, AppConfig.albumHeight));
				holder = new AlbumViewHolder();
				holder.layout = layout;
				holder.thumbnail = imageView;
				holder.label = albumNameTxt;
				convertView.setTag(holder);
			} else {
				holder = (AlbumViewHolder) convertView.getTag();
			}
			FileEntry item = (FileEntry) items.get(position);
			if (item.isSelected()) {
				holder.layout.setBackgroundColor(selectedRowColor);
			} else {
				holder.layout.setBackgroundColor(unselectedRowColor);
			}
			// Only MIME types starting with video, such as video/mp4, show the file's base name;
			// for every other type the label is hidden.
			if (item.getMimeType().startsWith("video")) {
				holder.label.setText(TextHelper.getBaseName(item.getPath()));
				holder.label.setVisibility(View.VISIBLE);
			} else {
				holder.label.setVisibility(View.GONE);
			}
			String fileName = AppConfig.albumThumbnailDir + "/" + TextHelper.getBaseName(item.getPath()) + ".glk";
			// The holder is the target, so the loader callbacks set the bitmap on whichever cell
			// requested it.
			thumbLoader.loadImage(getApplicationContext(), fileName, holder, position, item);
			holder.item = item;
			return convertView;
		}
	}
	/**
	 * Each queued path is checked again because its .glk file may have been made since it was
	 * queued. Only paths whose file is still absent go to makeAlbumThumbnail. A FileNotFoundException
	 * ends the whole batch.
	 */
	class MissingThumbnailCleaner {
		private ArrayList paths = new ArrayList();
		Runnable createTask = new Runnable() {
			public void run() {
				try {
					for (Iterator it = paths.iterator(); it.hasNext(); ) {
						String path = (String) it.next();
						String fileName = AppConfig.albumThumbnailDir + "/" + TextHelper.getBaseName(path) + ".glk";
						// create the thumbnail if it doesn't exist
						if (!new File(fileName).exists()) {
							// After each thumbnail is made, the path leaves hiddenItems and a grid
							// refresh is posted, giving one refresh per file made.
							AlbumUtils.makeAlbumThumbnail(getApplicationContext(), path, null);
							hiddenItems.remove(path);
							uiHandler.post(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		};
		public void setPaths(ArrayList list) {
			paths = list;
		}
		public void start() {
			// A null list does nothing; otherwise each call runs the batch on a new thread.
			if (paths == null) return;
			new Thread(createTask).start();
		}
	}
	protected void refreshAlbumTitle() {
		int j = countSelected();
		if (j != 0) {
			setTitleText(getResources().getString(R.string.items_selected_message).replaceAll("@1", "" + j));
		} else {
			setTitleText(albumName + " (" + items.size() + ")");
		}
	}
	/**
	 * items is replaced with a new list, not changed in place, and the adapter reads the field, so
	 * a notify is enough. An empty album list finishes the activity. An empty albumName takes the
	 * first album's name. The select-all tag is reset because the selection is gone.
	 */
	public void reloadAlbums(boolean changeItems) {
		albums = AlbumUtils.loadAlbumList(this);
		// finish activity if no albums exist
		if (albums.size() == 0) {
			showToastRes(R.string.missing_album_contents_error);
			finish();
			return;
		}
		if ("".equals(albumName)) {
			albumName = ((AlbumFolder) albums.get(0)).getName();
		}
		items = AlbumUtils.queryBucketMedia(this, albumName);
		if (changeItems && adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (selectAllButton != null) {
			selectAllButton.setTag(Boolean.FALSE);
		}
	}
	/**
	 * Stored as each cell's tag; item is set after loadImage so the holder refers to the entry
	 * shown.
	 */
	class AlbumViewHolder {
		RelativeLayout layout;
		ImageView thumbnail;
		FileEntry item;
		TextView label;
	}

}
