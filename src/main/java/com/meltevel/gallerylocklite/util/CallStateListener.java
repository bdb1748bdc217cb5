package com.meltevel.gallerylocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.meltevel.gallerylocklite.service.MusicService;

/**
 * Locks the app when a call rings or is answered, and sends action 8 to MusicService when the line
 * goes idle.
 */
public class CallStateListener extends BroadcastReceiver {
	
	public String tag;
	
    public CallStateListener() {
    	tag = getClass().getSimpleName();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
    	 String action = intent.getAction();
         Bundle bundle = intent.getExtras();
         
        // Only phone-state broadcasts are handled; the state extra is read from the bundle without
        // a null check.
        if(action.equals("android.intent.action.PHONE_STATE")){
        	AppSettings as = new AppSettings(ctx);
        	
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            // phone idle
            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            	Intent musicIntent = new Intent(ctx, MusicService.class);
        		musicIntent.putExtra("action", 8);
        		ctx.startService(musicIntent);
            }
            // phone ringing and locked
            else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            	AppUtils.lockApp(ctx);
            }
            // phone off-hook and locked
            else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            	AppUtils.lockApp(ctx);
            }
        }
    }

}
