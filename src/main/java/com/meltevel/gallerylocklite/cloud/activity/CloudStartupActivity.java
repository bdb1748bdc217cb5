/*
 * Lets the user pick one of two cloud services and start cloud storage with it. Tapping an option
 * stores that view's tag as text and relabels the start button with the service name. Start
 * refuses until an option is chosen and while there is no network. After that it saves the choice
 * as the current cloud, clears the drive account, starts cloud storage and closes.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltevel.gallerylocklite.BaseActivity;

import app.cloud.CloudUtils;
import com.meltevel.gallerylocklite.R;
import app.util.AppUtils2;

public class CloudStartupActivity extends BaseActivity {
	/**
	 * Empty means no option has been picked yet; planClickListener fills it from the tapped view's
	 * tag.
	 */
	private String selectedPlan = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloud_startup);

		Button btnStartup = (Button) findViewById(R.id.btn_start);
		btnStartup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection shows a prompt toast and saves nothing.
				if ("".equals(selectedPlan)) {
					showToastRes(R.string.select_cloud_prompt);
				} else {
					// Verify connection
					if (!AppUtils2.hasNetworkConnection(CloudStartupActivity.this)) {
						AppUtils2.showToastOnUiThread(CloudStartupActivity.this, R.string.no_network_connection);
						return;
					}

					// The tag text is parsed into the cloud type; "1" and "2" are the values the
					// option listener handles.
					settings.setCurrentCloud(Integer.parseInt(selectedPlan));
					// Clears any drive account saved earlier so that the new cloud choice starts
					// without one.
					settings.setDriveAccount("");

					CloudUtils.startCloudStorage(CloudStartupActivity.this);
					finish();
				}
			}
		});

		// Cancel button
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Add event click
		findViewById(R.id.first_cloud_option).setOnClickListener(planClickListener);
		findViewById(R.id.second_cloud_option).setOnClickListener(planClickListener);
		TextView txtURLDropbox = (TextView) findViewById(R.id.dropbox_link_text);
		txtURLDropbox.setText(Html.fromHtml("<a href=\"http://bit.ly/12r7Gy7\">http://bit.ly/12r7Gy7</a>"));
		// LinkMovementMethod makes the HTML anchor in this text view respond to taps.
		txtURLDropbox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private View.OnClickListener planClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Adding "" turns the tag object into its string. Tag "2" labels the button with the
			// Google Drive name and "1" with the Dropbox name; any other tag is still stored but
			// leaves the label unchanged.
			selectedPlan = v.getTag() + "";
			Button btnStartup = (Button) findViewById(R.id.btn_start);

			if ("2".equals(selectedPlan)) {
				btnStartup.setText(((TextView) findViewById(R.id.google_drive_label)).getText() + " " + getResources().getString(R.string.start_button_suffix));
			} else if ("1".equals(selectedPlan)) {
				btnStartup.setText(((TextView) findViewById(R.id.dropbox_label)).getText() + " " + getResources().getString(R.string.start_button_suffix));
			}

			vibrateShort();
			// Vibrates and animates the start button so the user sees which option was picked.
			btnStartup.startAnimation(animation);
		}
	};
}
