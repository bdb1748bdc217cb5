/*
 * Serves in-memory Drive v2 files over loopback HTTP. The handler passes each request to serve
 * under the server's lock, and serve dispatches by method and path. create stores metadata in
 * files and bytes in contents, using ids from the nextId counter that resumable uploads share.
 */
package app.cloud.standin;

import standin.StandInHttp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the Google Drive v2 server, on this machine's loopback, keeping its files in
 * memory: file listing with the query forms the app sends (title, mimeType =/!=, trashed,
 * 'id' in parents), folder creation, resumable upload, download and about. Every request needs
 * a bearer token. Start it with main (port argument, 0 = any free port) and point the app's
 * setting cloud_drive_root_url at the printed root URL.
 */
public class DriveStandInServer {
	public static final String FOLDER = "application/vnd.google-apps.folder";

	private final HttpServer server;
	private final String rootUrl;
	private final Map<String, JsonObject> files = new LinkedHashMap<String, JsonObject>();
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private int nextId = 1;
	private long clock = System.currentTimeMillis();

	private static class Upload {
		JsonObject metadata;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	public DriveStandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, error(500, String.valueOf(e)));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String getRootUrl() {
		return rootUrl;
	}

	public void stop() {
		server.stop(0);
	}

	// ---- the stored files, for whoever runs the server ----

	/** The id of the first folder of that title, or null. */
	public synchronized String folderId(String title) {
		for (JsonObject f : files.values()) {
			if (FOLDER.equals(str(f, "mimeType")) && title.equals(str(f, "title"))) {
				return str(f, "id");
			}
		}
		return null;
	}

	/** The titles of the files and folders in a folder. */
	public synchronized List<String> childTitles(String parentId) {
		ArrayList<String> titles = new ArrayList<String>();
		for (JsonObject f : files.values()) {
			if (parentId.equals(parentOf(f))) {
				titles.add(str(f, "title"));
			}
		}
		return titles;
	}

	/** Adds a file to a folder; its id. */
	public synchronized String addFile(String parentId, String title, String mimeType, byte[] data) {
		JsonObject meta = new JsonObject();
		meta.addProperty("title", title);
		meta.addProperty("mimeType", mimeType);
		JsonArray parents = new JsonArray();
		JsonObject parent = new JsonObject();
		parent.addProperty("id", parentId);
		parents.add(parent);
		meta.add("parents", parents);
		return str(create(meta, data), "id");
	}

	// ---- HTTP ----

	private synchronized void serve(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Any non-empty bearer token is accepted, unlike Drive, which rejects tokens it did not
		// issue.
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
			send(ex, 401, error(401, "Login Required"));
			return;
		}
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = StandInHttp.parseForm(ex.getRequestURI().getRawQuery());
		if ("GET".equals(method) && "/drive/v2/files".equals(path)) {
			// Every match comes in one response with no nextPageToken, unlike Drive, which pages
			// long listings.
			JsonArray items = new JsonArray();
			for (JsonObject f : files.values()) {
				if (matches(f, query.get("q"))) {
					items.add(f);
				}
			}
			JsonObject list = new JsonObject();
			list.addProperty("kind", "drive#fileList");
			list.add("items", items);
			send(ex, 200, list);
		} else if ("POST".equals(method) && "/drive/v2/files".equals(path)) {
			send(ex, 200, create(JsonParser.parseString(new String(StandInHttp.body(ex), "UTF-8")).getAsJsonObject(), null));
		} else if ("POST".equals(method) && "/upload/drive/v2/files".equals(path) && "resumable".equals(query.get("uploadType"))) {
			Upload upload = new Upload();
			upload.metadata = JsonParser.parseString(new String(StandInHttp.body(ex), "UTF-8")).getAsJsonObject();
			String id = "u" + (nextId++);
			uploads.put(id, upload);
			ex.getResponseHeaders().set("Location", rootUrl + "upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
			send(ex, 200, new JsonObject());
		} else if ("PUT".equals(method) && "/upload/drive/v2/files".equals(path) && uploads.containsKey(query.get("upload_id"))) {
			putChunk(ex, query.get("upload_id"));
		} else if ("GET".equals(method) && "/drive/v2/about".equals(path)) {
			long used = 0;
			for (byte[] b : contents.values()) {
				used += b.length;
			}
			JsonObject about = new JsonObject();
			about.addProperty("kind", "drive#about");
			// The name is the token without its standin- prefix and the quota a fixed 15 GiB,
			// where Drive reports the account's own name and quota.
			about.addProperty("name", auth.substring(7).replaceFirst("^standin-", ""));
			about.addProperty("quotaBytesTotal", String.valueOf(15L * 1024 * 1024 * 1024));
			about.addProperty("quotaBytesUsed", String.valueOf(used));
			send(ex, 200, about);
		} else if ("GET".equals(method) && path.startsWith("/download/") && contents.containsKey(path.substring(10))) {
			StandInHttp.send(ex, 200, "application/octet-stream", contents.get(path.substring(10)));
		} else {
			send(ex, 404, error(404, "Not Found"));
		}
	}

