package com.meltevel.gallerylocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import app.util.LockHelper;

/**
 * Hands the phone state on as the companion plugin's call states do (LockHelper.sendCallState, to
 * IncommingCallReceiver): a ringing or answered call pauses the music, an idle line resumes it.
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
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            // phone idle
            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            	LockHelper.sendCallState(ctx, TelephonyManager.CALL_STATE_IDLE, null);
            }
            // phone ringing
            else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            	LockHelper.sendCallState(ctx, TelephonyManager.CALL_STATE_RINGING, null);
            }
            // phone off-hook
            else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            	LockHelper.sendCallState(ctx, TelephonyManager.CALL_STATE_OFFHOOK, null);
            }
        }
    }

}
