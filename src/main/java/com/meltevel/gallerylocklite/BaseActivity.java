/*
 * Shared setup and helpers for the app's screens. onCreate fills the protected fields that
 * subclasses read: preferences, vibrator, shake animation, row colours and screen bucket. It also
 * records the activity in openActivities until onDestroy. Static helpers drive one shared blocking
 * dialog and a busy spinner laid over any activity's content view. setupControlButtons wires the
 * music bar to MusicService through start intents and listens for its play-state broadcast, which
 * onDestroy unregisters.
 */
package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ads.AdView;
import ads.InterstitialAd;
import app.util.AppDialogs;
import app.util.AppPreferences;
import app.util.ScreenMetrics;

/**
 * The common base of the app's screens: settings, toasts, transitions, the title bar, the
 * busy indicator, the music control bar and the (stand-in) ads.
 * A layout with a music bar gives it the ids controlBar and playPauseButton.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Holds each BaseActivity from its onCreate to its onDestroy; the contains check keeps any
	 * instance in the list at most once.
	 */
	public static List<Activity> openActivities = new ArrayList<Activity>();

	/**
	 * Only one blocking dialog exists across all activities, and each show first dismisses the
	 * previous one.
	 */
	private static Dialog blockingDialog;

	/**
	 * Bound to the main looper, so hideProgressBarDelayed can be called from any thread and still
	 * touches views on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected AppPreferences settings;
	protected Activity hostActivity;
	protected Animation animation;
	protected Vibrator vibrator;
	protected int selectedRowColor;
	protected int unselectedRowColor;
	protected String screenBucket;
	protected boolean interstitialShown;
	protected boolean startingInnerActivity;
	protected View controlBar;
	protected ImageButton playPauseButton;
	protected boolean musicPlaying;

	private AdView adView;
	private InterstitialAd interstitialAd;
	private BroadcastReceiver musicBarReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		settings = new AppPreferences(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		animation = AnimationUtils.loadAnimation(this, R.anim.shake);
		selectedRowColor = ContextCompat.getColor(this, R.color.row_selected);
		unselectedRowColor = ContextCompat.getColor(this, R.color.row_unselected);
		screenBucket = ScreenMetrics.getScreenBucket(this);
		if (!openActivities.contains(this)) {
			openActivities.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		openActivities.remove(this);
		// The null check is needed because the receiver exists only when setupControlButtons found
		// a playPauseButton.
		if (musicBarReceiver != null) {
			unregisterReceiver(musicBarReceiver);
			musicBarReceiver = null;
		}
		super.onDestroy();
	}

	// ---- title bar ----

	public void refreshTitle() {
		setTitleText(getTitle().toString());
	}

	public void setTitleText(String title) {
		TextView titleText = (TextView) findViewById(R.id.titleText);
		// Layouts without a titleText view skip the title silently.
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	// ---- transitions ----

	public void applyEnterTransition() {
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void finishWithAnimation() {
		// Called after finish, overridePendingTransition applies the close animations to this
		// exit.
		finish();
		overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
	}

	// ---- feedback and toasts ----

	public void vibrateShort() {
		// A 20 ms tap buzz; alertWarning uses a longer 200 ms buzz.
		vibrator.vibrate(20);
	}

	public void alertWarning() {
		vibrator.vibrate(200);
	}

	public void showToastRes(int stringRes) {
		showToast(getString(stringRes), Toast.LENGTH_SHORT);
	}

	public void showToastResLong(int stringRes) {
		showToast(getString(stringRes), Toast.LENGTH_LONG);
	}

	public void showToastRes_Long(int stringRes) {
		showToastResLong(stringRes);
	}

	public void showLongToast(Context context, String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	private void showToast(final String text, final int length) {
		// Posting to the UI thread lets worker threads call every toast helper.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, length).show();
			}
		});
	}

	// ---- busy indicator and blocking dialogs ----

	public static void showProgressBar(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
				if (content == null) {
					return;
				}
				// The spinner is found by its id, so repeated calls reuse one view instead of
				// stacking new ones.
				View bar = content.findViewById(R.id.busyIndicator);
				if (bar == null) {
					bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
					bar.setId(R.id.busyIndicator);
					((ProgressBar) bar).setIndeterminate(true);
					// The content view is a FrameLayout, so these params pin the small spinner to
					// the top end corner above the layout.
					content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
				}
				bar.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void hideProgressBarDelayed(final Activity activity) {
		// Hides the spinner 500 ms later. A showProgressBar in between is undone when this runs,
		// since it only sets GONE.
		mainHandler.postDelayed(new Runnable() {
			public void run() {
				View bar = activity.findViewById(R.id.busyIndicator);
				if (bar != null) {
					bar.setVisibility(View.GONE);
				}
			}
		}, 500);
	}

	public static void showWaitDialog(Activity activity, int messageRes) {
		// On the UI thread runOnUiThread runs hideDialog's body at once, so the previous dialog is
		// gone before blockingDialog is replaced.
		hideDialog(activity);
		blockingDialog = AppDialogs.createWaitDialogWithMessage(activity, messageRes);
		// Not cancelable: only hideDialog or a later show removes it.
		blockingDialog.setCancelable(false);
		blockingDialog.show();
	}

	public static void showBlockingDialog(Activity activity, boolean show) {
		hideDialog(activity);
		if (show) {
			blockingDialog = AppDialogs.createWaitDialog(activity);
			blockingDialog.setCancelable(false);
			blockingDialog.show();
		}
	}

	public static void hideDialog(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (blockingDialog != null) {
					try {
						blockingDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					blockingDialog = null;
				}
			}
		});
	}

	// ---- music control bar ----

	public void setupControlButtons() {
		controlBar = findViewById(R.id.controlBar);
		playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		// Without a playPauseButton nothing is wired and no receiver is registered.
		if (playPauseButton == null) {
			return;
		}
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BaseActivity.this, com.meltevel.gallerylocklite.service.MusicService.class);
				// Sends action 1 when paused and 2 when playing, so the button toggles according
				// to the last broadcast state.
				intent.putExtra("action", musicPlaying ? 2 : 1);
				ContextCompat.startForegroundService(BaseActivity.this, intent);
			}
		});
		int[] stepButtons = {R.id.music_previous, R.id.music_next};
		for (int i = 0; i < stepButtons.length; i++) {
			// Previous gets action 3 (i = 0) and next gets action 4 (i = 1), following the order
			// of stepButtons.
			final int action = 3 + i;
			View stepButton = findViewById(stepButtons[i]);
			if (stepButton != null) {
				stepButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(BaseActivity.this, com.meltevel.gallerylocklite.service.MusicService.class);
						intent.putExtra("action", action);
						ContextCompat.startForegroundService(BaseActivity.this, intent);
					}
				});
			}
		}
		musicBarReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps musicPlaying in step with the service so the next tap sends the right
				// action; a missing extra counts as not playing.
				musicPlaying = intent.getBooleanExtra("isPlaying", false);
				playPauseButton.setImageResource(musicPlaying ? R.drawable.music_playing : R.drawable.ic_musicbar);
			}
		};
		IntentFilter filter = new IntentFilter(com.meltevel.gallerylocklite.service.MusicService.ACTION_PLAY_STATE);
		// From API 33 the receiver is registered as not exported, so only the app's own broadcasts
		// reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(musicBarReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(musicBarReceiver, filter);
		}
		// A running MusicService answers with its play state.
		app.util.IntentHelper.broadcastSessionClosed(this);
	}

	// ---- ads (a stand-in: ads are not rebuilt) ----

	public void loadAdByType(String type) {
		ViewGroup container = (ViewGroup) findViewById(R.id.adContainer);
		if (container == null) {
			return;
		}
		adView = new AdView(this, type);
		adView.loadInto(container);
	}

	public void loadInterstitialAd(String type) {
		// The preferences decide whether this screen gets an interstitial at all;
		// interstitialShown then holds what show returned.
		if (settings.shouldShowInterstitial(this)) {
			interstitialAd = new InterstitialAd(this, type);
			interstitialAd.load();
			interstitialShown = interstitialAd.show();
		}
	}

	public void resetInterstitialShown() {
		interstitialShown = false;
	}

	public void destroyInterstitialAds() {
		// The field is set to null after destroy, so a repeated call does nothing; releaseViews
		// does the same for the banner.
		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}

	public void pauseAds() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void releaseViews() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
}
