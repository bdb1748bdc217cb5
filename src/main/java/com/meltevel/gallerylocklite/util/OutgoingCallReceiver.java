/*
 * Stores the number being dialled in a shared static field and hands it to
 * LockHelper.handleSecretCode together with the context and false.
 */
package com.meltevel.gallerylocklite.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.LockHelper;
import app.util.TextHelper;

public class OutgoingCallReceiver extends BroadcastReceiver {
	
	public static String outgoingNumber = "";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		if( intent == null )
			return;
		
		// A missing phone-number extra becomes an empty string, so outgoingNumber is never null
		// after this line runs.
		outgoingNumber  = TextHelper.defaultIfNull(intent.getStringExtra("android.intent.extra.PHONE_NUMBER"), "");
		
		LockHelper.handleSecretCode( context, outgoingNumber, false );
			
	}

}
