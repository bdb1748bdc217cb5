/*
 * Serves in-memory Dropbox files over loopback HTTP. connect issues tokens into the tokens set,
 * and serve checks them and reads the argument from the Dropbox-API-Arg header or a JSON body. It
 * then works on entries, which are keyed by lower-case path.
 */
package app.cloud.standin;

import standin.StandInHttp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Dropbox servers (API, content and web) on one port of this machine's
 * loopback, keeping one account's files in memory. The connect page /1/connect?k=KEY&s=SIG
 * approves at once and redirects to db-KEY://1/connect?oauth_token=...&oauth_token_secret=...&uid=...;
 * the v2 endpoints files/list_folder, files/get_metadata, files/create_folder_v2, files/upload,
 * files/download, users/get_current_account and users/get_space_usage need that token. Start it
 * with main (port argument, 0 = any free port) and point the app's settings cloud_dropbox_api_url,
 * cloud_dropbox_content_url and cloud_dropbox_web_url at the printed root.
 */
public class DropboxStandInServer {
	/**
	 * A fixed 2 GiB allocation, where Dropbox reports the account's own allocation.
	 */
	private static final long QUOTA = 2L * 1024 * 1024 * 1024;

	private final HttpServer server;
	private final String root;
	private final String displayName;
	private final HashSet<String> tokens = new HashSet<String>();
	/** Lower-case path ("/photos/a.jpg") to the entry; a folder's data is null. */
	private final TreeMap<String, Entry> entries = new TreeMap<String, Entry>();
	private int nextToken = 1;

	private static class Entry {
		String path;
		byte[] data;
	}

	public DropboxStandInServer(int port, String displayName) throws IOException {
		this.displayName = displayName;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, error(String.valueOf(e)));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The root of all three servers, without a slash at the end. */
	public String getRoot() {
		return root;
	}

	public void stop() {
		server.stop(0);
	}

	// ---- the stored files, for whoever runs the server ----

	/** Stores a file ("/Photos/a.jpg"), and its folders. */
	public synchronized void addFile(String path, byte[] data) {
		makeParents(path);
		Entry e = new Entry();
		e.path = path;
		e.data = data;
		entries.put(key(path), e);
	}

	/** The names in a folder ("/Photos"). */
	public synchronized List<String> names(String folder) {
		ArrayList<String> names = new ArrayList<String>();
		for (Entry e : children(key(folder))) {
			names.add(e.path.substring(e.path.lastIndexOf('/') + 1));
		}
		return names;
	}

	public synchronized byte[] content(String path) {
		Entry e = entries.get(key(path));
		return e == null ? null : e.data;
	}

	// ---- HTTP ----

