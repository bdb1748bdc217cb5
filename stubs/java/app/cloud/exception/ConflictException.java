package app.cloud.exception;

/** Stand-in for the Dropbox client's error of a path that is already taken (HTTP 409 path/conflict). */
public class ConflictException extends ApiException {
	public ConflictException(int statusCode, ErrorInfo error) {
		super(statusCode, error);
	}
}
