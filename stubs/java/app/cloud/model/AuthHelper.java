package app.cloud.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meltevel.gallerylocklite.cloud.activity.CloudWebViewActivity;

import app.cloud.DropboxProvider;
import app.cloud.dropbox.UrlBuilder;
import app.cloud.session.DropboxSession;

/**
 * Stand-in for the Dropbox client's token store: the token the connect page gave, kept in the
 * settings, and the session built from it. The settings DROPBOX_API_URL, DROPBOX_CONTENT_URL and
 * DROPBOX_WEB_URL (empty: Dropbox's own servers) point the client at other servers.
 */
public class AuthHelper {
	public static final String DROPBOX_API_URL = "cloud_dropbox_api_url";
	public static final String DROPBOX_CONTENT_URL = "cloud_dropbox_content_url";
	public static final String DROPBOX_WEB_URL = "cloud_dropbox_web_url";

	private static final String TOKEN = "dropbox_token";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String root(Context context, String key, String fallback) {
		String root = prefs(context).getString(key, "");
		return "".equals(root) ? fallback : root;
	}

	public static String getWebRoot(Context context) {
		return root(context, DROPBOX_WEB_URL, "https://www.dropbox.com");
	}

	public static void saveTokens(Context context, String token, String secret, String uid) {
		prefs(context).edit().putString(TOKEN, token).commit();
	}

	public static boolean isAuthorized(Context context) {
		return !"".equals(prefs(context).getString(TOKEN, ""));
	}

	public static void clear(Context context) {
		prefs(context).edit().remove(TOKEN).commit();
	}

	/** A session with the saved token, not linked when there is none. */
	public static DropboxSession createSession(Context context) {
		return new DropboxSession(root(context, DROPBOX_API_URL, "https://api.dropboxapi.com"),
				root(context, DROPBOX_CONTENT_URL, "https://content.dropboxapi.com"), prefs(context).getString(TOKEN, ""));
	}

	/** Opens the connect page in the web view. */
	public static void startSignIn(Activity activity) {
		Intent intent = new Intent(activity, CloudWebViewActivity.class);
		intent.putExtra("urlStr", UrlBuilder.build(getWebRoot(activity), 1, "/connect", new DropboxProvider(activity).authParams));
		activity.startActivity(intent);
	}
}
