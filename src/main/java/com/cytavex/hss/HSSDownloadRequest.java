/*
 * Immutable record attached to a running request, so that when its reply arrives the manager can
 * route it by type to the right download and step. For segments, extra carries the PendingSegment.
 */
package com.cytavex.hss;

/**
 * A request that HSSDownloadManager has running for a download: what it fetches, the download, an
 * extra (the PendingSegment of a segment request) and when it was made.
 */
public class HSSDownloadRequest {

	public enum RequestType {
		RequestTypePlay,
		RequestTypeSlice,
		RequestTypeMainFile,
		RequestTypePlaylist,
		RequestTypeSegment,
		RequestTypeLicense,
		RequestTypeHLSKey
	}

	public final RequestType requestType;
	public final HSSDownload download;
	public final Object extra;
	/** creation time, ms */
	public final long timestamp;

	public HSSDownloadRequest(RequestType type, HSSDownload download, Object extra) {
		this.requestType = type;
		this.download = download;
		this.extra = extra;
		// Uses the device clock, not HSSAgent.getTime, so the age of a request is measured
		// locally.
		this.timestamp = System.currentTimeMillis();
	}
}
