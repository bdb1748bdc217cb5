package app.util;

/** The keys AppDialogs hands to AppUtils2.noOp after taking a photo, recording a video and a backup. */
public final class ConfigKeys {

	public static final String key16 = "key16";
	public static final String key17 = "key17";
	public static final String key23 = "key23";

	private ConfigKeys() {
	}
}
