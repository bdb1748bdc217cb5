package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import app.license.LicenseObfuscator;
import app.license.LicenseRequest;
import app.license.ResultCallback;

public class LicenseChecker {
    // Salt for the obfuscator; replace with your own random bytes.
    private static final byte[] publicKey = new byte[20];
    /**
     * listener and checker are kept in fields so they stay referenced after checkLicense returns.
     */
    private ResultCallback listener;
    private LicenseClient checker;

    public void checkLicense(ContentResolver contentResolver, Context context, String account,
                             ResultCallback cb) {
        String androidId = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID);
        // Construct the LicenseCheckerCallback. The library calls this when done.
        listener = cb;
        // Construct the LicenseChecker with a Policy.
        checker = new LicenseClient(context, new LicenseRequest(
                context, new LicenseObfuscator(publicKey, account, androidId)),
                "YOUR_BASE64_PUBLIC_KEY");

        checker.verify(listener);
    }
}
