/*
 * Every request is an HTTP POST built by open() with the session's bearer token. rpc() sends a
 * JSON body to the API root, while upload and download pass their argument as ASCII-only JSON in
 * the Dropbox-API-Arg header to the content root. error() turns any status other than 200 into an
 * exception: 401 gives AuthException, 409 with "/conflict" in the summary gives ConflictException,
 * 429 gives RateLimitException, 500 and up gives ServerException, and anything else gives
 * ApiException. getMetadata pages through list_folder and its continue call until has_more is
 * false or fileLimit children are held.
 */
package app.cloud.dropbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.cloud.exception.ApiException;
import app.cloud.exception.AuthException;
import app.cloud.exception.CloudException;
import app.cloud.exception.ConflictException;
import app.cloud.exception.RateLimitException;
import app.cloud.exception.ServerException;
import app.cloud.session.DropboxSession;

/**
 * Stand-in for the Dropbox client the provider was written against: the same calls, made over
 * HTTP to the Dropbox API v2 endpoints under the session's roots (files/get_metadata,
 * files/list_folder, files/create_folder_v2, files/upload, files/download,
 * users/get_current_account, users/get_space_usage) with the session's token.
 */
public class DropboxApi {
	private final DropboxSession session;

	public DropboxApi(DropboxSession session) {
		this.session = session;
	}

	public DropboxSession getSession() {
		return session;
	}

	/** A file or folder; its path is below the root, without a leading slash ("Photos/a.jpg"). */
	public static class RemoteEntry {
		public List children;
		public boolean deleted;
		public boolean directory;
		public long size;
		private String path = "";

		public String getPath() {
			return path;
		}
	}

	/** The account: its name, the bytes used and the bytes allowed. */
	public static class Account {
		public String displayName;
		public long usedBytes;
		public long quotaBytes;
	}

	/** An upload: finish() sends it and waits; cancel() from another thread stops it. */
	public class UploadHandle {
		private final String path;
		private final InputStream in;
		private final long length;
		private final TransferListener listener;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		UploadHandle(String path, InputStream in, long length, TransferListener listener) {
			this.path = path;
			this.in = in;
			this.length = length;
			this.listener = listener;
		}

