/*
 * Takes files shared from other apps, moves each one into a hidden folder the user picks, then
 * closes itself. onCreate turns the SEND or SEND_MULTIPLE stream extras into URI strings, loads
 * the folder list into two parallel arrays, registers a media-scan receiver and shows the folder
 * dialog. From that dialog, a single file is moved at once on a background thread. Several files
 * first go through a confirmation dialog, then a worker moves them one by one and posts progress
 * messages. Each worker ends by toasting a result on the UI thread and finishing; onStop
 * interrupts the batch worker stored in workerThread.
 */
package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import app.gallery.model.UploadTask;

import java.util.ArrayList;


import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.ProgressDialogHelper;
import app.util.ThumbnailMaker;

/**
 * Move multi resource files from Share Activity
 */
public class HideByShareActivity extends BaseActivity {

	/**
	 * Set to the current instance in onCreate; it is static, so it holds the most recently created
	 * instance.
	 */
	public static Activity activeActivity;

	/**
	 * String form of each shared URI, in share order; null until onCreate fills it, and onCreate
	 * rejects a null or empty result.
	 */
	String[] sharedUris;

	/**
	 * Folder labels shown in the dialog, index-matched with choiceValues so the checked row's
	 * index picks the stored name.
	 */
	String[] choiceLabels;
	String[] choiceValues;

	private AppPreferences prefs;

	private Handler progressHandler;
	private Handler sendHandler;

	/**
	 * Overwritten in onCreate by the intent action, which may be null.
	 */
	String action = "";
	/**
	 * Preset to the first folder's name so that pressing Hide without tapping a row matches row 0,
	 * which the dialog shows as checked; it stays empty when there are no folders.
	 */
	String selectedPath = "";

	/**
	 * Holds only the batch worker, so onStop can interrupt it.
	 */
	private Thread workerThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeActivity = this;

		AppUtils2.initStorageDirectory(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		prefs = new AppPreferences(this);

		// Both handlers must exist before any dialog can start a worker that posts to them.
		initHandlers();

		Intent intent = getIntent();

		// If the action is null or the share holds no file, the check below throws inside the try,
		// and the user sees the error toast before the activity closes.
		action = intent.getAction();

		try {
			// SEND carries one URI in EXTRA_STREAM, stored as the only element.
			if (action.equals("android.intent.action.SEND") && intent.hasExtra(Intent.EXTRA_STREAM)) {
				sharedUris = new String[1];
				Parcelable uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				sharedUris[0] = uri.toString();
			} else if (action.equals("android.intent.action.SEND_MULTIPLE") && intent.hasExtra(Intent.EXTRA_STREAM)) {
				// SEND_MULTIPLE carries a list; for example, three shared photos give a
				// three-element array in the same order.
				ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				sharedUris = new String[uriList.size()];
				for (int i = 0; i < uriList.size(); i++) {
					sharedUris[i] = uriList.get(i).toString();
				}
			}
			if (sharedUris == null || sharedUris.length == 0) {
				throw new IllegalArgumentException("no file in the share");
			}

			ArrayList<UploadTask> folderList = AppUtils2.loadFolders(this);

			choiceLabels = new String[folderList.size()];
			choiceValues = new String[folderList.size()];

			for (int i = 0; i < folderList.size(); i++) {
				choiceLabels[i] = (folderList.get(i)).getFolder();
				choiceValues[i] = (folderList.get(i)).getName();

				// Only the first folder sets the default choice.
				if (i == 0) {
					selectedPath = choiceValues[0];
				}
			}

			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

			// Scanner broadcasts carry a file-scheme data URI, and a filter with no data scheme
			// does not match intents that have data, so without this the receiver would get
			// neither event.
			iFilter.addDataScheme("file");

			registerReceiver(scanReceiver, iFilter);

			// Show Folder Select dialog
			// ask to move the resource file to the selected folder
			if (folderList.size() != 0) {
				showDialog(E_LIST_FOLDERS);
			} else {
				Toast.makeText(this, getResources().getString(R.string.noFolder), Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.errorOccurred), Toast.LENGTH_SHORT).show();
			finish();
		}
		// Runs after the try block whether or not it already called finish; the lock screen opens
		// only when both the password and the share-lock preferences are on.
		if (prefs.isPasswordEnabled() && prefs.isPasswordShare()) {
			AppUtils2.openLockScreen(this, AppConfig.shareAction, prefs);
		}
	}

	/**
	 * Dialog ids that showDialog passes to onCreateDialog.
	 */
	private final static int E_ERROR_SYNCING = 3;
	private final static int E_CONFIRM_HIDE = 52;
	private final static int E_LIST_FOLDERS = 51;

