package client;

import android.app.Application;

/**
 * A stand-in for the crash-report client that the application sets up in attachBaseContext.
 * Crash reports are not sent anywhere here: init only keeps the application it was given.
 */
public final class RemoteClient {

	private static Application application;

	private RemoteClient() {
	}

	public static void init(Application app) {
		application = app;
	}
}
