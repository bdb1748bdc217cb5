package app.cloud.model;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import app.cloud.standin.GoogleSignInStandIn;
import app.util.AppPreferences;

/**
 * Google account choice and the Drive client. The setting DRIVE_ROOT_URL (empty: Google's own
 * server) points the client at another Drive server; such a server gets the stand-in's token for
 * the saved account instead of one from Google Play services.
 */
public class CredentialHelper {
	public static final String DRIVE_ROOT_URL = "cloud_drive_root_url";

	/** Opens the account picker; the result comes back to the activity as request 1. */
	public static void chooseAccount(Activity activity, GoogleAccountCredential credential) {
		activity.startActivityForResult(credential.newChooseAccountIntent(), 1);
	}

	public static Drive buildDriveService(GoogleAccountCredential credential) {
		Context context = credential.getContext();
		String rootUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(DRIVE_ROOT_URL, "");
		HttpRequestInitializer initializer = credential;
		if (!"".equals(rootUrl)) {
			initializer = GoogleSignInStandIn.tokenFor(new AppPreferences(context).getDriveAccount());
		}
		Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), initializer)
				.setApplicationName(context.getPackageName());
		if (!"".equals(rootUrl)) {
			builder.setRootUrl(rootUrl);
		}
		return builder.build();
	}
}