	private synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod()) && "/1/connect".equals(path)) {
			connect(ex);
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			send(ex, 401, error("invalid_access_token/"));
			return;
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, error("method"));
			return;
		}
		String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
		byte[] body = StandInHttp.body(ex);
		JsonObject arg;
		if (argHeader != null) {
			arg = JsonParser.parseString(argHeader).getAsJsonObject();
		} else {
			String text = new String(body, "UTF-8").trim();
			arg = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
		}
		String p = arg.has("path") ? arg.get("path").getAsString() : "";
		if ("/2/files/list_folder".equals(path)) {
			Entry folder = entries.get(key(p));
			if (!"".equals(p) && folder == null) {
				send(ex, 409, error("path/not_found/"));
			} else if (folder != null && folder.data != null) {
				send(ex, 409, error("path/not_folder/"));
			} else {
				JsonArray list = new JsonArray();
				for (Entry e : children(key(p))) {
					list.add(metadata(e, true));
				}
				JsonObject result = new JsonObject();
				result.add("entries", list);
				result.addProperty("cursor", "c" + list.size());
				// Everything comes in one page, and no endpoint here accepts the cursor, unlike
				// Dropbox, which can page with list_folder/continue.
				result.addProperty("has_more", false);
				send(ex, 200, result);
			}
		} else if ("/2/files/get_metadata".equals(path)) {
			Entry e = entries.get(key(p));
			if (e == null) {
				send(ex, 409, error("path/not_found/"));
			} else {
				send(ex, 200, metadata(e, true));
			}
		} else if ("/2/files/create_folder_v2".equals(path)) {
			if (entries.containsKey(key(p))) {
				send(ex, 409, error("path/conflict/folder/"));
			} else {
				makeParents(p + "/x");
				JsonObject result = new JsonObject();
				result.add("metadata", metadata(entries.get(key(p)), false));
				send(ex, 200, result);
			}
		} else if ("/2/files/upload".equals(path)) {
			// Any mode in the argument is ignored, so an existing path always conflicts, while
			// Dropbox replaces the file under mode overwrite.
			if (entries.containsKey(key(p))) {
				send(ex, 409, error("path/conflict/file/"));
			} else {
				addFile(p, body);
				send(ex, 200, metadata(entries.get(key(p)), false));
			}
		} else if ("/2/files/download".equals(path)) {
			Entry e = entries.get(key(p));
			if (e == null || e.data == null) {
				send(ex, 409, error("path/not_found/"));
			} else {
				ex.getResponseHeaders().set("Dropbox-API-Result", metadata(e, false).toString());
				StandInHttp.send(ex, 200, "application/octet-stream", e.data);
			}
		} else if ("/2/users/get_current_account".equals(path)) {
			JsonObject name = new JsonObject();
			name.addProperty("display_name", displayName);
			JsonObject account = new JsonObject();
			// A fixed account id and only the display name, where Dropbox sends the account's own
			// id and more fields.
			account.addProperty("account_id", "dbid:standin");
			account.add("name", name);
			send(ex, 200, account);
		} else if ("/2/users/get_space_usage".equals(path)) {
			long used = 0;
			for (Entry e : entries.values()) {
				used += e.data == null ? 0 : e.data.length;
			}
			JsonObject allocation = new JsonObject();
			allocation.addProperty(".tag", "individual");
			allocation.addProperty("allocated", QUOTA);
			JsonObject space = new JsonObject();
			space.addProperty("used", used);
			space.add("allocation", allocation);
			send(ex, 200, space);
		} else {
			send(ex, 400, error("unknown endpoint " + path));
		}
	}

	/** The user approves at once: a new token, sent to the app's db- address. */
	private void connect(HttpExchange ex) throws IOException {
		Map<String, String> query = StandInHttp.parseForm(ex.getRequestURI().getRawQuery());
		String key = query.get("k");
		String sig = query.get("s");
		if (key == null || "".equals(key) || sig == null || "".equals(sig)) {
			sendHtml(ex, 400, "<html><body>Missing app key.</body></html>");
			return;
		}
		// No sign-in or consent page is shown, unlike Dropbox, and the token is granted at once.
		String token = "t" + (nextToken++) + Long.toHexString(System.nanoTime());
		tokens.add(token);
		String location = "db-" + key + "://1/connect?oauth_token=" + token + "&oauth_token_secret=oauth2:&uid=1";
		ex.getResponseHeaders().set("Location", location);
		sendHtml(ex, 302, "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
	}

	private List<Entry> children(String folderKey) {
		ArrayList<Entry> list = new ArrayList<Entry>();
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			String k = e.getKey();
			if (k.startsWith(folderKey + "/") && k.indexOf('/', folderKey.length() + 1) < 0) {
				list.add(e.getValue());
			}
		}
		return list;
	}

	private void makeParents(String path) {
		for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
			String folder = path.substring(0, i);
			if (!entries.containsKey(key(folder))) {
				Entry e = new Entry();
				e.path = folder;
				entries.put(key(folder), e);
			}
		}
	}

	private static String key(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return "".equals(p) || p.startsWith("/") ? p : "/" + p;
	}

	private static JsonObject metadata(Entry e, boolean tagged) {
		JsonObject m = new JsonObject();
		if (tagged) {
			m.addProperty(".tag", e.data == null ? "folder" : "file");
		}
		m.addProperty("name", e.path.substring(e.path.lastIndexOf('/') + 1));
		m.addProperty("path_display", e.path);
		m.addProperty("path_lower", key(e.path));
		m.addProperty("id", "id:" + key(e.path));
		if (e.data != null) {
			m.addProperty("size", e.data.length);
		}
		return m;
	}

	private static JsonObject error(String summary) {
		JsonObject o = new JsonObject();
		o.addProperty("error_summary", summary);
		return o;
	}

	private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
		StandInHttp.send(ex, code, "application/json", json.toString());
	}

	private static void sendHtml(HttpExchange ex, int code, String html) throws IOException {
		StandInHttp.send(ex, code, "text/html; charset=UTF-8", html);
	}

	public static void main(String[] args) throws IOException {
		DropboxStandInServer server = new DropboxStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "Stand-in User");
		System.out.println("Dropbox stand-in: " + server.getRoot());
	}
}
