/*
 * Shows an animated example pattern with start and cancel buttons. Start stops the animation and
 * opens ChooseLockPatternActivity with request code 1; a result code of 1 from it is passed on to
 * this screen's caller before finishing. The choosingPattern flag is set before the chooser starts
 * and cleared when its result arrives, so onStop finishes this screen only when the user has left
 * it some other way.
 */
package com.meltevel.gallerylocklite.pattern;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.meltevel.gallerylocklite.R;

import app.util.AppPreferences;

/**
 * This activity presents the user with a small animation depicting a pattern
 * and offers to let them set up their own pattern immediately. 
 */
public class ChooseLockPatternExampleActivity extends Activity implements View.OnClickListener {
    private LockSettings lockSettings;
    private AppPreferences prefs;

	private View startButton;
    private View cancelButton;
    private View patternImage;
    private AnimationDrawable animation;
    /**
     * True only between launching the chooser and receiving its result; onStop reads it to decide
     * whether to finish.
     */
    private boolean choosingPattern = false;

    private Handler handler = new Handler();
    /**
     * Posted from onResume with a one-second delay; it reads the animation field when it runs, so
     * it uses whatever bindViews stored.
     */
    private Runnable animationTask = new Runnable() {
        public void run() {
            startAnimation(animation);
        }
    };

    private void bindViews() {
        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);

        patternImage = findViewById(R.id.patternImage);
        patternImage.setBackgroundResource(R.drawable.patternBackground);
        // The cast needs patternBackground to be an animation-list drawable. Reading the
        // background back gives the instance actually attached to the view.
        animation = (AnimationDrawable) patternImage.getBackground();
        patternImage.setOnClickListener(this);
    }
    
    public void closeActivity() {
		finish();
	}
    
    protected void startAnimation(AnimationDrawable animation) {
        // Both helpers accept null and skip calls that would not change the running state.
        if (animation != null && !animation.isRunning()) {
            animation.run();
        }
    }

    protected void stopAnimation(AnimationDrawable animation) {
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        choosingPattern = false;
        // Only request 1 with result code 1 forwards and closes; any other outcome from the
        // chooser leaves this screen open, and onResume restarts the animation.
        if (requestCode == 1 && resultCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    public void onClick(View v) {
        if (v == cancelButton) {
            // Cancel also reports result code 1, so the caller gets the same code here as from a
            // completed pattern.
            setResult(1);
            closeActivity();
        } else if (v == startButton) {
            stopAnimation(animation);
            Intent intent = new Intent(ChooseLockPatternExampleActivity.this,
                    ChooseLockPatternActivity.class);
            // Set before launching so that the onStop that follows keeps this activity alive to
            // receive the result.
            choosingPattern = true;
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooseLockPatternExample);
        prefs = new AppPreferences(this);
        lockSettings = new LockSettings(getContentResolver(), this);
        bindViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back closes the screen without setting a result; the key event is still passed to
        	// the default handling.
        	closeActivity();
        }
		return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAnimation(animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a fresh start; startAnimation ignores it if the animation is already
        // running.
        handler.postDelayed(animationTask, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The chooser's result comes back here, so starting it must not end this screen.
        if (!choosingPattern) {
            finish();
        }
    }
}
