package app.cloud.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stand-in for in-app billing. Nothing can be paid here: a purchase flow buys nothing and
 * answers at once with the broadcast ACTION_PURCHASE_RESULT; an item is owned only when a test
 * calls setPurchase.
 */
public class BillingStandIn {
	public static final String ACTION_PURCHASE_RESULT = "com.meltevel.gallerylocklite.billing.PURCHASE_RESULT";

	private static volatile boolean ready;

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("billing_standin", Context.MODE_PRIVATE);
	}

	public static void startSetup(Context context) {
		ready = true;
	}

	public static boolean isReady() {
		return ready;
	}

	public static boolean isOwned(Context context, String sku) {
		return store(context).getBoolean(sku, false);
	}

	public static void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		activity.sendBroadcast(new Intent(ACTION_PURCHASE_RESULT).setPackage(activity.getPackageName()));
	}

	/** For tests only: the item counts as bought. */
	public static void setPurchase(Context context, String sku) {
		store(context).edit().putBoolean(sku, true).commit();
	}
}
