/*
 * Runs a two-step draw-and-confirm flow driven by LockPatternView callbacks. A first pattern of at
 * least MIN_PATTERN_SIZE cells is held in firstPattern, and a second, equal one is hashed and
 * saved through LockSettings. A mismatch drops firstPattern and starts over. Cancel finishes with
 * the default cancelled result.
 */
package com.meltevel.gallerylocklite.pattern;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meltevel.gallerylocklite.R;

import java.io.IOException;
import java.util.List;

import app.util.AppUtils;

/**
 * Draw a new unlock pattern, then draw it again to confirm; the pattern is saved through
 * LockSettings and the result is 1.
 */
public class ChooseLockPatternActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {

	private LockSettings lockSettings;
	private LockPatternView patternView;
	private TextView message;
	private List<Integer> firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_lock_pattern);
		lockSettings = new LockSettings(getContentResolver(), this);
		message = (TextView) findViewById(R.id.patternMessage);
		patternView = (LockPatternView) findViewById(R.id.lockPattern);
		patternView.setOnPatternListener(this);
		message.setText(R.string.pattern_draw);
		findViewById(R.id.patternCancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void onPatternDetected(List<Integer> pattern) {
		if (firstPattern == null) {
			// A first pattern that is too short is refused without leaving the first step. The
			// confirm step checks no length, because any pattern unequal to the first one is a
			// mismatch.
			if (pattern.size() < LockSettings.MIN_PATTERN_SIZE) {
				patternView.setWrong();
				message.setText(R.string.pattern_too_short);
				return;
			}
			// The list can be kept across clearPattern because the view hands listeners a copy of
			// its own list.
			firstPattern = pattern;
			patternView.clearPattern();
			message.setText(R.string.pattern_confirm);
		} else if (!firstPattern.equals(pattern)) {
			// List equality needs the same cells in the same order, so [0,1,2,5] and [5,2,1,0] do
			// not match.
			firstPattern = null;
			patternView.setWrong();
			message.setText(R.string.pattern_mismatch);
		} else {
			try {
				lockSettings.saveLockPattern(pattern);
			} catch (IOException e) {
				e.printStackTrace();
				message.setText(R.string.pattern_save_failed);
				// firstPattern is kept after a failed write, so drawing the same pattern again
				// retries the save.
				return;
			}
			AppUtils.showToastResource(this, R.string.pattern_saved, false);
			setResult(1);
			finish();
		}
	}
}
