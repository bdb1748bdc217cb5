package ads;

import android.content.Context;

/**
 * A stand-in for an ad SDK's interstitial. Ads are not rebuilt: it loads nothing and is never
 * shown.
 */
public class InterstitialAd {

	public InterstitialAd(Context context, String type) {
	}

	public void load() {
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
	}
}