	// Broadcast listen to Media Scan events
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.mediaScanStarted),
						Toast.LENGTH_SHORT).show();

			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.mediaScanFinished),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void initHandlers() {
		// Both handlers use the same tag, title and message and differ only in the last flag;
		// sendHandler serves the single-file path and progressHandler the batch.
		sendHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_hide", R.string.hidingTitle, R.string.hidingMessage, false);

		progressHandler = new ProgressDialogHelper().newCancelableHandler(this, "multi_hide", R.string.hidingTitle, R.string.hidingMessage, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id and reuses the built dialog on later showDialog
		// calls with the same id.
		Dialog dialog = null;

		switch (id) {
			case E_LIST_FOLDERS:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.selectFolder)
						.setSingleChoiceItems(choiceLabels, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedPath = choiceValues[which];
							}
						})
						.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// a single file is hidden right away, multiple files after confirmation
								if (!action.equals(Intent.ACTION_SEND_MULTIPLE)) {
									// hide the single shared file
									if (selectedPath == null || "".equals(selectedPath)) {
										Toast.makeText(HideByShareActivity.this, getResources().getString(R.string.noFolder), Toast.LENGTH_SHORT).show();
									} else {
										Thread workerThread = new Thread(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent();
												// The URI goes to the move helpers as the intent's
												// data.
												intent.setData(Uri.parse(sharedUris[0]));

												try {
													// A URI counts as video if it contains "/video/" or
													// if ThumbnailMaker reports a video file; anything
													// else is moved as an image.
													if ((sharedUris[0] != null && sharedUris[0].indexOf("/video/") != -1) ||
															ThumbnailMaker.isVideoFile(sharedUris[0])) {
														AppUtils2.moveVideoToGalleryLock(HideByShareActivity.this, intent,
																selectedPath, true, sendHandler,
																false);
													} else {
														AppUtils2.moveImageToGalleryLock(HideByShareActivity.this, intent,
																selectedPath, true, sendHandler,
																false);
													}
													// A media scan is requested only when the auto-scan
													// preference is on.
													if (prefs.isAutoMediaScanEnabled()) {
														AppUtils2.scanMediaFiles(getApplication());
													}
													// The toast and finish run on the UI thread because
													// this code runs on the worker thread.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(HideByShareActivity.this, getResources().getString(R.string.hideCompleted), Toast.LENGTH_SHORT).show();
															finish();
														}
													});
												} catch (Exception e) {
													e.printStackTrace();
													try {
														if (sendHandler != null) {
															// After a failed move, message code 2 is posted to
															// sendHandler 100 ms later.
															sendHandler.sendEmptyMessageDelayed(2, 100);
														}
													} catch (Exception me) {
														me.printStackTrace();
													}
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(HideByShareActivity.this, getResources().getString(R.string.errorOccurred), Toast.LENGTH_SHORT).show();
															finish();
														}
													});
												}
											}
										});
										workerThread.start();
									}
								} else {
									// Several files need confirmation; the move starts from that
									// dialog's OK button.
									showDialog(E_CONFIRM_HIDE);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface paramDialogInterface, int KeyCode, KeyEvent event) {

								// Back closes the whole activity; returning false leaves the
								// dialog's own back handling in place.
								if (KeyCode == KeyEvent.KEYCODE_BACK) {
									finish();
								}
								return false;
							}
						})
						.create();
				break;

			case E_CONFIRM_HIDE:
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirmHideTitle)
						.setMessage(R.string.confirmHideMessage)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog(E_CONFIRM_HIDE);

								if (selectedPath == null || "".equals(selectedPath)) {
									Toast.makeText(HideByShareActivity.this, getResources().getString(R.string.noFolder), Toast.LENGTH_SHORT).show();
								} else {
									workerThread = new Thread(new Runnable() {
										@Override
										public void run() {
											// Code 0 carries the total file count, so three shared
											// files send obj = 3 before any move.
											Message msg = new Message();
											msg.what = 0;
											msg.obj = sharedUris.length;
											progressHandler.sendMessage(msg);
											boolean failed = false;

											for (int i = 0; i < sharedUris.length; i++) {
												// Checked once per file before its move starts, so
												// an interrupt from onStop takes effect after the
												// current file; this static call also clears the
												// flag, and code 2 is then posted.
												if (Thread.currentThread().interrupted()) {
													if (progressHandler != null) {
														progressHandler.sendEmptyMessageDelayed(2, 100);
													}
													break;
												} else {
													Intent intent = new Intent();
													intent.setData(Uri.parse(sharedUris[i]));

													if ((sharedUris[i] != null && sharedUris[i].indexOf("/video/") != -1) ||
															ThumbnailMaker.isVideoFile(sharedUris[i])) {
														// A failed file is logged and the loop goes on; the
														// user is told of the error at the end.
														try {
															AppUtils2.moveVideoToGalleryLock(HideByShareActivity.this, intent, selectedPath,
																	true, progressHandler, true);
														} catch (Exception e) {
															e.printStackTrace();
															failed = true;
														}
													} else {
														try {
															AppUtils2.moveImageToGalleryLock(HideByShareActivity.this, intent, selectedPath,
																	true, progressHandler, true);
														} catch (Exception e) {
															e.printStackTrace();
															failed = true;
														}
													}

													// Code 1 carries how many files are done, so three
													// files post 1, 2 and 3, each 100 ms after it is
													// sent.
													if (progressHandler != null) {
														Message msg_ = new Message();
														msg_.what = 1;
														msg_.obj = i + 1;
														progressHandler.sendMessageDelayed(msg_, 100);
													}
												}
											}

											// The scan and the final toast run even when the loop
											// stopped early on an interrupt.
											if (prefs.isAutoMediaScanEnabled()) {
												AppUtils2.scanMediaFiles(getApplication());
											}
											// One failed file is enough to show the error toast,
											// even if the others moved.
											final int result = failed ? R.string.errorOccurred : R.string.hideCompleted;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(getApplicationContext(), getResources().getString(result), Toast.LENGTH_SHORT).show();
													finish();
												}
											});
										}
									});
									workerThread.start();
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only closes the confirmation; the activity is not finished here.
								dismissDialog(E_CONFIRM_HIDE);
							}
						})
						.create();
				break;

			case E_ERROR_SYNCING:
				// Built by AppDialogs for the E_ERROR_SYNCING id.
				dialog = AppDialogs.createSyncErrorDialog(this);
				break;
			default:
				// Unknown ids go to the base class.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered only if onCreate got as far as registerReceiver;
		// unregistering one that is not registered throws, which is caught here.
		try {
			if (scanReceiver != null) {
				unregisterReceiver(scanReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Asks for a garbage collection each time the activity starts.
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the batch loop before its next file; the single-file thread is a local variable
		// and is not reached from here.
		if (workerThread != null) {
			workerThread.interrupt();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
