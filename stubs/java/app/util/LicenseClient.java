package app.util;

import android.content.Context;

import app.license.LicenseRequest;
import app.license.ResultCallback;

/**
 * A stand-in for the licensing library's client. Its licence server can't be had, so every
 * check is refused: verify answers onFailure, on a worker thread as the library answers.
 */
public class LicenseClient {

	public LicenseClient(Context context, LicenseRequest policy, String publicKey) {
	}

	public void verify(final ResultCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				callback.onFailure();
			}
		}).start();
	}
}
