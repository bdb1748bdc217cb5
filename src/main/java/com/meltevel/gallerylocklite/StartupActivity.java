/*
 * Decides on each resume whether the app may skip this screen, and otherwise waits for the button.
 * The button runs proceed, which asks first for the runtime storage permissions, then on API 30
 * and later opens the system all-files-access screen. Only when both are held does it call goOn.
 * The permission callback calls proceed again, so the two requests follow one another. goOn
 * prepares the storage directory, opens the lock or folder screen and finishes this activity.
 */
package com.meltevel.gallerylocklite;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.PermissionUtils;

/**
 * The first-run and permission screen: asks for the storage permission set and, on API 30+,
 * all-files access, then goes on as the launcher does (lock screen or folder screen).
 */
public class StartupActivity extends AppCompatActivity {

	private static final int REQUEST_PERMISSIONS = 1;

	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_activity);
		message = (TextView) findViewById(R.id.startupMessage);
		findViewById(R.id.startupButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				proceed();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipping the button needs both grants and a start that is not the first, so a first
		// start always stops on this screen. Coming back from the all-files settings screen also
		// passes through here and checks again.
		if (hasPermissions() && hasAllFilesAccess() && !new AppPreferences(this).isFirstStart()) {
			goOn();
		}
	}

	private boolean hasPermissions() {
		return PermissionUtils.hasPermissions(this, AppConfig.storagePermissions);
	}

	private boolean hasAllFilesAccess() {
		// Below API 30 there is no all-files permission, so it counts as held. The short-circuit
		// also keeps isExternalStorageManager, which exists only from API 30, from being called on
		// older versions.
		return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
	}

	/** Asks for what is still missing, or goes on when nothing is. */
	private void proceed() {
		if (!hasPermissions()) {
			ActivityCompat.requestPermissions(this, AppConfig.storagePermissions, REQUEST_PERMISSIONS);
		} else if (!hasAllFilesAccess()) {
			// The package: URI opens this app's own entry on the settings screen.
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} else {
			goOn();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_PERMISSIONS) {
			return;
		}
		// Grants are checked again rather than read from grantResults; on success proceed moves on
		// to the all-files step or to goOn.
		if (hasPermissions()) {
			proceed();
		} else {
			message.setText(R.string.startup_permissions_denied);
		}
	}

	private void goOn() {
		AppPreferences prefs = new AppPreferences(this);
		AppUtils2.initStorageDirectory(this);
		if (prefs.isPasswordEnabled()) {
			AppUtils2.openLockScreen(this, "", prefs);
		} else {
			AppUtils2.openFolderScreen(this);
		}
		// Finishing takes this screen off the back stack, so Back from the next screen does not
		// return to it.
		finish();
	}
}
