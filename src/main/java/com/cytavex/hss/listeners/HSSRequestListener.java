package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;

/**
 * Receives the replies to the service requests sent through HSSRequestManager. Every registered
 * listener hears of every request; each one compares the id with the one it was given.
 */
public interface HSSRequestListener {

	/**
	 * @param requestId the id addServiceRequest returned
	 * @param data the reply body
	 * @param path the service path the request was sent to (null for an XML action)
	 */
	void onHSSRequestComplete(int requestId, byte[] data, String path);

	/**
	 * @param requestId the id addServiceRequest returned
	 * @param error what 0 with the RequestErrors ordinal in extra for a transport failure
	 */
	void onHSSRequestError(int requestId, HSSError error);
}
