/*
 * Prepares shared state when the process starts. attachBaseContext initialises RemoteClient before
 * onCreate. onCreate stores the instance and creates AppPreferences, then runs first-start setup,
 * the upgrade check and the permission-set switch, in that order.
 */
package com.meltevel.gallerylocklite;

import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import client.RemoteClient;

import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils;

public class GalleryApplication extends MultiDexApplication {
	AppPreferences prefs;

	public void resumeSession() {
		// Acts only on first start; later launches leave these preferences untouched.
		if (prefs.isFirstStart()) {
			prefs.enableAndResetLogin();
			if (AppConfig.lockEnabled) {
				prefs.setTmpExpiryTime();
			}
			prefs.setTmpTimestamp14();
			prefs.setTmpInt32(this);
			prefs.setFolderViewMode("focus");
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		RemoteClient.init(this);
	}
	public void checkUpgrade() {
		// A stored -1 skips the upgrade steps. Example: stored 140 and installed 150 disables
		// stealth mode. FolderActivity stores 150 after its migrations have compared with 140.
		if (prefs.getVersionCode() != -1
				&& prefs.getVersionCode() < AppUtils.getVersionCode(getApplicationContext())) {
			if (prefs.getVersionCode() < 144) {
				prefs.disableStealthMode();
			}
			if (AppConfig.DEBUG) {
				AppUtils.showCenteredToast(this, "업그레이드 수행됨");
			}
		}
	}
	private static GalleryApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// prefs must exist before resumeSession and checkUpgrade, because both dereference it.
		prefs = new AppPreferences(this);
		resumeSession();
		checkUpgrade();
		applyAndroid13Fix();
	}
	private void applyAndroid13Fix() {
		// The swap happens once per process; it replaces storagePermissions before any of it is
		// read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Android 13+ uses the media permission set
			AppConfig.storagePermissions = AppConfig.mediaPermissions;
		}
	}
}
