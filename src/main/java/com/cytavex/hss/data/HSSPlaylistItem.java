/*
 * Made only through createWithUrls, since the constructor is private. The URL fields are fixed
 * after that, and only the start position can change. token, downloadId, canSeek and the grace
 * period are final constants, so every item reports no token, download -1, seeking allowed and 24
 * hours.
 */
package com.cytavex.hss.data;

/**
 * One item of an HSSPlaylist: what to open (a stream URL with its licence URL and licence custom
 * data) and where to start. The HSSPlayerView opens a token first, then a download id of 0 or
 * more, then the URL; an item made from URLs has no token and no download (-1).
 */
public class HSSPlaylistItem {

	private String url;
	private String licenseUrl;
	private String licenseCustomData;
	private final String token = null;
	private final long downloadId = -1;
	private long startPosition = 0;
	private final boolean canSeek = true;
	// the same grace period as HSSPlayer's default: 24 hours
	private final long bonusDRMTime = 24 * 60 * 60 * 1000L;

	private HSSPlaylistItem() {
	}

	/**
	 * @param url the stream URL
	 * @param licenseUrl the licence acquisition URL, or null
	 * @param licenseCustomData the custom data of the licence request, or null
	 */
	public static HSSPlaylistItem createWithUrls(String url, String licenseUrl, String licenseCustomData) {
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.url = url;
		item.licenseUrl = licenseUrl;
		item.licenseCustomData = licenseCustomData;
		return item;
	}

	/** @param ms where playback starts, in milliseconds; 0 plays from the beginning */
	public void setStartPosition(long ms) {
		startPosition = ms;
	}

	public long startPosition() {
		return startPosition;
	}

	public boolean canSeek() {
		return canSeek;
	}

	/** @return the grace period added to the licence end date, in milliseconds */
	public long getBonusDRMTime() {
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, the same for every item.
		return bonusDRMTime;
	}

	public String token() {
		return token;
	}

	public long downloadId() {
		return downloadId;
	}

	public String url() {
		return url;
	}

	public String licenseUrl() {
		return licenseUrl;
	}

	public String licenseCustomData() {
		return licenseCustomData;
	}
}
