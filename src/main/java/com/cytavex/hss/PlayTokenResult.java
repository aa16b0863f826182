/*
 * Holds a play token reply: an error, or stream and licence details.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

public class PlayTokenResult {
	
	public HSSError error;
	public String url, licenseUrl, licenseCustomData, fid;
}
