/*
 * Starts the plugin service through AppUtils2 on any broadcast it receives, without reading the
 * intent.
 */
package com.meltevel.gallerylocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.util.AppUtils2;

public class ProcessManagerReceiver extends BroadcastReceiver {
    private Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, Intent intent) {
    	
    	AppUtils2.startPluginService(context);
    	
    }
}
