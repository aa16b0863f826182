/*
 * Shared helpers for the download tests: repeatable test bytes, the agent's download manager after
 * its saved downloads are loaded, and real-time waits on a download's state. Recorder collects
 * listener callbacks under one lock, so a test can read back the ordered events of a single
 * download with of(id).
 */
package com.cytavex.hss.downloads;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.listeners.HSSDownloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.Await;
import testsupport.Device;

/** What the download tests share: file contents, the app's download manager, a wait, a listener that records. */
final class Downloads {
	private Downloads() {}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		// Byte i is (i * 31 + seed) cut to 8 bits, so the same n and seed always give the same
		// contents. For example, seed 1 gives 1, 32, 63 and so on.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
		return b;
	}

	/** The manager HSSAgent started, once it has loaded its saved downloads, on a device that has its id. */
	static HSSDownloadManager manager() {
		// Set before the manager is fetched, so whatever the fetch starts already finds the id.
		Device.setId("download-device");
		HSSDownloadManager dm = HSSAgent.getDownloadManager();
		// Called only for its effect; the returned list is not used.
		dm.getAllDownloads();
		return dm;
	}

	static void awaitState(HSSDownloadManager dm, long id, HSSDownloadState state) {
		// Looks the download up twice per poll. The null check comes first so the state is not
		// read while the manager does not know the id yet.
		until("download " + id + " " + state, () -> dm.getDownload(id) != null && dm.getDownload(id).getState() == state);
	}

	/**
	 * Waits up to 30 s while letting the paused clock follow the real one: the manager's delayed messages (deletion,
	 * saves, progress) are due on it.
	 */
	static void until(String what, BooleanSupplier condition) {
		Await.untilInRealTime(what, condition, 30000);
	}

	/** Records what the listener hears, as "id state", "id status", "id error type" and the last percentage. */
	static final class Recorder implements HSSDownloadListener {
		final List<String> events = new ArrayList<>();
		/**
		 * A concurrent map outside the lock, because the progress callback is not synchronized; it
		 * keeps only the latest percentage for each id.
		 */
		final java.util.Map<Long, Double> percent = new java.util.concurrent.ConcurrentHashMap<>();

		@Override
		public synchronized void onDownloadStatusChanged(HSSDownload d, HSSDownloadStatus status) {
			events.add(d.getId() + " " + status);
		}

		@Override
		public synchronized void onDownloadStateChanged(HSSDownload d, HSSDownloadState state) {
			events.add(d.getId() + " " + state);
		}

		@Override
		public synchronized void onDownloadErrorChanged(HSSDownload d, HSSDownloadError error) {
			events.add(d.getId() + " error " + (error == null ? "none" : String.valueOf(error.type)));
		}

		@Override
		public void onDownloadProgressChanged(HSSDownload d, long downloaded, long total, double percentage) {
			percent.put(d.getId(), percentage);
		}

		/** The events of one download, without its id. */
		synchronized List<String> of(long id) {
			List<String> l = new ArrayList<>();
			// Matches the id followed by a space, so id 1 does not collect the events of id 12.
			// Everything after the first space is kept, so "12 error none" becomes "error none".
			for (String e : events) if (e.startsWith(id + " ")) l.add(e.substring(e.indexOf(' ') + 1));
			return l;
		}
	}
}
