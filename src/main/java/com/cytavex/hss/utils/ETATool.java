package com.cytavex.hss.utils;

import java.util.HashMap;

/**
 * Estimates the time left of each running download from its mean rate since it (re)started.
 */
public class ETATool {

	private static final class Entry {
		long startTime;
		long startBytes = -1;
		long eta = -1;
	}

	private final HashMap<Integer, Entry> entries = new HashMap<Integer, Entry>();

	public ETATool() {
	}

	/**
	 * Starts the estimate of a download again.
	 */
	public synchronized void initializeForId(int id) {
		entries.put(id, new Entry());
	}

	/**
	 * Adds a measure: bytes downloaded so far out of total.
	 */
	public synchronized void addEntryForId(int id, long downloaded, long total) {
		Entry e = entries.get(id);
		if (e == null) {
			e = new Entry();
			entries.put(id, e);
		}
		long now = System.currentTimeMillis();
		if (e.startBytes < 0) {
			e.startBytes = downloaded;
			e.startTime = now;
			return;
		}
		long bytes = downloaded - e.startBytes;
		long time = now - e.startTime;
		e.eta = bytes > 0 && time > 0 && total >= downloaded ? (long) ((total - downloaded) * (double) time / bytes) : -1;
	}

	/**
	 * @return ms left, -1 while unknown
	 */
	public synchronized long getETAForId(int id) {
		Entry e = entries.get(id);
		return e != null ? e.eta : -1;
	}
}
