package app.cloud.standin;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

/**
 * Stand-in for the Google Play services token of the signed-in account: every Drive request
 * carries a bearer token made from the account name, which the Drive stand-in server accepts.
 */
public class GoogleSignInStandIn {

	public static HttpRequestInitializer tokenFor(final String accountName) {
		return new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) throws IOException {
				request.getHeaders().setAuthorization("Bearer standin-" + accountName);
			}
		};
	}
}
