/*
 * Immutable record of a protected download's licence rights. isValid checks them against the
 * server-corrected time on every call, and the result is never stored.
 */
package com.cytavex.hss;

import java.io.Serializable;

/**
 * The rights of a protected download's licence: plays left (-1 unlimited), validity start and
 * end (ms since the epoch, -1 or 0 none) and the key id (KID) the licence is for. Checked against
 * the server-corrected clock.
 */
public class HSSDownloadRights implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int count;
	private final long start;
	private final long end;
	private final String contentId;
	private final boolean changeAfterFirstPlay;

	public HSSDownloadRights(int count, long start, long end, String contentId, boolean changeAfterFirstPlay) {
		this.count = count;
		this.start = start;
		this.end = end;
		this.contentId = contentId;
		this.changeAfterFirstPlay = changeAfterFirstPlay;
	}

	/**
	 * @return whether a play is left and now lies within the validity dates
	 */
	public boolean isValid() {
		long now = HSSAgent.getTime();
		// Start is inclusive and end is exclusive, and any value of 0 or below disables its bound.
		// For example, with count -1, start 0 and end 1000, the rights are valid at now 999 and
		// invalid at now 1000. A count of 0 is always invalid.
		return count != 0 && (start <= 0 || start <= now) && (end <= 0 || now < end);
	}

	/**
	 * @return whether the rights change once the content is first played (e.g. a rental period
	 *         that starts then)
	 */
	public boolean willChangeAfterFirstPlay() {
		return changeAfterFirstPlay;
	}

	public String getContentId() {
		return contentId;
	}
}
