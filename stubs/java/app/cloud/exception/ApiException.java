package app.cloud.exception;

/**
 * Stand-in for the Dropbox client's error of a request the server refused: its HTTP status and
 * the error the server sent.
 */
public class ApiException extends CloudException {
	public final int statusCode;
	public final ErrorInfo error;

	/** The server's error: summary is its error_summary, detail its user_message. */
	public static class ErrorInfo {
		public String summary;
		public String detail;
	}

	public ApiException(int statusCode, ErrorInfo error) {
		super("HTTP " + statusCode + ": " + error.summary);
		this.statusCode = statusCode;
		this.error = error;
	}
}