	/** Content-Range: bytes a-b/total; 308 with the range received until the last byte, then the file. */
	private void putChunk(HttpExchange ex, String uploadId) throws IOException {
		Upload upload = uploads.get(uploadId);
		byte[] chunk = StandInHttp.body(ex);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		long total = -1;
		if (range != null && range.startsWith("bytes ")) {
			String r = range.substring(6);
			String t = r.substring(r.indexOf('/') + 1);
			total = "*".equals(t) ? -1 : Long.parseLong(t);
			if (!r.startsWith("*")) {
				long start = Long.parseLong(r.substring(0, r.indexOf('-')));
				if (start != upload.data.size()) {
					send(ex, 400, error(400, "range does not follow the bytes received"));
					return;
				}
			}
		}
		upload.data.write(chunk);
		if (total >= 0 && upload.data.size() >= total || range == null) {
			uploads.remove(uploadId);
			send(ex, 200, create(upload.metadata, upload.data.toByteArray()));
		} else {
			if (upload.data.size() > 0) {
				ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
			}
			ex.sendResponseHeaders(308, -1);
		}
	}

	private JsonObject create(JsonObject meta, byte[] data) {
		String id = "f" + (nextId++);
		JsonObject f = new JsonObject();
		f.addProperty("kind", "drive#file");
		f.addProperty("id", id);
		f.addProperty("title", meta.has("title") ? str(meta, "title") : "Untitled");
		f.addProperty("mimeType", meta.has("mimeType") ? str(meta, "mimeType") : "application/octet-stream");
		JsonArray parents = new JsonArray();
		if (meta.has("parents")) {
			for (JsonElement p : meta.getAsJsonArray("parents")) {
				JsonObject ref = new JsonObject();
				JsonElement pid = p.getAsJsonObject().get("id");
				ref.addProperty("id", pid == null || pid.isJsonNull() ? "root" : pid.getAsString());
				parents.add(ref);
			}
		} else {
			JsonObject ref = new JsonObject();
			ref.addProperty("id", "root");
			parents.add(ref);
		}
		f.add("parents", parents);
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Each new file takes the next millisecond of a counter started at launch rather than the
		// real time, as Drive would use.
		f.addProperty("createdDate", rfc3339.format(new Date(clock++)));
		if (!FOLDER.equals(str(f, "mimeType"))) {
			byte[] bytes = data == null ? new byte[0] : data;
			contents.put(id, bytes);
			f.addProperty("fileSize", String.valueOf(bytes.length));
			f.addProperty("downloadUrl", rootUrl + "download/" + id);
		}
		files.put(id, f);
		return f;
	}

	// ---- queries: clauses joined by "and" ----

	private static boolean matches(JsonObject f, String q) {
		if (q == null) {
			return true;
		}
		for (String clause : splitAnd(q)) {
			String c = clause.trim();
			if (c.startsWith("'") && c.endsWith(" in parents")) {
				if (!unquote(c.substring(0, c.length() - " in parents".length()).trim()).equals(parentOf(f))) {
					return false;
				}
			} else if (c.startsWith("trashed")) {
				// No file is trashed here, so a trashed clause not ending in false matches
				// nothing, whereas Drive can list trashed files.
				if (!c.endsWith("false")) {
					return false;
				}
			} else {
				boolean not = c.contains("!=");
				String[] parts = c.split(not ? "!=" : "=", 2);
				String field = parts[0].trim();
				String value = unquote(parts[1].trim());
				if (not == value.equals(str(f, field))) {
					return false;
				}
			}
		}
		return true;
	}

	private static List<String> splitAnd(String q) {
		ArrayList<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < q.length(); i++) {
			char ch = q.charAt(i);
			if (quoted && ch == '\\') {
				i++;
			} else if (ch == '\'') {
				quoted = !quoted;
			} else if (!quoted && q.startsWith(" and ", i)) {
				parts.add(q.substring(start, i));
				start = i + 5;
				i += 4;
			}
		}
		parts.add(q.substring(start));
		return parts;
	}

	private static String unquote(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < s.length() - 1; i++) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length() - 1) {
				ch = s.charAt(++i);
			}
			b.append(ch);
		}
		return b.toString();
	}

	private static String parentOf(JsonObject f) {
		JsonArray parents = f.getAsJsonArray("parents");
		return parents == null || parents.size() == 0 ? null : parents.get(0).getAsJsonObject().get("id").getAsString();
	}

	private static String str(JsonObject o, String field) {
		JsonElement e = o.get(field);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static JsonObject error(int code, String message) {
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject outer = new JsonObject();
		outer.add("error", inner);
		return outer;
	}

	private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
		StandInHttp.send(ex, code, "application/json; charset=UTF-8", json.toString());
	}

	public static void main(String[] args) throws IOException {
		DriveStandInServer server = new DriveStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Drive stand-in: " + server.getRootUrl());
	}
}
