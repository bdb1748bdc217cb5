/*
 * Sends the user to the home screen when the screen turns off, but only if the screen-off option
 * in AppPreferences is enabled and no launcher is already in front.
 */
package com.meltevel.gallerylocklite.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppPreferences;
import app.util.AppUtils2;

public class ScreenOnOffListener extends BroadcastReceiver {

	private AppPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Preferences are read again on every broadcast, so a changed setting applies from the
		// next screen event.
		prefs = new AppPreferences(context);

		if (prefs.isScreenOffEnabled()) {
			// Any other action, such as screen on, does nothing.
			if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF)) {

				// go to the home screen on screen off unless the launcher is already on top
				if (!AppUtils2.isLauncherOnTop(context,
						(ActivityManager) context
								.getSystemService(Context.ACTIVITY_SERVICE))) {
					AppUtils2.goToHomeScreen(context);
				}
			}

		}
	}
}
