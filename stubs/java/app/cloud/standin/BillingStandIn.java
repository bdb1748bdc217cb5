package app.cloud.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for in-app billing. Nothing can be paid here: a purchase flow always answers unpaid
 * unless the item is already owned, and an item is owned only when a test calls setPurchase.
 * The answer of a purchase flow comes as the broadcast ACTION_PURCHASE_RESULT with the sku and
 * the response code.
 */
public class BillingStandIn {
	public static final String ACTION_PURCHASE_RESULT = "com.meltevel.gallerylocklite.billing.PURCHASE_RESULT";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_RESPONSE = "response";
	/** The response codes of the answer. */
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_UNPAID = 1;
	public static final int RESPONSE_ALREADY_OWNED = 7;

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

	/** The skus among these that are owned. */
	public static List<String> queryPurchases(Context context, List<String> skus) {
		ArrayList<String> owned = new ArrayList<String>();
		for (String sku : skus) {
			if (isOwned(context, sku)) {
				owned.add(sku);
			}
		}
		return owned;
	}

	public static boolean isOwned(Context context, String sku) {
		return store(context).getBoolean(sku, false);
	}

	/** Answers at once: already owned, or unpaid. */
	public static void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		Intent result = new Intent(ACTION_PURCHASE_RESULT);
		result.setPackage(activity.getPackageName());
		result.putExtra(EXTRA_SKU, sku);
		result.putExtra(EXTRA_RESPONSE, isOwned(activity, sku) ? RESPONSE_ALREADY_OWNED : RESPONSE_UNPAID);
		activity.sendBroadcast(result);
	}

	/** No purchase screen is ever opened, so no activity result belongs to billing. */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** For tests only: the item counts as bought. */
	public static void setPurchase(Context context, String sku) {
		store(context).edit().putBoolean(sku, true).commit();
	}
}
