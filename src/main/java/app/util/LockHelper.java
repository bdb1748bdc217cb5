/*
 * Decides what a code typed into the phone dialer does. A code that matches the stored password
 * opens the lock screen or the folder screen, a fixed code sends a recovery email, and any other
 * code that starts with an asterisk goes to the unlock path. Before opening a screen it checks
 * whether a dialer is in front, by comparing recent tasks or running processes with the known
 * dialer activity names. The recovery mail is sent on a background thread, and its toasts are
 * posted back through the main looper. The call methods just forward to IntentHelper.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;
import com.meltevel.gallerylocklite.R;

public abstract class LockHelper {
	public static boolean handleSecretCode(final Context context, String secretCode, boolean sendIntent) {
		final AppPreferences prefs = new AppPreferences(context);
		// When the lock is on and the flag is clear, none of this runs and the method returns
		// false.
		if (!AppConfig.lockEnabled || prefs.isTmpFlag33()) {
			boolean unknownApp = true;
			String[] dialerNames = AppUtils2.getDialerActivityNames(context);
			// With no known dialer activities it returns false before the code is even compared.
			if (dialerNames == null || dialerNames.length == 0)
				return false;

			// Check whether the code was entered from one of the dialer apps
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT < 21) {
				unknownApp = true;
				// Looks at the two most recent tasks only. If that list is empty, unknownApp stays
				// true.
				for (ActivityManager.RecentTaskInfo recentTaskInfo : am.getRecentTasks(2, 33554432)) {
					boolean foundProcess = false;
					int i = 0;
					while (i < dialerNames.length) {
						String runningProcess = recentTaskInfo.baseIntent.getComponent().getClassName();
						// A task matches on the exact class name, on a shared prefix once the last
						// segment is dropped (com.x.dialer.Main and com.x.dialer.Dial both become
						// com.x.dialer), or on the system outgoing-call broadcaster.
						if (dialerNames[i].equals(runningProcess)
								|| stripExtension(runningProcess).startsWith(stripExtension(dialerNames[i]))
								|| "com.android.phone.OutgoingCallBroadcaster".equals(runningProcess)) {
							foundProcess = true;
							break;
						}
						i++;
						foundProcess = false;
					}
					// The loop stops at the first match, so a true value sticks. Otherwise the
					// result is whatever the last task checked gave.
					unknownApp = foundProcess;
					if (foundProcess) {
						break;
					}
				}
			} else if (Build.VERSION.SDK_INT == 21) {
				unknownApp = true;
				for (ActivityManager.RunningAppProcessInfo runningAppProcess : am.getRunningAppProcesses()) {
					boolean processFound = false;
					int i = 0;
					while (i < dialerNames.length) {
						String runningProcess = runningAppProcess.processName;
						// A dialer's class name, minus its last segment, must start with the
						// process name. For example, process com.x.dialer matches dialer
						// com.x.dialer.Dial. On levels above 21 no check runs and unknownApp stays
						// true.
						if (stripExtension(dialerNames[i]).startsWith(runningProcess)) {
							processFound = true;
							break;
						}
						i++;
						processFound = false;
					}
					unknownApp = processFound;
					if (processFound) {
						break;
					}
				}
			}

			// From stored value 114 upward, only "*" followed by the password is accepted. Below
			// that, the bare password is accepted as well.
			if ((prefs.getTmpInt32() >= 114
					&& secretCode.equals("*" + prefs.getPassword()))
					|| (prefs.getTmpInt32() < 114
					&& (secretCode.equals("*" + prefs.getPassword()) || secretCode.equals(prefs.getPassword())))) {
				if (unknownApp) {
					prefs.resetFailedUnlockCount();
					if (AppConfig.lockEnabled && prefs.isPasswordEnabled())
						AppUtils2.openLockScreen(context, "", prefs);
					else
						AppUtils2.openFolderScreen(context);
				}

				// A matching code returns true even when the dialer check kept any screen from
				// opening.
				return true;
			}

			// This is checked after the password, so it only applies when the code did not match
			// the password. It returns true whether or not the mail is sent.
			if (secretCode.equals("*#0000")) {
				if (!sendIntent)
					sendRecoveryEmail(context);
				return true;
			}

			// Any other asterisk code goes through path setup and unlockAndOpen, but the method
			// still returns false.
			if (secretCode.startsWith("*")) {
				AppUtils2.initPaths(prefs);
				AppUtils2.unlockAndOpen(context, "pwd", secretCode, false);
			}
		}

		return false;
	}

	/**
	 * Drops the last dot and what follows it, so a.b.C becomes a.b. A name with no dot makes
	 * substring throw, and the method then returns "".
	 */
	private static String stripExtension(String className) {
		String name;
		try {
			int lastDot = className.lastIndexOf(".");
			name = className.substring(0, lastDot);
		} catch (Exception e) {
			e.printStackTrace();
			name = "";
		}
		return name;
	}

	public static void sendCallState(Context context, int state, String incomingNumber) {
		IntentHelper.broadcastCallState(context, state, incomingNumber);
	}

	public static void sendOutgoingNumber(Context context, String number) {
		IntentHelper.broadcastOutgoingCall(context, number);
	}

	public static void notifyCallEvent(Context context, int i, String str, String str2) {
	}

	public static void sendRecoveryEmail(final Context context) {
		final AppPreferences prefs = new AppPreferences(context);
		String email = prefs.getRecoveryEmail();
		// With no recovery address, the toast is shown directly, so this branch expects to be
		// called on the main thread.
		if ("".equals(email)) {
			Toast toast = Toast.makeText(context, context.getResources().getString(R.string.noRecoveryEmail), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// Sending runs on a new thread. Every toast from that thread goes through
			// showToastOnMainThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					showToastOnMainThread(context, context.getResources().getString(R.string.sendingRecoveryEmail));
					String title = context.getResources().getString(R.string.recoveryEmailTitle);
					String body = TextHelper.formatResource(context, R.string.recoveryEmailBody, prefs.getPassword());
					if (AppUtils2.sendMail(context, title, body, prefs.getRecoveryEmail())) {
						showToastOnMainThread(context, TextHelper.formatResource(context, R.string.recoveryEmailSent, prefs.getRecoveryEmail()));
					} else {
						showToastOnMainThread(context, context.getResources().getString(R.string.recoveryEmailFailed));
					}
				}
			}).start();
		}
	}

	/**
	 * Posts to the main looper, so it can be called from any thread, including the mail thread
	 * above.
	 */
	public static void showToastOnMainThread(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}


}
