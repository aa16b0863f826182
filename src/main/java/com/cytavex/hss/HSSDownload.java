/*
 * Serializable state of one download, which HSSDownloadManager changes as it runs each step. The
 * three bit fields are read and written only through synchronized accessors, so flag updates from
 * different threads are not lost. The plain getters and setters are not synchronized. Transient
 * fields (playlists, DRM headers and the step guards) come back as null or false after
 * deserialization.
 */
package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A download of HSSDownloadManager, saved with the manager's list of downloads. Its progress is
 * kept in three sets of bits, as the manager reads them:
 * <ul>
 * <li>properties, what is known or done: 1 URLs known, 2 sliced, 4 slice fetched, 8 slice URL used
 * up, 16 plain main file, 32 main URL used up, 64 main file fetched, 128 fragmented, 256 playlists
 * read, 512 segments fetched, 1024 protection checked, 2048 protected, 4096 licence URL used up,
 * 8192 licence installed;</li>
 * <li>currents, what is running: 1 play request, 2 slice, 4 main file, 8 protection check,
 * 16 playlist, 32 segments, 64 licence;</li>
 * <li>fails, a count of failures for each step, 4 bits each at the step's shift: 0 slice, 4 main
 * file, 8 licence, 12 play request, 16 playlist, 20 segments.</li>
 * </ul>
 * Its playlists and DRM headers are saved apart, in the download folder's "pls" file.
 */
public class HSSDownload implements Serializable {

	/**
	 * Fixed at 1, so saved downloads still deserialize after compatible field additions. Changing
	 * a field's type breaks reading of saved downloads.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Bits as tested by HSSConstraintsChecker: 1 Wi-Fi, 2 mobile, 4 roaming, 8 any.
	 */
	private int networkConstraints;
	private String token;
	private String tokenMode;
	private String mainUrl;
	private String sliceUrl;
	private String licenseUrl;
	private String licenseCustomData;
	private String cid;
	private String fid;
	private String downloadFolder;

	private long properties = 0;
	private long currents = 0;
	/**
	 * Six 4-bit counters packed side by side, using the low 24 bits.
	 */
	private long fails = 0;

	private HSSDownloadState state = HSSDownloadState.WAITING;
	private HSSDownloadStatus status;
	private HSSDownloadError error;
	private HSSDownloadRights rights;

	// 0 not fragmented, 1 HLS, 2 Smooth Streaming, 3 plain file by byte ranges, 4 DASH
	private int fragmentationType = 0;
	// 2 PlayReady, 4 Marlin
	private int protectionType = 0;

	private long size = 0;
	private long bytesDownloaded = 0;
	private double percentComplete = 0;
	/**
	 * -1 means no estimate yet.
	 */
	private long remainingTime = -1;

	private int totalSegments = 0;
	private int downloadedSegments = 0;
	private int maxSegmentsPerPlaylist = 0;
	private int curPlaylist = 0;
	private int curSegment = 0;
	private int forcedVideoLevel = 0;
	// 0: no limit on the video quality chosen
	private long maxVideoBitrate = 0;

	/**
	 * Null until set or until the first addPlaylist.
	 */
	private transient List<HSSDownloadPlaylist> playlists;
	private transient List<byte[]> drmHeaders;

	/** guards of HSSDownloadManager's steps, never saved */
	public transient volatile boolean launchingPendingSegment;
	public transient volatile boolean launchingStep;
	/** when the listeners last heard of the progress, ms */
	public transient long lastProgressUpdate;

	public HSSDownload() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getNetworkConstraints() {
		return networkConstraints;
	}

