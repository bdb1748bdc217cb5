package app.config;

/**
 * Constants shared by the cloud screens, the transfer service and the settings: broadcast actions and
 * the number of free cloud transfers. Names that callers send and receive under differ but hold one value.
 */
public final class AppInfo {

	/** Number of files that may be transferred per cloud without the add-on. */
	public static final int MAX_FREE_COUNT = 100;
	public static final int freeLimit = MAX_FREE_COUNT;
	public static final int IMPORT_LIMIT = MAX_FREE_COUNT;

	/** Log out of the current cloud (sent by the cloud settings, received by the cloud screen). */
	public static final String ACTION_LOGOUT = "com.meltevel.gallerylocklite.cloud.LOGOUT";
	public static final String BROADCAST_ACTION = ACTION_LOGOUT;

	/** The cloud is signed in and ready: reload the remote folders, rebuild the service's session. */
	public static final String ACTION_SYNC = "com.meltevel.gallerylocklite.cloud.SYNC";
	public static final String DRIVE_READY_ACTION = ACTION_SYNC;
	public static final String SETUP_ACTION = ACTION_SYNC;

	/** Cancel every transfer and stop the transfer service. */
	public static final String CANCEL_ACTION = "com.meltevel.gallerylocklite.cloud.CANCEL";

	/** Bind action of the transfer service. */
	public static final String ACTION_CLOUD_SERVICE = "com.meltevel.gallerylocklite.cloud.FileTransferService";

	private AppInfo() {
	}
}
