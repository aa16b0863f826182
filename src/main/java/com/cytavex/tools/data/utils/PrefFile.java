package com.cytavex.tools.data.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small key/value store kept as bytes (the caller stores them where it likes).
 */
public class PrefFile {

	private static final int MAGIC = 0x50524546; // "PREF"

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public PrefFile() {
	}

	/**
	 * Reads what getData() gave.
	 *
	 * @throws IOException when data is null or not such bytes
	 */
	public PrefFile(byte[] data) throws IOException {
		if (data == null) {
			throw new IOException("no data");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (in.readInt() != MAGIC) {
			throw new IOException("not a pref file");
		}
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			values.put(key, in.readUTF());
		}
	}

	public synchronized void putLong(String key, long value) {
		values.put(key, Long.toString(value));
	}

	public synchronized long getValueLong(String key, long def) {
		String v = values.get(key);
		if (v == null) {
			return def;
		}
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public synchronized byte[] getData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(MAGIC);
		out.writeInt(values.size());
		for (Map.Entry<String, String> e : values.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue());
		}
		out.flush();
		return bos.toByteArray();
	}
}