	public void setNetworkConstraints(int c) {
		this.networkConstraints = c;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenMode() {
		return tokenMode;
	}

	public void setTokenMode(String mode) {
		this.tokenMode = mode;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String url) {
		this.mainUrl = url;
	}

	public String getSliceUrl() {
		return sliceUrl;
	}

	public void setSliceUrl(String url) {
		this.sliceUrl = url;
	}

	public String getLicenseUrl() {
		return licenseUrl;
	}

	public void setLicenseUrl(String url) {
		this.licenseUrl = url;
	}

	public String getLicenseCustomData() {
		return licenseCustomData;
	}

	public void setLicenseCustomData(String data) {
		this.licenseCustomData = data;
	}

	/**
	 * @return the content id the server gave (CID)
	 */
	public String getExternalObjectId() {
		return cid;
	}

	public void setCID(String cid) {
		this.cid = cid;
	}

	/**
	 * @return the id the server knows the download by, for a replay: the FID
	 */
	public String getExternalId() {
		return fid;
	}

	public String getFID() {
		return fid;
	}

	public void setFID(String fid) {
		this.fid = fid;
	}

	public String getDownloadFolder() {
		return downloadFolder;
	}

	public void setDownloadFolder(String f) {
		this.downloadFolder = f;
	}

	/**
	 * Synchronized with the set and clear methods, so a read never sees a half-applied change from
	 * another thread.
	 */
	public synchronized boolean hasProperty(long flag) {
		return (properties & flag) != 0;
	}

	public synchronized void setProperty(long flag) {
		properties |= flag;
	}

	public synchronized void clearProperty(long flag) {
		properties &= ~flag;
	}

	public synchronized boolean hasCurrent(long flag) {
		return (currents & flag) != 0;
	}

	public synchronized void setCurrent(long flag) {
		currents |= flag;
	}

	public synchronized void clearCurrent(long flag) {
		currents &= ~flag;
	}

	public synchronized void clearCurrents() {
		currents = 0;
	}

	/**
	 * @param type the step's shift: 0, 4, 8, 12, 16 or 20
	 */
	public synchronized int failedCount(long type) {
		// Reads one 4-bit counter. For example, with fails = 0x310, type 4 gives (0x31 & 0xF) = 1
		// and type 8 gives 3.
		return (int) ((fails >>> type) & 0xF);
	}

	public synchronized void addFail(long type) {
		// Stops at 15, so a full counter never carries into the next step's nibble. For example, a
		// main-file count of 15 stays 15 instead of raising the licence count.
		if (failedCount(type) < 0xF) {
			fails += 1L << type;
		}
	}

	public synchronized void clearFail(long type) {
		// 0xFL << type masks just that step's nibble, for example 0xF00 for type 8, so the other
		// counters are kept.
		fails &= ~(0xFL << type);
	}

	public synchronized void clearFails() {
		fails = 0;
	}

	public HSSDownloadState getState() {
		return state;
	}

	public void setState(HSSDownloadState s) {
		this.state = s;
	}

	public HSSDownloadStatus getStatus() {
		return status;
	}

	public void setStatus(HSSDownloadStatus s) {
		this.status = s;
	}

	public HSSDownloadError getError() {
		return error;
	}

	public void setError(HSSDownloadError e) {
		this.error = e;
	}

	public HSSDownloadRights getRights() {
		return rights;
	}

	public void setRights(HSSDownloadRights r) {
		this.rights = r;
	}

	public boolean isProtected() {
		// Bit 2048 is the protected property.
		return hasProperty(2048L);
	}

	public int getProtectionType() {
		return protectionType;
	}

	public void setProtectionType(int t) {
		this.protectionType = t;
	}

	public int getFragmentationType() {
		return fragmentationType;
	}

	/**
	 * A fragmented type (any but 0) makes the download fragmented (property 128).
	 */
	public synchronized void setFragmentationType(int type) {
		// Keeps bit 128 in step with the type here. Setting or clearing bit 128 through
		// setProperty alone does not change fragmentationType.
		this.fragmentationType = type;
		if (type != 0) {
			properties |= 128L;
		} else {
			properties &= ~128L;
		}
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public void setDownloaded(long bytes) {
		this.bytesDownloaded = bytes;
	}

	public double getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(double p) {
		this.percentComplete = p;
	}

	/**
	 * @param t ms left as estimated, -1 when unknown
	 */
	public void setRemainingTime(long t) {
		this.remainingTime = t;
	}

	public int getTotalSegments() {
		return totalSegments;
	}

	public void setTotalSegments(int n) {
		this.totalSegments = n;
	}

	public int getDownloadedSegments() {
		return downloadedSegments;
	}

	public void setDownloadedSegments(int n) {
		this.downloadedSegments = n;
	}

	public int getMaxSegmentsPerPlaylist() {
		return maxSegmentsPerPlaylist;
	}

	public void setMaxSegmentsPerPlaylist(int n) {
		this.maxSegmentsPerPlaylist = n;
	}

	public void setCurPlaylist(int i) {
		this.curPlaylist = i;
	}

	public void setCurSegment(int i) {
		this.curSegment = i;
	}

	/**
	 * @return the video quality chosen, as its position among the stream's levels
	 */
	public int getForcedVideoLevel() {
		return forcedVideoLevel;
	}

	public void setForcedVideoLevel(int l) {
		this.forcedVideoLevel = l;
	}

	/**
	 * @return the highest video bitrate to choose, 0 for no limit
	 */
	public long getMaxVideoBitrate() {
		return maxVideoBitrate;
	}

	public List<HSSDownloadPlaylist> getPlaylists() {
		return playlists;
	}

	public void setPlaylists(List<HSSDownloadPlaylist> p) {
		this.playlists = p;
	}

	public synchronized void addPlaylist(HSSDownloadPlaylist p) {
		// Made on the first add, so getPlaylists returns null until then.
		if (playlists == null) {
			playlists = new ArrayList<HSSDownloadPlaylist>();
		}
		playlists.add(p);
	}

	public List<byte[]> getDRMHeaders() {
		return drmHeaders;
	}

	/**
	 * The given list itself is kept, not copied, so later changes made by the caller show up here.
	 */
	public void setDRMHeaders(List<byte[]> headers) {
		this.drmHeaders = headers;
	}

	public synchronized void addDRMHeader(byte[] header) {
		if (drmHeaders == null) {
			drmHeaders = new ArrayList<byte[]>();
		}
		drmHeaders.add(header);
	}
}
