/*
 * Unlocks the app with a drawn pattern. LockSettings compares each detected pattern with the saved
 * one. A match resets the failed-unlock count and leaves through PasswordActivity.unlock with this
 * intent's "action" extra, so it ends where the PIN screen would. A miss raises the count, marks
 * the pattern wrong and shows a message.
 */
package com.meltevel.gallerylocklite;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meltevel.gallerylocklite.pattern.LockPatternView;
import com.meltevel.gallerylocklite.pattern.LockSettings;

import java.util.List;

import app.util.AppDialogs;
import app.util.AppPreferences;
import app.util.AppUtils2;

/**
 * The pattern lock screen, opened instead of the PIN screen when the pattern lock is on and a
 * pattern is saved. Its extras are those of PasswordActivity.
 */
public class PatternPasswordActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {

	private AppPreferences prefs;
	private LockSettings lockSettings;
	private LockPatternView patternView;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pattern_password_activity);
		AppUtils2.showWallpaper(this);
		prefs = new AppPreferences(this);
		lockSettings = new LockSettings(getContentResolver(), this);
		message = (TextView) findViewById(R.id.patternMessage);
		message.setText(R.string.pattern_unlock);
		patternView = (LockPatternView) findViewById(R.id.lockPattern);
		patternView.setOnPatternListener(this);
		findViewById(R.id.lockOptionsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppDialogs.showLockOptions(PatternPasswordActivity.this);
			}
		});
	}

	/**
	 * LockPatternView calls this with the drawn cells. The screen stays open after a miss, so the
	 * user can draw again.
	 */
	public void onPatternDetected(List<Integer> pattern) {
		if (lockSettings.checkPattern(pattern)) {
			prefs.resetFailedUnlockCount();
			PasswordActivity.unlock(this, getIntent().getStringExtra("action"));
		} else {
			prefs.incrementFailedUnlockCount();
			patternView.setWrong();
			message.setText(R.string.pattern_wrong);
		}
	}

	@Override
	public void onBackPressed() {
		// Takes the same exit as the PIN screen: the home screen, and a share that asked for the
		// lock is closed too.
		PasswordActivity.leave(this, getIntent().getStringExtra("action"));
	}
}
