package ads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A stand-in for an ad SDK's banner view. Ads are not rebuilt: the banner loads nothing and
 * leaves its container empty.
 */
public class AdView {

	private final Context context;
	private final String type;
	private ViewGroup container;

	public AdView(Context context, String type) {
		this.context = context;
		this.type = type;
	}

	public void loadInto(ViewGroup container) {
		this.container = container;
	}

	public void pause() {
	}

	public void destroy() {
		container = null;
	}
}
