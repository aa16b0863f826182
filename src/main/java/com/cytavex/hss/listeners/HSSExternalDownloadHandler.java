package com.cytavex.hss.listeners;

/**
 * Given by the application (HSSDownloadManager.setExternalDownloadHandler) for downloads added by
 * URL: gives a new URL when the one a download holds has been used up. Null keeps the old one.
 */
public interface HSSExternalDownloadHandler {

	String getLicenseUrl(long downloadId);

	String getDownloadUrl(long downloadId);

	String getSliceUrl(long downloadId);
}
