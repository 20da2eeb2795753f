/*
 * Stand-in for the licence server. No licence is installed here, so every feature is refused;
 * nothing can turn it on.
 */
package license;

public final class LicenseServer {
	private LicenseServer() {
	}

	public static boolean isFeatureLicensed(String feature) {
		return false;
	}
}
