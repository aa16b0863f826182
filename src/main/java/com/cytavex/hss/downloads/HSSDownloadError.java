package com.cytavex.hss.downloads;

import java.io.Serializable;

/**
 * The error that stopped a download: its type, as HSSDownloadManager sets it (0 unreadable
 * manifest, 1 network, 2 not enough space, 3 file or folder, 5 unhandled, 6 server error code,
 * 7 wrong play reply, 8 missing or wrong parameter, 9 invalid slice, 11 to 19 licence, DRM,
 * fingerprint and device steps), and a detail (a message, a server code, an HSSError or the
 * licence server's reply). Saved with the download.
 */
public class HSSDownloadError implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int type;
	// kept as its text when it cannot be saved with the download
	private final Object detail;

	public HSSDownloadError(int type, Object detail) {
		this.type = type;
		this.detail = detail == null || detail instanceof Serializable ? detail : String.valueOf(detail);
	}

	@Override
	public String toString() {
		return "HSSDownloadError(" + type + ", " + detail + ")";
	}
}
