/*
 * Broadcast receiver whose onReceive does nothing with the intents it gets.
 */
package com.meltevel.gallerylocklite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SACReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
