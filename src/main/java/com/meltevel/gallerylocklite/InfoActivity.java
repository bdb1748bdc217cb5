/*
 * Fills the info screen: sets the title, adds the version name to the version text and makes links
 * in it clickable. It wires the video and rate buttons, and it shows a paid-version section only
 * for some builds. All behaviour is set up once in onCreate.
 */
package com.meltevel.gallerylocklite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltevel.gallerylocklite.view.ImageTextButton;


import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.Vendor;

/**
 * Gallery Lock Information 
 */
public class InfoActivity extends BaseActivity {

	@Override
	public void refreshTitle() {
		((TextView) findViewById(R.id.titleText)).setText(getResources().getString(R.string.infoTitle));
	}

	private AppPreferences appPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoActivity);

		refreshTitle();

		appPrefs = new AppPreferences(this);

		String version = AppUtils2.getVersionName(this);

		TextView tvVersionInfo = (TextView) findViewById(R.id.versionText);
		// The version is appended to the layout's existing text, for example an existing label
		// plus " v" and the version name.
		tvVersionInfo.setText(tvVersionInfo.getText() + " v" + version);
		tvVersionInfo.setMovementMethod(LinkMovementMethod.getInstance());

		// The paid-version section is shown only when AppConfig.lockEnabled is set and the vendor
		// string is "GOOGLE" or "SKT"; otherwise it keeps the visibility set in the layout.
		if (AppConfig.lockEnabled && ("GOOGLE".equals(Vendor.vendor) || "SKT".equals(Vendor.vendor))) {
			LinearLayout mGetProLayout = (LinearLayout) findViewById(R.id.getProLayout);
			mGetProLayout.setVisibility(View.VISIBLE);

			ImageTextButton getPaidVerButton = (ImageTextButton) findViewById(R.id.getPaidVersionButton);
			getPaidVerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils2.openGooglePlayPage(v.getContext());
				}
			});
		}

		ImageTextButton videoButton = (ImageTextButton) findViewById(R.id.videoButton);
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The region check picks which of two video pages opens in a viewer app.
				if (AppUtils2.isKoreaRegion(InfoActivity.this)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=if7tmyPWV1E")));
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=YPHDcnwUC6E")));
				}
			}
		});

		ImageTextButton rateUsButton = (ImageTextButton) findViewById(R.id.rateUsButton);
		rateUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For any other vendor string no page opens.
				if ("GOOGLE".equals(Vendor.vendor)) {
					AppUtils2.openMarketPage(InfoActivity.this);
				} else if ("SKT".equals(Vendor.vendor)) {
					AppUtils2.openSktRatingPage(InfoActivity.this);
				}
				// Runs on every tap, whatever the vendor, so the poll is marked never to show
				// again.
				appPrefs.markPollNeverShown();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
