package ads;

import android.content.Context;

/**
 * A stand-in for an ad SDK's interstitial. Ads are not rebuilt: it loads nothing and is never
 * shown.
 */
public class InterstitialAd {

	private final Context context;
	private final String type;

	public InterstitialAd(Context context, String type) {
		this.context = context;
		this.type = type;
	}

	public void load() {
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
	}
}
