package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The full edition's licence check: asks the licensing library through LicenseChecker, and
 * AppActionCallback records the answer (noti_icon2, the failure count, the check time).
 */
public class UpgradeChecker {

	private final Context context;

	public UpgradeChecker(Context context) {
		this.context = context;
	}

	public void checkUpgrade() {
		new LicenseChecker().checkLicense(context.getContentResolver(), context, context.getPackageName(),
				new AppActionCallback(context, new Handler(Looper.getMainLooper())));
	}
}
