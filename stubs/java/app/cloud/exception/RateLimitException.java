package app.cloud.exception;

/** Stand-in for the Dropbox client's error of too many requests (HTTP 429). */
public class RateLimitException extends CloudException {
	public RateLimitException(String message) {
		super(message);
	}
}
