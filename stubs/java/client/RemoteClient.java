package client;

import android.app.Application;

/**
 * A stand-in for the crash-report client that the application sets up in attachBaseContext.
 * Crash reports are not sent anywhere here: init does nothing.
 */
public final class RemoteClient {

	private RemoteClient() {
	}

	public static void init(Application app) {
	}
}
