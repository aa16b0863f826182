/*
 * Plain holder of settings: public fields with defaults. Nothing here checks the values, so the
 * components that read them get exactly what the application assigned.
 */
package com.cytavex.hss;

/**
 * The SDK's settings, made by the application in HSSApplication.getHSSParams().
 */
public class HSSParams {

	/** whether the player's own logs are on (while the SDK's logs are) */
	public boolean playerLogsEnabled = false;
	/** the network constraints of downloads that set none (HSSConstraintsChecker bits; 8 = any network) */
	public int defaultNetworkConstraints = 8;
	/** whether finished downloads whose rights have expired are deleted */
	public boolean autoDeleteExpired = false;
	/** how many downloads run at once, 0 or less for no limit */
	public int maxSimultaneousDownloads = 0;
	/** the certificate store resource handed to download requests, 0 for none */
	public int certStoreResource = 0;
	/** the folder downloads are kept under, or null to choose one */
	public String forcedSaveLocation = null;
	/** whether the download folder is chosen among the device's storages, by room left */
	public boolean autoSelectSaveLocation = false;
	/** whether downloads pause while a stream plays */
	public boolean pauseDownloadsWhenPlaying = false;

	/**
	 * Every field keeps its declared default until the application overwrites it after
	 * construction.
	 */
	public HSSParams() {
	}
}
