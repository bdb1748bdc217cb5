package com.meltevel.gallerylocklite;

import android.app.Activity;

/** Closes the entry screen once the screen it opened has started. */
class DelayedStartTask implements Runnable {

	private final Activity activity;

	DelayedStartTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
