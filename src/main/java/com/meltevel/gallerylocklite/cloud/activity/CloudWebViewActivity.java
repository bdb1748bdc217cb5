/*
 * Shows a WebView that loads the URL passed in the "urlStr" extra, with a progress bar visible
 * while each page loads. Navigation to URLs starting with "db-" is caught: their query string is
 * split into key/value pairs, the oauth_token, oauth_token_secret and uid values are saved through
 * AuthHelper, and the activity closes. The back key steps through the WebView's history before
 * leaving the screen.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meltevel.gallerylocklite.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import app.cloud.model.AuthHelper;
import com.meltevel.gallerylocklite.R;
import app.util.TextHelper;

public class CloudWebViewActivity extends BaseActivity {
	WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cloud_web_view);

		Intent intent = getIntent();
		String url = intent.getStringExtra("urlStr");

		webView = (WebView) findViewById(R.id.web_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);

		webView.requestFocus();
		webView.loadUrl(url);
		webView.setWebViewClient(webViewClient);
	}

	private final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Hide the progress bar
			if (progressBar != null) {
				// The null check guards against the callback arriving while progressBar is unset.
				progressBar.setVisibility(View.GONE);
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Show the progress bar
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isRedirect = false;

			// Returning true stops the WebView from loading the redirect itself; other URLs return
			// false and load normally.
			if (url.startsWith("db-")) {
				handleAuthRedirect(url);
				isRedirect = true;
			}

			return isRedirect;
		}
	};

	/**
	 * Handle the authentication redirect.
	 * 
	 * @param url
	 *            redirect url.
	 */
	private void handleAuthRedirect(String url) {
		try {
			// Keeps the text after the first '?'; with no '?', indexOf gives -1, so -1 + 1 = 0
			// keeps the whole URL. For example "...?oauth_token=a&uid=7" becomes
			// "oauth_token=a&uid=7".
			url = TextHelper.nullToEmpty(url.substring(url.indexOf("?") + 1));

			if (!"".equals(url)) {
				Map<String, String> parameters = new HashMap<String, String>();
				String[] pairs = url.split("&");

				for (String pair : pairs) {
					try {
						// A pair with nothing after '=', such as "uid=", splits to one element;
						// reading index 1 throws, so that pair is skipped. For "a=b=c" only "b" is
						// kept, and a repeated key keeps its last value.
						parameters.put(pair.split("=")[0], pair.split("=")[1]);
					} catch (Exception ex) {
						continue;
					}
				}

				// Get the values
				String token = parameters.get("oauth_token");
				String tokenSecret = parameters.get("oauth_token_secret");
				String uid = parameters.get("uid");

				// Save the parameters
				AuthHelper.saveTokens(this, token, tokenSecret, uid);

				// Close current activity
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The screen closes even on an empty query or an exception, so a caught redirect always
		// ends this activity.
		finish();
	}

	/**
	 * When "back" button is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while the WebView has history; otherwise default back
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
