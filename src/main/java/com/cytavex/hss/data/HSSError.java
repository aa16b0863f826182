/*
 * Small value carrier: what and extra are public and mutable, while message is final and shown
 * only through toString, as in HSSError(0, 3, timeout).
 */
package com.cytavex.hss.data;

/**
 * An error of the SDK: what (0 = network or transport, other values for the service's errors),
 * extra (the detail code, e.g. a RequestErrors ordinal or a server error code) and a message.
 */
public class HSSError {

	public int what;
	public int extra;
	private final String message;

	public HSSError(int what, int extra, String message) {
		this.what = what;
		this.extra = extra;
		this.message = message;
	}

	@Override
	public String toString() {
		return "HSSError(" + what + ", " + extra + ", " + message + ")";
	}
}
