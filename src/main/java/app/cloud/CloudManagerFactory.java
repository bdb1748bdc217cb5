package app.cloud;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import app.cloud.standin.BillingStandIn;
import app.util.AppPreferences;

/**
 * Makes the provider of the chosen cloud (1 Dropbox, 2 Google Drive) and connects to billing.
 */
public class CloudManagerFactory {

	public static CloudService create(Context context) {
		if (new AppPreferences(context).getCurrentCloud() == 1) {
			return new DropboxProvider(context);
		}
		return new GoogleDriveService(context);
	}

	/** Whether a sku is owned is asked when needed (CloudUtils.isPurchaseValid). */
	public static void queryPurchases(Activity activity, ArrayList<String> skus) {
		BillingStandIn.startSetup(activity);
	}
}
