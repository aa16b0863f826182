package com.cytavex.hss.exceptions;

/**
 * Thrown by HSSAuthentManager.getDeviceId() when the device gives no identifier.
 */
public class DeviceIdUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceIdUnavailableException(String message) {
		super(message);
	}
}