		public void finish() throws CloudException {
			try {
				HttpURLConnection c = open(session.getContentRoot() + "/2/files/upload");
				connection = c;
				c.setRequestProperty("Content-Type", "application/octet-stream");
				c.setRequestProperty("Dropbox-API-Arg", headerJson(new JSONObject().put("path", apiPath(path))
						.put("mode", "add").put("autorename", false)));
				c.setFixedLengthStreamingMode(length);
				OutputStream out = c.getOutputStream();
				byte[] buffer = new byte[8192];
				long sent = 0;
				long sentAtLastReport = 0;
				long lastReport = System.currentTimeMillis();
				int n;
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					long now = System.currentTimeMillis();
					if (listener != null && now - lastReport >= listener.getIntervalMillis()) {
						listener.onProgress(sent, sent - sentAtLastReport);
						sentAtLastReport = sent;
						lastReport = now;
					}
				}
				if (cancelled) {
					throw new CloudException("upload cancelled");
				}
				out.close();
				readJson(c);
			} catch (IOException e) {
				throw new CloudException(cancelled ? "upload cancelled" : String.valueOf(e.getMessage()), e);
			} catch (JSONException e) {
				throw new CloudException("bad answer", e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/** The bytes of a download; closing it ends the request. */
	public static class DownloadStream extends FilterInputStream {
		private final HttpURLConnection connection;

		DownloadStream(HttpURLConnection connection) throws IOException {
			super(connection.getInputStream());
			this.connection = connection;
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * The entry of the path ("/" is the root); with list, a folder's children (at most
	 * fileLimit) too.
	 */
	public RemoteEntry getMetadata(String path, int fileLimit, String hash, boolean list, String rev) throws CloudException {
		String p = apiPath(path);
		try {
			RemoteEntry entry;
			if ("".equals(p)) {
				entry = new RemoteEntry();
				entry.directory = true;
			} else {
				entry = toEntry(rpc("files/get_metadata", new JSONObject().put("path", p)));
			}
			if (list && entry.directory) {
				ArrayList children = new ArrayList();
				JSONObject page = rpc("files/list_folder", new JSONObject().put("path", p));
				while (true) {
					JSONArray entries = page.getJSONArray("entries");
					for (int i = 0; i < entries.length() && children.size() < fileLimit; i++) {
						children.add(toEntry(entries.getJSONObject(i)));
					}
					if (!page.optBoolean("has_more") || children.size() >= fileLimit) {
						break;
					}
					page = rpc("files/list_folder/continue", new JSONObject().put("cursor", page.getString("cursor")));
				}
				entry.children = children;
			}
			return entry;
		} catch (JSONException e) {
			throw new CloudException("bad answer", e);
		}
	}

	/** Creates the folder; its entry. */
	public RemoteEntry createFolder(String path) throws CloudException {
		try {
			JSONObject result = rpc("files/create_folder_v2", new JSONObject().put("path", apiPath(path)).put("autorename", false));
			return toEntry(result.getJSONObject("metadata").put(".tag", "folder"));
		} catch (JSONException e) {
			throw new CloudException("bad answer", e);
		}
	}

	/** An upload of length bytes from in to path, sent by the handle's finish(). */
	public UploadHandle uploadStream(String path, InputStream in, long length, TransferListener listener) throws CloudException {
		return new UploadHandle(path, in, length, listener);
	}

	public DownloadStream openDownload(String path, String rev) throws CloudException {
		try {
			HttpURLConnection c = open(session.getContentRoot() + "/2/files/download");
			c.setRequestProperty("Dropbox-API-Arg", headerJson(new JSONObject().put("path", apiPath(path))));
			c.setFixedLengthStreamingMode(0);
			c.getOutputStream().close();
			int code = c.getResponseCode();
			if (code != 200) {
				throw error(code, c);
			}
			return new DownloadStream(c);
		} catch (IOException e) {
			throw new CloudException(String.valueOf(e.getMessage()), e);
		} catch (JSONException e) {
			throw new CloudException("bad answer", e);
		}
	}

	/** The signed-in account and its space. */
	public Account accountInfo() throws CloudException {
		try {
			JSONObject account = rpc("users/get_current_account", null);
			JSONObject space = rpc("users/get_space_usage", null);
			Account info = new Account();
			info.displayName = account.getJSONObject("name").getString("display_name");
			info.usedBytes = space.getLong("used");
			info.quotaBytes = space.getJSONObject("allocation").optLong("allocated");
			return info;
		} catch (JSONException e) {
			throw new CloudException("bad answer", e);
		}
	}

	// ---- HTTP ----

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setConnectTimeout(15000);
		c.setReadTimeout(60000);
		c.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
		return c;
	}

	private JSONObject rpc(String endpoint, JSONObject arg) throws CloudException {
		HttpURLConnection c = null;
		try {
			c = open(session.getApiRoot() + "/2/" + endpoint);
			c.setRequestProperty("Content-Type", "application/json");
			byte[] body = (arg == null ? "null" : arg.toString()).getBytes("UTF-8");
			c.setFixedLengthStreamingMode(body.length);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			return readJson(c);
		} catch (IOException e) {
			throw new CloudException(String.valueOf(e.getMessage()), e);
		} catch (JSONException e) {
			throw new CloudException("bad answer", e);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static JSONObject readJson(HttpURLConnection c) throws IOException, JSONException, CloudException {
		int code = c.getResponseCode();
		if (code != 200) {
			throw error(code, c);
		}
		return new JSONObject(read(c.getInputStream()));
	}

	private static CloudException error(int code, HttpURLConnection c) {
		ApiException.ErrorInfo info = new ApiException.ErrorInfo();
		String body = "";
		try {
			InputStream es = c.getErrorStream();
			body = es == null ? "" : read(es);
			JSONObject json = new JSONObject(body);
			info.summary = json.optString("error_summary", null);
			info.detail = json.optString("user_message", null);
		} catch (Exception e) {
			info.summary = body;
		}
		if (code == 401) {
			return new AuthException(code, info);
		} else if (code == 409 && info.summary != null && info.summary.contains("/conflict")) {
			return new ConflictException(code, info);
		} else if (code == 429) {
			return new RateLimitException("HTTP 429");
		} else if (code >= 500) {
			return new ServerException("HTTP " + code);
		}
		return new ApiException(code, info);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static RemoteEntry toEntry(JSONObject json) throws JSONException {
		RemoteEntry entry = new RemoteEntry();
		String tag = json.optString(".tag", "file");
		entry.directory = "folder".equals(tag);
		entry.deleted = "deleted".equals(tag);
		entry.size = json.optLong("size");
		String path = json.optString("path_display", json.optString("name", ""));
		entry.path = path.startsWith("/") ? path.substring(1) : path;
		return entry;
	}

	/** The API's form of a path: "" for the root, else with one leading slash and none at the end. */
	private static String apiPath(String path) {
		String p = path == null ? "" : path;
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		if (!"".equals(p) && !p.startsWith("/")) {
			p = "/" + p;
		}
		return p;
	}

	/** JSON for an HTTP header: characters outside ASCII as \\u escapes. */
	private static String headerJson(JSONObject json) {
		String s = json.toString();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch > 0x7e) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.toString();
	}
}
