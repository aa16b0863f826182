package com.cytavex.hss.downloads;

import android.provider.Settings;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.listeners.HSSDownloadListener;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.hss.StandInHssServer;

/** What the download tests share: the stand-in and its files, the app's download manager, a listener that records. */
final class Downloads {
	private Downloads() {}

	/** Starts the stand-in on a new data folder, waiting while another test run holds its ports. */
	static StandInHssServer startServer(File data) throws Exception {
		long end = System.currentTimeMillis() + 180000;
		while (true) {
			try {
				return StandInHssServer.start(data);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(500);
			}
		}
	}

	static void write(File dir, String path, byte[] content) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	static void write(File dir, String path, String text) throws Exception {
		write(dir, path, text.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
		return b;
	}

	/** The manager HSSAgent started, once it has loaded its saved downloads, on a device that has its id. */
	static HSSDownloadManager manager() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "h5d0wn10ad5");
		HSSDownloadManager dm = HSSAgent.getDownloadManager();
		dm.getAllDownloads();
		return dm;
	}

	static void awaitState(HSSDownloadManager dm, long id, HSSDownloadState state) {
		until("download " + id + " " + state, () -> dm.getDownload(id) != null && dm.getDownload(id).getState() == state);
	}

	/**
	 * Waits while letting the paused clock follow the real one: the manager's delayed messages (deletion, saves,
	 * progress) are due on it.
	 */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			long t = System.currentTimeMillis();
			sleep(20);
			ShadowLooper.idleMainLooper(System.currentTimeMillis() - t, TimeUnit.MILLISECONDS);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Records what the listener hears, as "id state", "id status", "id error type" and the last percentage. */
	static final class Recorder implements HSSDownloadListener {
		final List<String> events = new ArrayList<>();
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
			for (String e : events) if (e.startsWith(id + " ")) l.add(e.substring(e.indexOf(' ') + 1));
			return l;
		}
	}
}
