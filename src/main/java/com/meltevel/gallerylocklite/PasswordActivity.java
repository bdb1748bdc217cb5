package com.meltevel.gallerylocklite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppConfig;
import app.util.AppDialogs;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.AppUtils2;

/**
 * The PIN lock screen. Extras: "action" says where an unlock leads (AppConfig.shareAction
 * returns to the screen that asked, anything else opens the folder screen); with action
 * "pwd" the extra "password" (a dialled code, its leading '*' dropped) is tried as a PIN at
 * once. With action INIT_PASSWORD, after a recovery has put back the default PIN, the screen
 * asks for a new PIN twice and saves it.
 */
public class PasswordActivity extends AppCompatActivity {

	public static final String INIT_PASSWORD = "initPassword";

	static final String DEFAULT_PASSWORD = "7777";

	private AppPreferences prefs;
	private String action;
	private EditText input;
	private TextView message;
	private boolean newPasswordMode;
	private String firstEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_activity);
		AppUtils2.showWallpaper(this);
		prefs = new AppPreferences(this);
		action = getIntent().getStringExtra("action");
		input = (EditText) findViewById(R.id.passwordInput);
		message = (TextView) findViewById(R.id.passwordMessage);

		newPasswordMode = INIT_PASSWORD.equals(action) && DEFAULT_PASSWORD.equals(prefs.getPassword());
		if (newPasswordMode) {
			message.setText(R.string.pin_enter_new);
		} else {
			message.setText(prefs.getPasswordFaceMessage(this));
		}

		findViewById(R.id.passwordOkButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.lockOptionsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppDialogs.showLockOptions(PasswordActivity.this);
			}
		});

		String dialled = getIntent().getStringExtra("password");
		if ("pwd".equals(action) && dialled != null) {
			checkPassword(dialled.startsWith("*") ? dialled.substring(1) : dialled);
		}
	}

	private void submit() {
		String given = input.getText().toString();
		if (newPasswordMode) {
			choosePassword(given);
		} else {
			checkPassword(given);
		}
	}

	private void checkPassword(String given) {
		if ("".equals(given)) {
			refuse(R.string.pin_required);
		} else if (given.equals(prefs.getPassword())) {
			prefs.resetFailedUnlockCount();
			unlock(this, action);
		} else {
			prefs.incrementFailedUnlockCount();
			refuse(R.string.pin_wrong);
		}
	}

	private void choosePassword(String given) {
		if ("".equals(given)) {
			refuse(R.string.pin_required);
		} else if (firstEntry == null) {
			firstEntry = given;
			input.setText("");
			message.setText(R.string.pin_enter_again);
		} else if (!firstEntry.equals(given)) {
			firstEntry = null;
			refuse(R.string.pin_mismatch);
		} else {
			prefs.setPassword(given);
			AppUtils.showToastResource(this, R.string.pin_saved, false);
			unlock(this, "");
		}
	}

	private void refuse(int messageRes) {
		message.setText(messageRes);
		input.setText("");
		input.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		if (prefs.isVibrationEnabled()) {
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
		}
	}

	/** Leaves the lock: back to the screen that asked for a share, else to the folder screen. */
	static void unlock(Activity lockScreen, String action) {
		if (!AppConfig.shareAction.equals(action)) {
			AppUtils2.openFolderScreen(lockScreen);
		}
		lockScreen.finish();
	}

	@Override
	public void onBackPressed() {
		leave(this, action);
	}

	/** Back on a lock screen: to the home screen; a share that asked for the lock ends with it. */
	static void leave(Activity lockScreen, String action) {
		if (AppConfig.shareAction.equals(action) && HideByShareActivity.activeActivity != null) {
			HideByShareActivity.activeActivity.finish();
		}
		AppUtils2.goToHomeScreen(lockScreen);
		lockScreen.finish();
	}
}
