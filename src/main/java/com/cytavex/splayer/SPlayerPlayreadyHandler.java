/*
 * Fills the PlayReady license URL and data buffers; returning false signals failure to native
 * code.
 */
package com.cytavex.splayer;

public interface SPlayerPlayreadyHandler {
	public boolean onPlayreadyLicenseNeeded(String drmHeader, StringBuffer customUrl, StringBuffer customData);
}
