package com.cytavex.hss.listeners;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

/**
 * Hears the changes of the downloads of HSSDownloadManager (registerDownloadListener). The calls
 * come from the manager's threads.
 */
public interface HSSDownloadListener {

	void onDownloadStatusChanged(HSSDownload download, HSSDownloadStatus status);

	void onDownloadStateChanged(HSSDownload download, HSSDownloadState state);

	/**
	 * @param error the new error, null when the error was cleared
	 */
	void onDownloadErrorChanged(HSSDownload download, HSSDownloadError error);

	/**
	 * @param downloaded bytes on disk
	 * @param total the download's size in bytes, as far as known
	 * @param percentage 0 to 100
	 */
	void onDownloadProgressChanged(HSSDownload download, long downloaded, long total, double percentage);
}
