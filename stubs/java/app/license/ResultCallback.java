package app.license;

/**
 * A stand-in for the licensing library's answer callback (the licence server can't be had here).
 * onResult carries a server answer, onSuccess a licence granted, onFailure a licence refused.
 */
public interface ResultCallback {

	void onResult(ResultData data);

	void onFailure();

	void onSuccess();

	/** A stand-in for the server's answer; the stand-in server never sends one. */
	class ResultData {
	}
}
