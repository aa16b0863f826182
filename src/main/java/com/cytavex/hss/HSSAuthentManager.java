/*
 * Singleton created once by HSSAgent after CryptoManager, whose encrypted files it uses. The
 * constructor loads the stored device UUID, or makes and saves a new one, and then loads the last
 * stored identifier. setIdentifier and clearIdentifier keep the field and the encrypted file in
 * step, under the object's lock.
 */
package com.cytavex.hss;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.tools.security.CryptoManager;

import java.util.UUID;

/**
 * Singleton holding who talks to the HSS server: the device id (ANDROID_ID), the device's A value
 * (a random UUID made once and kept in the encrypted store, sent as device-a and X-Lgy-Hss-A), the
 * ROM id sent as X-Lgy-Hss-Rom-Id, and the logged in user's internal identifier, which the server
 * gives in the X-Lgy-Hss-I header of its replies (kept until clearIdentifier).
 */
class HSSAuthentManager {

	/**
	 * Names of the files in CryptoManager's encrypted store.
	 */
	private static final String UUID_FILE = "HSSDeviceUuid";
	private static final String IDENTIFIER_FILE = "HSSIdentifier";

	private static HSSAuthentManager instance = null;

	private final Context context;
	private final String deviceUuid;
	private String identifier = null;

	private HSSAuthentManager(Context context) {
		this.context = context;
		String uuid = load(UUID_FILE);
		// A missing or empty file leads to a fresh UUID. The new UUID is saved at once, so later
		// starts send the same A value.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			CryptoManager.getInstance().saveFile(uuid.getBytes(), UUID_FILE);
		}
		deviceUuid = uuid;
		// The identifier survives restarts. The empty file that clearIdentifier leaves behind
		// loads as null.
		identifier = load(IDENTIFIER_FILE);
	}

	static void initialize(Context context) {
		if (instance == null) {
			instance = new HSSAuthentManager(context);
		}
	}

	/**
	 * Returns null until initialize has run.
	 */
	static HSSAuthentManager getInstance() {
		return instance;
	}

	private static String load(String name) {
		if (!CryptoManager.getInstance().hasEncryptedFile(name)) {
			return null;
		}
		byte[] data = CryptoManager.getInstance().loadFile(name, false);
		// A missing file and an empty file both give null. The bytes are decoded with the
		// platform's default charset.
		return data == null || data.length == 0 ? null : new String(data);
	}

	/**
	 * @return the device's ANDROID_ID
	 * @throws DeviceIdUnavailableException when the device gives none
	 */
	String getDeviceId() throws DeviceIdUnavailableException {
		// Read from the system on every call, never cached.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			throw new DeviceIdUnavailableException("no ANDROID_ID on this device");
		}
		return id;
	}

	/**
	 * @return the ROM id, sent as X-Lgy-Hss-Rom-Id
	 */
	String getRomId() {
		return HSSAgent.getRomId();
	}

	String getStoredDeviceUuid() {
		return deviceUuid;
	}

	/**
	 * @return the value of the X-Lgy-Hss-A header: the device's A value, as sent in device-a
	 */
	String getAuthHeader() {
		return deviceUuid;
	}

	/**
	 * @return the logged in user's internal identifier, or null
	 */
	synchronized String getIdentifier() {
		return identifier;
	}

	synchronized void setIdentifier(String identifier) {
		// Writes the file only when the value actually changes, so repeated replies carrying the
		// same header cost no file write.
		if (!TextUtils.equals(this.identifier, identifier)) {
			this.identifier = identifier;
			CryptoManager.getInstance().saveFile(identifier.getBytes(), IDENTIFIER_FILE);
		}
	}

	synchronized void clearIdentifier() {
		identifier = null;
		// Saves empty bytes instead of deleting the file, and load treats empty bytes as no
		// identifier.
		CryptoManager.getInstance().saveFile(new byte[0], IDENTIFIER_FILE);
	}
}
