/*
 * Serializable record with public fields that the download manager fills while reading manifests.
 * The segment list is created on the first addSegment, and the whole object is saved with its
 * download's playlists.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One playlist of a fragmented download: the manifest itself (the download's first playlist), a
 * quality level of a stream (Smooth Streaming or DASH) or the byte ranges of a plain file. Saved
 * in the download's "pls" file.
 */
public class HSSDownloadPlaylist implements Serializable {

	/**
	 * Fixed so that saved pls files keep loading after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** the playlist's URL or path */
	public String url;
	/** bits per second */
	public long bitrate;
	/** the stream (StreamIndex or AdaptationSet) the playlist belongs to */
	public int index;
	/** the stream's type: video, audio, text... */
	public String type;
	/** whether its segments are fetched */
	public boolean download;
	/** null until a segment is added */
	public List<HSSDownloadSegment> segments;
	/** the manifest URL after a redirection, null without one */
	public String redirectedUri;
	/** whether the manifest was read again from the redirected URL */
	public boolean redirectionChecked;

	public HSSDownloadPlaylist() {
	}

	/**
	 * A null segments field means no segment was added and none was assigned directly.
	 */
	public void addSegment(HSSDownloadSegment s) {
		if (segments == null) {
			segments = new ArrayList<HSSDownloadSegment>();
		}
		segments.add(s);
	}
}
