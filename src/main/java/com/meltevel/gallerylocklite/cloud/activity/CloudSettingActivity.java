/*
 * Builds the cloud settings screen from a preferences resource and the active CloudService held
 * statically by CloudStorageActivity. Without a service the activity closes at once. Otherwise it
 * fills in the account entry, wires logout to a confirmation dialog, sets up a buy-add-on entry
 * that is removed once the add-on is purchased, and sets the client-link summary by cloud type.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import app.cloud.CloudService;
import app.cloud.model.AccountInfo;
import app.config.AppInfo;
import app.cloud.CloudUtils;
import com.meltevel.gallerylocklite.R;
import app.util.AppDialogs;
import app.util.AppPreferences;

public class CloudSettingActivity extends PreferenceActivity {
	public int accountType;
	private AppPreferences storage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.cloud_settings);
		storage = new AppPreferences(this);
		accountType = storage.getCurrentCloud();
		String price = "";

		CloudStorageActivity.skipResume = true;
		CloudService service = CloudStorageActivity.cloudManager;

		// The return matters: the code below calls methods on the service and would fail on null.
		if (service == null) {
			finish();
			return;
		}

		AccountInfo accountInfo = service.getAccountInfo();

		// Set account information
		if (accountInfo != null) {
			Preference preAccountInfo = findPreference("account_info");

			preAccountInfo.setTitle(CloudUtils.getAccountLabel(this) + " " + getResources().getString(R.string.account_info_title));
			preAccountInfo.setSummary(" " + accountInfo.getAccountName() + "\n " + accountInfo.getAccountDetail());

			// Type 1 gets the Dropbox icon and type 2 the Google Drive icon; any other type leaves
			// the icon unset.
			switch (accountType) {
			case 1:
				preAccountInfo.setIcon(R.drawable.dropbox_icon);
				break;

			case 2:
				preAccountInfo.setIcon(R.drawable.google_drive_icon);
				break;
			}

			getPreferenceScreen().addPreference(preAccountInfo);
			}
		
		Preference preLogout = findPreference("logout");
		preLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				AppDialogs.showSendBroadcastConfirm(CloudSettingActivity.this);
				// Returning false lets the preference's default click handling run as well.
				return false;
			}
		});

		// Set up buy addon
		String label = getResources().getString(R.string.buy_addon_title);
		String cloudName = CloudUtils.getCloudName(this, accountType);

		// Same rule as the purchase screen: when the remaining free uses drop below 1, the limit
		// message comes before the price text.
		if (AppInfo.freeLimit - storage.getUsageCount(storage.getCurrentCloud()) < 1) {
			String priceLabel = getResources().getString(R.string.limit_reached);
			price = priceLabel + " " + getResources().getString(R.string.addon_price).replaceAll("@1", cloudName);
		} else {
			price = getResources().getString(R.string.addon_price);
			price = price.replaceAll("@1", cloudName);
		}

		Preference buyAddon = findPreference("buy_addon");

		buyAddon.setTitle(label);
		buyAddon.setSummary(price);
		buyAddon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference src) {
				CloudUtils.openPurchasePage(CloudSettingActivity.this);
				return false;
			}
		});

		// Once the add-on is bought, the entry is removed from the "pref_cloud" category, so its
		// listener can no longer be reached.
		if (CloudUtils.isAddonPurchased(this, storage.getCurrentCloud())) {
			((PreferenceCategory) findPreference("pref_cloud")).removePreference(buyAddon);
		}
		
		Preference pcClientLink = findPreference("pc_client_link");
		// The price variable is reused for the link summary; "@1" becomes a fixed web address
		// chosen by cloud type, and only types 1 and 2 change it.
		if (storage.getCurrentCloud() == 2) {
			price = getResources().getString(R.string.pc_client_link_summary).replaceAll("@1", "http://drive.google.com");
		} else if (storage.getCurrentCloud() == 1) {
			price = getResources().getString(R.string.pc_client_link_summary).replaceAll("@1", "http://bit.ly/cVPh92");
		}
		
		pcClientLink.setSummary(price);
	}
}
