/*
 * Static helpers over the JDK's MessageDigest, Cipher and File: text hashes as lower-case hex or
 * raw bytes, an MD5 of a whole file, the usable space of a volume, and one-shot AES/CBC decryption
 * of a whole file. The file readers load the entire file into memory. The file-based methods turn
 * I/O and crypto failures into a null result instead of throwing.
 */
package com.cytavex.tools.security.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, file checksum, free space and protected-file decryption helpers.
 */
public final class CUtils {

	private CUtils() {
	}

	/**
	 * @return the lower-case hex digest of data encoded in charset, with the MessageDigest
	 *         algorithm named (e.g. "MD5", "SHA-1")
	 */
	public static String hash(String data, String charset, String algorithm) {
		try {
			// An unknown algorithm or charset name is the caller's mistake, hence
			// IllegalArgumentException rather than a null result.
			return hex(MessageDigest.getInstance(algorithm).digest(data.getBytes(charset)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** @return the 20 bytes of the SHA-1 digest of data in UTF-8 */
	public static byte[] sha1HashRaw(String data) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the lower-case hex MD5 of the file's content, or null when it cannot be read */
	public static String nMS(String path) {
		try {
			// MD5 yields 16 bytes, so a non-null result is always 32 hex characters.
			return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath())));
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** @return the bytes free for this app on the volume holding path */
	public static long getAvailable(String path) {
		return new File(path).getUsableSpace();
	}

	/**
	 * Decrypts a protected file (AES/CBC/PKCS5Padding, key keyA, IV keyB).
	 *
	 * @return the plain content, or null when the file or the keys do not fit
	 */
	public static byte[] decryptFile(byte[] keyA, byte[] keyB, String path) {
		if (keyA == null || keyB == null || path == null) {
			return null;
		}
		try {
			byte[] enc = Files.readAllBytes(new File(path).toPath());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// keyA must be 16, 24 or 32 bytes long and keyB 16 bytes; other lengths make init
			// throw, and the method then returns null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyA, "AES"), new IvParameterSpec(keyB));
			return cipher.doFinal(enc);
		} catch (IOException e) {
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Masking after the shift drops the sign extension: byte -85 (0xab) gives x >> 4 = -6,
			// masked to 10, which is 'a', then x & 0xf = 11, which is 'b'; an unmasked negative
			// value would give forDigit nothing usable.
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}
}
