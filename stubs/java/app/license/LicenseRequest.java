package app.license;

import android.content.Context;

/**
 * A stand-in for the licensing library's policy, which would keep the server's last answer
 * through the obfuscator. The stand-in client refuses without asking it, so it keeps nothing.
 */
public class LicenseRequest {

	public LicenseRequest(Context context, LicenseObfuscator obfuscator) {
	}
}
