/*
 * Serializable record for one segment. uri and index are fixed by the constructor, and the range
 * fields are set afterwards only when a plain file is fetched by parts.
 */
package com.cytavex.hss;

import java.io.Serializable;

/**
 * One segment of a download's playlist: its path on the server and, for a plain file fetched by
 * parts, the byte range (inclusive; -1 when the whole resource is the segment).
 */
public class HSSDownloadSegment implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uri;
	public int index;
	/**
	 * Both range fields default to -1, which means the segment is the whole resource.
	 */
	public long rangeStart = -1;
	public long rangeEnd = -1;

	public HSSDownloadSegment(String uri, int index) {
		this.uri = uri;
		this.index = index;
	}
}
