package app.cloud.session;

/**
 * Stand-in for the Dropbox client's session: the server roots and the access token of the
 * signed-in user (none: not linked).
 */
public class DropboxSession {
	private final String apiRoot;
	private final String contentRoot;
	private String accessToken;

	public DropboxSession(String apiRoot, String contentRoot, String accessToken) {
		this.apiRoot = apiRoot;
		this.contentRoot = contentRoot;
		this.accessToken = accessToken;
	}

	public boolean isLinked() {
		return accessToken != null && !"".equals(accessToken);
	}

	/** Forgets the token. */
	public void unlink() {
		accessToken = null;
	}

	public String getApiRoot() {
		return apiRoot;
	}

	public String getContentRoot() {
		return contentRoot;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
