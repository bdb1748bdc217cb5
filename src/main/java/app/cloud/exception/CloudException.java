package app.cloud.exception;

/**
 * A cloud call that failed: the request, the server's answer or the session.
 */
public class CloudException extends Exception {

	public CloudException(String message) {
		super(message);
	}

	public CloudException(String message, Throwable cause) {
		super(message, cause);
	}
}
