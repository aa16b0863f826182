/*
 * Mutable record of public fields with no checks: the constructor stores its arguments as given,
 * and inProgress starts false for every new segment.
 */
package com.cytavex.hss;

/**
 * A segment waiting in HSSDownloadManager's queue of a download: its full URL, the name of the
 * file it is saved as in the download folder, its byte range (-1 for none) and the playlist
 * position it comes from.
 */
public class PendingSegment {

	public String url;
	public String fileName;
	public long rangeStart;
	public long rangeEnd;
	public int index;
	/** whether its request is running */
	public boolean inProgress = false;

	public PendingSegment(String url, String fileName, long rangeStart, long rangeEnd, int index) {
		this.url = url;
		this.fileName = fileName;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.index = index;
	}
}
