package app.cloud.exception;

/** Stand-in for the Dropbox client's error of a failing server (HTTP 5xx). */
public class ServerException extends CloudException {
	public ServerException(String message) {
		super(message);
	}
}
