package ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A stand-in for an ad SDK's banner view. Ads are not rebuilt: the banner loads nothing and
 * leaves its container empty.
 */
public class AdView {

	public AdView(Context context, String type) {
	}

	public void loadInto(ViewGroup container) {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
