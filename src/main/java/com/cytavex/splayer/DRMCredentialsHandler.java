package com.cytavex.splayer;

/**
 * Storage and clock of the native DRM agent: it keeps its certificates and licence store through
 * saveData/getData instead of plain files, and checks licence dates against getTime. Given to the
 * native SDRM context with LgySDRMPlayer.setCustomDRMCredentialsHandler.
 */
public interface DRMCredentialsHandler {
	/** Stores the data under the file name. */
	public void saveData(String fileName, byte[] data);

	/** @return the data stored under the file name, or null when there is none */
	public byte[] getData(String fileName);

	/** @return the current time in milliseconds since the epoch */
	public long getTime();
}
