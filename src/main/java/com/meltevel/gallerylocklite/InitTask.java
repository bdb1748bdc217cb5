package com.meltevel.gallerylocklite;

import java.io.FileNotFoundException;

/** MainActivity's start-up work off the main thread: its storage folders and first-run data. */
class InitTask implements Runnable {

	private final MainActivity activity;

	InitTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			activity.setupStorage();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
