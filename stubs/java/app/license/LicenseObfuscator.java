package app.license;

/**
 * A stand-in for the licensing library's obfuscator of stored answers (salt, application id,
 * device id). The stand-in client stores no answer, so it keeps nothing.
 */
public class LicenseObfuscator {

	public LicenseObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
