/*
 * Derives two AES keys once, in the constructor, by hashing seeds built from the device id or the
 * first install time together with the package name. It then uses them to encrypt whole byte
 * arrays into files of the files folder and decrypt them back. saveFile always encrypts with key,
 * while loadFile uses key or installKey as the caller chooses, so a file saved while no ANDROID_ID
 * was available can still be read later with alternative true. Nothing is cached: every call goes
 * to disk. Failures come out as a printed trace on save and as null on load.
 */
package com.cytavex.tools.security;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide encrypted store of the SDK's private files, kept in the app's files folder. Each
 * file is AES-GCM encrypted (a random IV, then the ciphertext with its tag) under a key derived
 * from the device's ANDROID_ID and the package name; when the device gives no ANDROID_ID, under
 * a key derived from the install (its first install time) and the package name. Files cannot be
 * read on another device or by another app, and a changed file is refused.
 * <p>
 * getInstance() returns null until initialize(Context) has run.
 */
public class CryptoManager {

	/**
	 * GCM's 12-byte IV; saveFile writes it unencrypted at the start of each file and loadFile
	 * reads it back from there.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * A 128-bit tag is appended to the ciphertext, so a 100-byte payload becomes a file of 12 +
	 * 100 + 16 = 128 bytes.
	 */
	private static final int TAG_BITS = 128;

	private static CryptoManager instance = null;

	private final File dir;
	private final SecretKey key;
	/**
	 * This is the same object as key when ANDROID_ID is absent, so both loadFile modes then
	 * decrypt with one key.
	 */
	private final SecretKey installKey;
	private final SecureRandom random = new SecureRandom();

	private CryptoManager(Context context) {
		dir = context.getFilesDir();
		String pkg = context.getPackageName();
		long installTime = 0;
		try {
			installTime = context.getPackageManager().getPackageInfo(pkg, 0).firstInstallTime;
		} catch (Exception e) {
			// stays 0: still stable for this install
		}
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// no device id: the install key is used
		}
		installKey = deriveKey("install:" + installTime + ":" + pkg);
		// A null or empty ANDROID_ID falls back to the install key; otherwise the device seed
		// gives a separate key.
		key = TextUtils.isEmpty(androidId) ? installKey : deriveKey("device:" + androidId + ":" + pkg);
	}

	public static synchronized void initialize(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			// The application context keeps the singleton from holding on to an Activity; the
			// given context is used only when getApplicationContext returns null.
			instance = new CryptoManager(app != null ? app : context);
		}
	}

	public static CryptoManager getInstance() {
		return instance;
	}

	public boolean hasEncryptedFile(String name) {
		// Only checks that a regular file exists; it says nothing about whether loadFile can
		// decrypt it.
		return new File(dir, name).isFile();
	}

	/** Encrypts data into the file name; a failure is only logged. */
	public void saveFile(byte[] data, String name) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV for every save, since GCM must never reuse an IV under the same
			// key.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] enc = cipher.doFinal(data);
			// Creates the folder when it is absent, so that the FileOutputStream below can open
			// the file.
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(new File(dir, name));
			try {
				fos.write(iv);
				fos.write(enc);
			} finally {
				fos.close();
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param alternative true: decrypt with the install key (for files saved while the device had
	 *            no ANDROID_ID) instead of the device key
	 * @return the plain content, or null when the file is absent, changed or under another key
	 */
	public byte[] loadFile(String name, boolean alternative) {
		try {
			byte[] stored = Files.readAllBytes(new File(dir, name).toPath());
			// Anything shorter than the IV cannot be split; any content after the IV that fails
			// the tag check under the chosen key makes doFinal throw, which also yields null.
			if (stored.length < IV_LENGTH) {
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, alternative ? installKey : key, new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
			return cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private static SecretKey deriveKey(String seed) {
		try {
			// SHA-256 of the prefixed seed gives exactly 32 bytes, an AES-256 key, and the same
			// seed always yields the same key, which is what lets files written before a restart
			// be read after it.
			byte[] k = MessageDigest.getInstance("SHA-256").digest(("CryptoManager|" + seed).getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(k, "AES");
		} catch (GeneralSecurityException e) {
			// A failure here propagates out of the constructor, so initialize assigns nothing and
			// instance stays null.
			throw new IllegalStateException(e);
		}
	}
}
