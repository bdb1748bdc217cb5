package app.license;

/**
 * A stand-in for the licensing library's obfuscator of stored answers (salt, application id,
 * device id). The stand-in client stores no answer, so it only keeps what it is given.
 */
public class LicenseObfuscator {

	final byte[] salt;
	final String applicationId;
	final String deviceId;

	public LicenseObfuscator(byte[] salt, String applicationId, String deviceId) {
		this.salt = salt;
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
