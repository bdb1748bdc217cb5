package app.server.standin;

import standin.StandInHttp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the app's own server (AppConfig.commandUrl, .../gl_cmd.jsp, and ratioUrl,
 * .../gl_getRatio.jsp) on this machine's loopback. gl_cmd.jsp with cmd=config answers the text
 * of the config file it was given (the comma-separated config string); with cmd=mail and to,
 * title and body (a form POST) it writes the mail as a text file into the outbox folder and
 * answers OK. gl_getRatio.jsp?lang=xx answers the line "xx RATIO" of the ratio file, when it was
 * given one and the line is there. The files are read at each request. Start it with main and
 * point the app's setting app_server_url at the printed root.
 */
public class AppServerStandInServer {

	private final HttpServer server;
	private final String root;
	private final File configFile;
	private final File ratioFile;
	private final File outbox;
	private int mailCount;

	/** port 0 takes any free port; ratioFile may be null. */
	public AppServerStandInServer(int port, File configFile, File outbox, File ratioFile) throws IOException {
		this.configFile = configFile;
		this.outbox = outbox;
		this.ratioFile = ratioFile;
		outbox.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, "ERROR " + e);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The root to put in the app's app_server_url setting, without a slash at the end. */
	public String getRoot() {
		return root;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = StandInHttp.parseForm(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			params.putAll(StandInHttp.parseForm(new String(StandInHttp.body(ex), "UTF-8")));
		}
		if (path.endsWith("/gl_cmd.jsp")) {
			String cmd = params.get("cmd");
			if ("config".equals(cmd)) {
				if (!configFile.isFile()) {
					send(ex, 404, "ERROR no config");
				} else {
					send(ex, 200, new String(Files.readAllBytes(configFile.toPath()), "UTF-8"));
				}
			} else if ("mail".equals(cmd)) {
				String to = params.get("to");
				if (to == null || to.indexOf('@') < 1) {
					send(ex, 400, "ERROR no address");
					return;
				}
				String mail = "To: " + to + "\nSubject: " + value(params.get("title")) + "\n\n" + value(params.get("body")) + "\n";
				File file = new File(outbox, "mail-" + (++mailCount) + "-" + System.currentTimeMillis() + ".txt");
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(mail.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				send(ex, 200, "OK");
			} else {
				send(ex, 400, "ERROR unknown cmd");
			}
		} else if (path.endsWith("/gl_getRatio.jsp")) {
			String lang = value(params.get("lang"));
			if (ratioFile != null && ratioFile.isFile()) {
				for (String line : new String(Files.readAllBytes(ratioFile.toPath()), "UTF-8").split("\n")) {
					line = line.trim();
					if (line.startsWith(lang + " ")) {
						send(ex, 200, line.substring(lang.length() + 1).trim());
						return;
					}
				}
			}
			send(ex, 404, "ERROR no ratio");
		} else {
			send(ex, 404, "ERROR unknown page " + path);
		}
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		StandInHttp.send(ex, code, "text/plain; charset=UTF-8", text);
	}

	/** Arguments: port (0 = any free one), config file, outbox folder, and optionally the ratio file. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: AppServerStandInServer PORT CONFIG_FILE OUTBOX_DIR [RATIO_FILE]");
			System.exit(2);
		}
		AppServerStandInServer server = new AppServerStandInServer(Integer.parseInt(args[0]), new File(args[1]),
				new File(args[2]), args.length > 3 ? new File(args[3]) : null);
		System.out.println("App server stand-in: " + server.getRoot());
	}
}
