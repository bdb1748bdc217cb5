/*
 * Broadcast receiver that dispatches on the integer extra action. Action 0 shows a centered toast
 * echoing msg; 101 forwards tp, pn and msg to LockHelper.notifyCallEvent; 102 passes st and pn to
 * sendCallState; 103 passes pn to sendOutgoingNumber. Intents without extras are ignored.
 */
package com.meltevel.gallerylocklite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppUtils;
import app.util.LockHelper;

public class PluginCommunicator extends BroadcastReceiver {
	private Context context;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		this.context = context;
		
		if (intent == null)
			return;

		final Bundle extras = intent.getExtras();
		if (extras == null)
			return;
	
		// getInt returns 0 when action is absent, so such an intent takes the echo branch.
		int act = extras.getInt("action");
		
		switch (act) {
			case 0: // echo
				String msg = extras.getString("msg");
				AppUtils.showCenteredToast(this.context, "Received Echo : " + msg);
				break;
			case 101:
				int tp = extras.getInt("tp");
				String pn = extras.getString("pn");
				String longmsg = extras.getString("msg");
				
				LockHelper.notifyCallEvent(this.context, tp, pn, longmsg);
				break;
			case 102:
				LockHelper.sendCallState(context, extras.getInt("st"), extras.getString("pn"));
				break;
				
			case 103: {
				LockHelper.sendOutgoingNumber(context, extras.getString("pn"));
			}
				
		}
	}

}
