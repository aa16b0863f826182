package com.cytavex.hss;

/**
 * Hears the licences that HSSDownloadManager installs for protected downloads
 * (registerDownloadLicenseListener).
 */
public interface HSSDownloadLicenseListener {

	/**
	 * @param license the licence server's reply, as installed
	 */
	void onDownloadLicenseInstalled(HSSDownload download, byte[] license);
}
