package com.cytavex.hss;

/**
 * Told by HSSLibraryManager how the retrieval of the DRM libraries and certificates goes.
 */
public interface FingerprintCallback {
	/**
	 * @param status 3 when every file is downloaded and checked (ready), 4 when the retrieval failed
	 * @param result null when ready, the reason of the failure otherwise
	 */
	void onLibraryStatusChanged(int status, Object result);
}
