package com.cytavex.hss.downloads;

/**
 * What a download is doing, as HSSDownloadManager tells its listeners: added, asking the HSS
 * server for its URLs, fetching its files, or finished.
 */
public enum HSSDownloadStatus {
	STATUS_INIT,
	STATUS_RETRIEVING_INFOS,
	STATUS_DOWNLOADING,
	STATUS_FINISHED
}
