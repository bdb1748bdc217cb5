package com.meltevel.gallerylocklite;

import android.os.Bundle;

/**
 * The WatchDog screen opened from the folder screen and settings; it shows its title and
 * counts its interstitials (AppPreferences.shouldShowInterstitial).
 */
public class WatchDogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watchdog_activity);
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadInterstitialAd("");
	}
}
