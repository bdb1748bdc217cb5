package app.cloud.model;

/** Told whether a stored cloud sign-in could be used. */
public interface AuthCallback {
	void onSuccess();

	void onFailure();
}
