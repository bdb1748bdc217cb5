package app.util;

/** The keys AppDialogs hands to AppUtils2.noOp after taking a photo, recording a video and a backup. */
public final class ConfigKeys {

	public static final String photoTaken = "key16";
	public static final String videoRecorded = "key17";
	public static final String backupStarted = "key23";

	private ConfigKeys() {
	}
}
