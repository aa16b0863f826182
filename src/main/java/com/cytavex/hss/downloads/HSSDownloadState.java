package com.cytavex.hss.downloads;

/**
 * Where a download stands in HSSDownloadManager: WAITING to be launched (a new download), RUNNING,
 * PAUSED by the application, DONE, REMOVING (its files are being deleted) and REMOVED.
 */
public enum HSSDownloadState {
	WAITING,
	RUNNING,
	PAUSED,
	DONE,
	REMOVING,
	REMOVED
}
