package com.cytavex.hss;

/**
 * Told by HSSSecurityManager when an exchange with the HSS server about the device ends.
 */
public interface FingerprintObserver {
	/**
	 * The device fingerprint exchange is over; HSSSecurityManager then tells the device's state.
	 * @param success whether the server answered the fingerprint
	 */
	void onFingerprintCompleted(boolean success);

	/**
	 * The retrieval of the server's public key is over.
	 */
	void onServerPublicKeyCompleted(boolean success);
}
