/*
 * Turns the call state carried in the "st" extra into a session broadcast sent through
 * IntentHelper.broadcastSessionAction. Any value other than the three handled states sends
 * nothing.
 */
package com.meltevel.gallerylocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import app.util.IntentHelper;

public class IncommingCallReceiver extends BroadcastReceiver{

	public String className = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle data = intent.getExtras();
		// Bundle.getInt returns 0 when the key is missing, and 0 equals CALL_STATE_IDLE, so an
		// intent without "st" resumes the session.
		int callState = data.getInt( "st" );
	   	
		// 0 resumes the session, 1 and 2 pause it
		switch ( callState ) {
		case TelephonyManager.CALL_STATE_IDLE:
			IntentHelper.broadcastSessionAction( context, "resume_by_call" );
	        break;
	        
		case TelephonyManager.CALL_STATE_RINGING:
			IntentHelper.broadcastSessionAction( context, "pause_by_call" );
			break;
	    	        
		case TelephonyManager.CALL_STATE_OFFHOOK:
			IntentHelper.broadcastSessionAction( context, "pause_by_call" );
			break;
	        
		}

	}

}
