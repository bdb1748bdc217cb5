/*
 * An unpaired final params entry is skipped, since the loop requires i + 1 < length.
 */
package app.cloud.dropbox;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Stand-in for the Dropbox client's URL helper. */
public class UrlBuilder {

	/** root/version/target?name=value&...: params holds names and values in turn. */
	public static String build(String root, int apiVersion, String target, String[] params) {
		StringBuilder url = new StringBuilder(root);
		url.append('/').append(apiVersion).append(target);
		for (int i = 0; params != null && i + 1 < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(encode(params[i])).append('=').append(encode(params[i + 1]));
		}
		return url.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
