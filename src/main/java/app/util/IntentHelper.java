/*
 * Sends this app's broadcasts about phone calls and session events, and opens two outside screens.
 * The call-state and outgoing-number broadcasts are limited to this package with setPackage. The
 * two session broadcasts name no package, so any receiver that matches the action can get them.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public abstract class IntentHelper {
	public static void broadcastCallState(Context context, int state, String incomingNumber) {
		Intent intent = new Intent("com.meltevel.gallerylocklite.in.c");
		intent.setPackage(context.getPackageName());
		intent.putExtra("st", state);
		intent.putExtra("incoming_number", incomingNumber);
		context.sendBroadcast(intent);
	}

	public static void broadcastSessionClosed(Context context) {
		context.sendBroadcast(new Intent("com.meltevel.gallerylocklite.m.s.c"));
	}

	public static void broadcastSessionAction(Context context, String action) {
		Intent intent = new Intent("com.meltevel.gallerylocklite.m.s");
		intent.putExtra("action", action);
		context.sendBroadcast(intent);
	}

	public static void broadcastOutgoingCall(Context context, String number) {
		Intent intent = new Intent("com.meltevel.gallerylocklite.out.c");
		intent.setPackage(context.getPackageName());
		intent.putExtra("android.intent.extra.PHONE_NUMBER", number);
		context.sendBroadcast(intent);
	}

	public static void openOverlayPermission(Context context) {
		Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
				Uri.parse("package:" + context.getPackageName()));
		// NEW_TASK is needed because the context passed in may not be an Activity. CLEAR_TOP is
		// added on top of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void launchPluginApp(Context context) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.meltevel.gallerylocklite.plugin");
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher entry, and in that case nothing is started.
		if (launchIntent != null)
			context.startActivity(launchIntent);
	}

}
