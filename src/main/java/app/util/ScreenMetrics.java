/*
 * Sorts the screen into size buckets by its smaller dimension in dp, then scales a size value with
 * the factor set for that bucket.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public abstract class ScreenMetrics {
	public static int scaledSize(Activity activity, int value, float normalScale, float largeScale, float xlargeScale) {
		String screenBucket = getScreenBucket(activity);
		int result = 0;
		// NORMAL screens get the value unchanged. The int casts below drop any fraction, for
		// example 100 × 1.15 gives 114.
		if ("NORMAL".equals(screenBucket)) {
			return value;
		}
		if ("NORMAL_360DP".equals(screenBucket)) {
			result = (int) (value * normalScale);
		} else {
			if ("NORMAL_384DP".equals(screenBucket)) {
				// 384dp screens use the normal scale enlarged by 7%
				return (int) (value * (normalScale * 1.07d));
			}

			if ("LARGE".equals(screenBucket)) {
				return (int) (value * largeScale);
			}

			if ("XLARGE".equals(screenBucket)) {
				return (int) (value * xlargeScale);
			}
		}
		return result;
	}

	public static int getDensityDpi(Context context) {
		// "window" is the value of Context.WINDOW_SERVICE.
		Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		defaultDisplay.getMetrics(displayMetrics);
		return displayMetrics.densityDpi;
	}

	public static String getScreenBucket(Context context) {
		// The bucket is chosen from the smaller screen dimension, converted from pixels to dp.
		int value = AppUtils2.pxToDp(context, ThumbnailMaker.getSmallerScreenDimension(context));
		if (value < 400) {
			// Only exactly 360 or 384 get their own bucket. For example, 392 falls to NORMAL.
			if (value == 360) {
				return "NORMAL_360DP";
			}
			if (value == 384) {
				return "NORMAL_384DP";
			}

			return "NORMAL";
		}

		// Widths from 400 to 719 dp are LARGE, and 720 dp and up are XLARGE.
		if (value >= 720) {
			return "XLARGE";
		}

		return "LARGE";
	}
}
