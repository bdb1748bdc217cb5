/*
 * Reads each outgoing-call broadcast and treats the dialed number as a possible secret code. It
 * first lists the activities that handle ACTION_DIAL and checks whether one of the two most recent
 * tasks belongs to one of them. The saved password code resets the failed-unlock count and opens
 * the lock or folder screen, but only when a dialer task was found. "*#0000" starts a recovery
 * email. Any other number starting with "*" is passed to unlockAndOpen. Matched codes clear the
 * result data, so that number is not dialed.
 */
package com.meltevel.gallerylocklite.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.meltevel.gallerylocklite.PasswordActivity;
import com.meltevel.gallerylocklite.R;
import com.meltevel.gallerylocklite.pattern.LockSettings;

import java.util.List;

import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;
import app.util.LockHelper;
import app.util.TextHelper;

public class DialInvokeReceiver extends BroadcastReceiver {

	/**
	 * Reloaded at the start of every onReceive, so it always reflects the current preferences.
	 */
	AppPreferences settings;

	/**
	 * Returns the text before the last dot, e.g. "a.b.Dial" gives "a.b". With no dot, substring
	 * throws, and the method returns "".
	 */
	private String stripExtension(String s) {
		String trim = "";
		try {
			trim = s.substring(0, s.lastIndexOf("."));
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return trim;
	}

	private void launchPasswordScreen(Context context) {
		final LockSettings patternChecker = new LockSettings(
				context.getContentResolver(), context.getApplicationContext());
		if (settings.isUsePattern() && patternChecker.savedPatternExists()) {
			Intent pwdIntent = new Intent(context,
					com.meltevel.gallerylocklite.PatternPasswordActivity.class);
			pwdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pwdIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			pwdIntent.putExtra("package_name",
					com.meltevel.gallerylocklite.MainActivity.class
							.getPackage().getName());
			context.startActivity(pwdIntent);
		} else {
			Intent pwdIntent = new Intent(context,
					PasswordActivity.class);
			pwdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pwdIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			pwdIntent.putExtra("package_name",
					com.meltevel.gallerylocklite.MainActivity.class
							.getPackage().getName());
			context.startActivity(pwdIntent);
		}
	}

	private void sendPasswordEmail(Context context) {
		if ("".equals(settings.getRecoveryEmail())) {
			Toast toast = Toast.makeText(
					context,
					context.getResources().getString(
							R.string.msg_err_not_set_email), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		Toast toast = Toast.makeText(
				context,
				context.getResources()
						.getString(R.string.msg_progressing),
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		LockHelper.sendRecoveryEmail(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		settings = new AppPreferences(context);

		// check if dialer enabled
		if (AppConfig.lockEnabled && !settings.isTmpFlag33()) {
			// The lite build acts only once flag 33 is set, as LockHelper.handleSecretCode.
			return;
		}

		String[] dialerActs = null;
		// get names of real dial activities
		List<ResolveInfo> dialerActivityList = context.getPackageManager()
				.queryIntentActivities(
						new Intent(android.content.Intent.ACTION_DIAL), 0);
		// Holds one class name per dial-handling activity, in the order the package manager
		// returns them.
		dialerActs = new String[dialerActivityList.size()];
		int ix = 0;
		for (ResolveInfo appInfo : dialerActivityList) {
			dialerActs[ix++] = appInfo.activityInfo.name;
		}
		if (dialerActs == null || dialerActs.length == 0) {
			// With no dial-capable activity installed, no code is acted on at all.
			return;
		}
		// stays true when there are no recent tasks
		boolean found = true;

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most two recent tasks, so only the newest tasks are compared.
		List<ActivityManager.RecentTaskInfo> taskInfo = activityManager
				.getRecentTasks(2, 33554432);

		// A task matches on the exact class name, on a shared prefix up to the last dot, or on the
		// outgoing-call broadcaster. A non-match sets found to false, and only a match breaks both
		// loops. So found ends true only if some task matched; an empty task list leaves it at its
		// initial true.
		for (ActivityManager.RecentTaskInfo info : taskInfo) {
			for (int i = 0; i < dialerActs.length; i++) {
				String taskClass = info.baseIntent.getComponent().getClassName();
				if (dialerActs[i].equals(taskClass)
						|| stripExtension(taskClass).startsWith(
								stripExtension(dialerActs[i]))
						|| "com.android.phone.OutgoingCallBroadcaster"
								.equals(taskClass)) {
					found = true;
					break;
				}
				found = false;
			}
			if (found)
				break;
		}

		// get the number
		String phoneNumber = TextHelper.defaultIfNull(intent
				.getStringExtra(Intent.EXTRA_PHONE_NUMBER), "");

		// only open the secure area if exact code entered
		if ((settings.getVersionCode() >= 114 && phoneNumber.equals("*"
				+ settings.getPassword()))
				|| (settings.getVersionCode() < 114 && (phoneNumber.equals("*"
						+ settings.getPassword()) || phoneNumber
						.equals((settings.getPassword()))))) {

			if (found) {
				settings.resetFailedUnlockCount();

				if (AppConfig.lockEnabled && settings.isPasswordEnabled()) {
					AppUtils2.openLockScreen(context, "", settings);
				} else {
					AppUtils2.openFolderScreen(context);
				}
			}
			// Null result data cancels the outgoing call, so the secret code is never actually
			// dialed.
			setResultData(null);
		}
		// send the password recovery email
		else if (phoneNumber.equals("*#0000")) {
			// With no recovery email set, only an error toast is shown and no mail is sent.
			if ("".equals(settings.getRecoveryEmail())) {
				Toast toast = Toast.makeText(
						context,
						context.getResources().getString(
								R.string.msg_err_not_set_email),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Toast toast = Toast.makeText(context, context.getResources()
						.getString(R.string.msg_progressing),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				LockHelper.sendRecoveryEmail(context);
			}
			setResultData(null);
		}

		else {
			// Other "*" codes leave the result data untouched, so the call goes on as dialed.
			// initPaths runs first so unlockAndOpen uses the current storage paths.
			if (phoneNumber.startsWith("*")) {
				AppUtils2.initPaths(settings);
				AppUtils2.unlockAndOpen(context, "pwd", phoneNumber, false);
				return;
			}
		}

	}
}
