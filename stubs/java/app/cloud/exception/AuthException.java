package app.cloud.exception;

/** Stand-in for the Dropbox client's error of a missing or revoked token (HTTP 401). */
public class AuthException extends ApiException {
	public AuthException(int statusCode, ErrorInfo error) {
		super(statusCode, error);
	}
}
