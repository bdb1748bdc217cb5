/*
 * Starts the plugin service through AppUtils2 on every broadcast this receiver gets, without
 * reading the intent's action or extras.
 */
package com.meltevel.gallerylocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils2;

public class BootCompleteListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils2.startPluginService(context);
	}
}
