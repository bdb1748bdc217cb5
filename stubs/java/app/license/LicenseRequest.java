package app.license;

import android.content.Context;

/**
 * A stand-in for the licensing library's policy, which would keep the server's last answer
 * through the obfuscator. The stand-in client refuses without asking it, so this only keeps
 * what it is given.
 */
public class LicenseRequest {

	final Context context;
	final LicenseObfuscator obfuscator;

	public LicenseRequest(Context context, LicenseObfuscator obfuscator) {
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
