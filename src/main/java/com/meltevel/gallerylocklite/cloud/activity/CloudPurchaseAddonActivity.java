/*
 * Shows the add-on purchase screen for the currently selected cloud account and starts the
 * purchase. onCreate works out the SKU from preferences (current cloud plus whether an upgrade is
 * available), queries purchases for it, and registers a receiver for purchase-result broadcasts.
 * onStart rebuilds the texts and button listeners from the same preferences. The Buy button
 * launches the purchase flow on a worker thread with the stored SKU, and the receiver checks the
 * result against that SKU and closes the screen. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the pair follows the activity's lifetime.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltevel.gallerylocklite.BaseActivity;

import java.util.ArrayList;

import app.config.AppInfo;
import app.cloud.CloudManagerFactory;
import app.cloud.CloudUtils;
import app.cloud.standin.BillingStandIn;
import com.meltevel.gallerylocklite.R;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

public class CloudPurchaseAddonActivity extends BaseActivity {
	/**
	 * SKU id computed once in onCreate; the same value is used to launch the purchase and to
	 * validate the broadcast result, so both always refer to one product.
	 */
	private String pendingPath = "";
	private String label = "";
	private boolean hasAccount = false;
	/**
	 * Passed to the purchase flow; onActivityResult here only delegates to super and does not
	 * check it.
	 */
	private final int requestCode = 10001;
	private PurchaseResultReceiver receiver = new PurchaseResultReceiver();
	private AppPreferences storage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_purchase_addon);
		// Static flag shared with CloudStorageActivity; it stays true unless the user taps Buy,
		// which clears it.
		CloudStorageActivity.skipResume = true;

		// Prepare the purchase SKU id
		storage = new AppPreferences(this);
		hasAccount = storage.isUpgradeAvailable();
		pendingPath = CloudUtils.getPurchaseSku(this, storage.getCurrentCloud(), hasAccount);

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(pendingPath);

		CloudManagerFactory.queryPurchases(this,
				skuList);

		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; the
		// matching unregister is in onDestroy.
		registerReceiver(receiver, new IntentFilter(BillingStandIn.ACTION_PURCHASE_RESULT), Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Running this in onStart rather than onCreate refreshes texts such as the usage-based
		// price line each time the screen comes back to the foreground.
		populateViews();
	}

	/**
	 * Populate the views with content.
	 */
	private void populateViews() {
		int accountType = storage.getCurrentCloud();
		String cloudName = CloudUtils.getCloudName(this, accountType);

		String firstText = getResources().getString(R.string.addon_description);
		firstText = firstText.replaceAll("@1", CloudUtils.getCloudName(this, accountType));

		ImageView cloudIcon = (ImageView) findViewById(R.id.cloud_icon);
		cloudIcon.setImageResource(CloudUtils.getCloudIcon(this, accountType));

		TextView message1 = (TextView) findViewById(R.id.addon_description_text);
		message1.setText(firstText);

		String price = "";
		// Remaining free uses are freeLimit minus the current cloud's usage; with a limit of 5 and
		// usage 5 the result is 0, so the limit-reached message is put in front of the price text.
		// "@1" in each string is replaced by the cloud name.
		if (AppInfo.freeLimit - storage.getUsageCount(storage.getCurrentCloud()) < 1) {
			String errorMsg = getResources().getString(R.string.limit_reached);
			String priceText = getResources().getString(R.string.addon_price);
			priceText = priceText.replaceAll("@1", cloudName);
			price = errorMsg + " " + priceText;
		} else {
			String priceText = getResources().getString(R.string.addon_price);
			priceText = priceText.replaceAll("@1", cloudName);
			price = priceText;
		}

		TextView priceText = (TextView) findViewById(R.id.addon_price_text);
		priceText.setText(price);

		// The upgrade notice appears only when an upgrade is available, and the layout holding the
		// upgrade button is shown only when lockEnabled is also set.
		if (storage.isUpgradeAvailable()) {
			String upgradeText = AppConfig.lockEnabled ? getResources().getString(R.string.upgrade_notice_enabled) : getResources().getString(R.string.upgrade_notice);
			upgradeText = upgradeText.replaceAll("@1", cloudName);

			TextView text2 = (TextView) findViewById(R.id.upgrade_notice_text);
			text2.setVisibility(View.VISIBLE);
			text2.setText(upgradeText);

			LinearLayout layout = (LinearLayout) findViewById(R.id.upgrade_layout);

			if (AppConfig.lockEnabled) {
				layout.setVisibility(View.VISIBLE);
			}

			// Button to upgrade to Lock Pro
			Button btnAppUpgrade = (Button) findViewById(R.id.btn_upgrade);
			btnAppUpgrade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils2.openGooglePlayPage(CloudPurchaseAddonActivity.this);
				}
			});
		}

		// Button to close the screen
		Button btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Button "Buy Addon"
		Button btnBuyAddon = (Button) findViewById(R.id.btn_buy_addon);
		btnBuyAddon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before the purchase starts, so the flag no longer reads true once the
				// user has begun buying.
				CloudStorageActivity.skipResume = false;

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Show the progress bar
						BaseActivity.showProgressBar(CloudPurchaseAddonActivity.this);

						// The purchase flow starts only when the cloud is ready; otherwise a toast
						// reports it and nothing is bought.
						if (CloudUtils.isCloudReady(CloudPurchaseAddonActivity.this)) {
							BillingStandIn.launchPurchaseFlow(CloudPurchaseAddonActivity.this, pendingPath, requestCode);

						} else {
							showToastRes(R.string.cloud_not_ready);
						}
					}
				}).start();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	   }

	class PurchaseResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {							
				// Both branches close the screen; only an invalid purchase shows the long failure
				// toast first.
				if (!CloudUtils.isPurchaseValid(CloudPurchaseAddonActivity.this, storage.getCurrentCloud(), pendingPath)) {
					showToastResLong(R.string.purchase_failed);
						
					finish();
				} else {
					finish();
				}
			} catch (Exception e) {
				// On an exception the short failure toast is shown and the screen stays open.
				e.printStackTrace();
				showToastRes(R.string.purchase_failed);
			}
		}
	}
}
