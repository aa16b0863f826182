/*
 * Turns Base64 text into bytes, mapping a null input and malformed text alike to an IOException,
 * so callers handle one checked failure.
 */
package com.cytavex.tools.security.utils;

import java.io.IOException;

/**
 * Base64 decoding of text that may be broken into lines (as in XML documents).
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(String s) throws IOException {
		if (s == null) {
			throw new IOException("no Base64 text");
		}
		try {
			// the MIME decoder skips line breaks and other characters outside the alphabet
			return java.util.Base64.getMimeDecoder().decode(s.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid Base64 text", e);
		}
	}
}
