/*
 * Controls downloads of one 32 KiB file through the manager from Downloads.manager: pausing,
 * starting and restarting under the app's one-download limit, waiting for an allowed network,
 * errors and their reset, and reloading the saved list in a new manager. add builds each URL from
 * the server's https base, and assertFetched finds the file by the MD5 of its path plus its byte
 * range. Network state is set through Robolectric's ConnectivityManager shadow and reaches the
 * manager by a broadcast or by calling ConnectionChangeReceiver directly.
 */
package com.cytavex.hss.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.security.utils.CUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.hss.StandInHssServer;
import testsupport.Await;
import testsupport.StandIn;

/** Pausing, starting and restarting downloads, network constraints, errors and the saved list, through the app's manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadControlTest {
	/**
	 * 32 * 1024 = 32768 bytes; at the limited 8 kB/s one transfer takes about four seconds, long
	 * enough for the first test's steps.
	 */
	private static final byte[] BIG = Downloads.bytes(32 * 1024, 5);
	private static File data;
	private static StandInHssServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("download-control").toFile();
		StandIn.write(data, "content/big.bin", BIG);
		server = StandIn.start(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static long add(HSSDownloadManager dm, String file, int constraints, boolean paused) {
		// Only constraints and paused vary; the three nulls are the same for every download here.
		return dm.addDownload(server.httpsBase() + "/content/" + file, null, null, null, constraints, paused);
	}

	private static void assertFetched(HSSDownloadManager dm, long id, String file, byte[] content) throws Exception {
		// Example: for big.bin the name is the MD5 of "/content/big.bin0:32767", the whole file as
		// one range.
		File f = new File(dm.getDownload(id).getDownloadFolder(), CUtils.hash("/content/" + file + "0:" + (content.length - 1), "UTF-8", "MD5"));
		assertArrayEquals(content, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void pauseUnpauseStartWithTheLimitAndRestartAndEachDownloadFinishes() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		// slow transfers (8 kB/s) keep the downloads running while the test acts
		Request.limitBandwidth(64);
		long a = add(dm, "big.bin", 0, false);
		long b = add(dm, "big.bin", 0, false);
		try {
			Downloads.awaitState(dm, a, HSSDownloadState.RUNNING);
			// the app allows one download at a time
			assertEquals(1, HSSAgent.getInstance().getParams().maxSimultaneousDownloads);
			assertEquals(HSSDownloadState.WAITING, dm.getDownload(b).getState());
			// Starting b by hand gives it the one slot: b runs and a goes back to WAITING at once.
			dm.startDownload(b);
			assertEquals(HSSDownloadState.RUNNING, dm.getDownload(b).getState());
			assertEquals(HSSDownloadState.WAITING, dm.getDownload(a).getState());
			dm.pauseDownload(b);
			// Pausing b frees the slot, and a runs again.
			Downloads.awaitState(dm, b, HSSDownloadState.PAUSED);
			Downloads.awaitState(dm, a, HSSDownloadState.RUNNING);
			dm.unpauseDownload(b);
			// Once unpaused, b waits, since a holds the slot.
			Downloads.awaitState(dm, b, HSSDownloadState.WAITING);
			dm.restartDownloads();
		} finally {
			// Lifting the limit in finally lets both downloads finish quickly and keeps later
			// tests at full speed.
			Request.limitBandwidth(0);
		}
		for (long id : new long[] { a, b }) {
			Downloads.awaitState(dm, id, HSSDownloadState.DONE);
			assertFetched(dm, id, "big.bin", BIG);
		}
	}

	@Test
	public void aDownloadWaitsForTheNetworkItMayUse() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		// Constraint 1 while only a mobile network is active: the download must wait.
		long id = addWaitingOn(dm, connected(ConnectivityManager.TYPE_MOBILE), 1 /* Wi-Fi only */);
		// on Wi-Fi, the manager's receiver hears of it and the download runs
		shadowOf(connectivity()).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
		// Sent as a broadcast so that the receiver the manager registered handles it, as on a
		// device.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		Downloads.awaitState(dm, id, HSSDownloadState.DONE);
		assertFetched(dm, id, "big.bin", BIG);
	}

	@Test
	public void aDownloadWaitingOfflineRunsWhenAMobileNetworkComesBack() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		// No network is active at all while a mobile-only download is added.
		long id = addWaitingOn(dm, null, 2 /* mobile */);
		shadowOf(connectivity()).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
		// as the system hands the connectivity change to the receiver that HSSAgent registered
		ConnectionChangeReceiver.getInstance().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Downloads.awaitState(dm, id, HSSDownloadState.DONE);
	}

	private static ConnectivityManager connectivity() {
		return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
	}

	private static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/** Adds a download of big.bin while the given network (null: none) is the active one, and checks that it waits there, fetching nothing. */
	private static long addWaitingOn(HSSDownloadManager dm, NetworkInfo active, int constraints) {
		shadowOf(connectivity()).setActiveNetworkInfo(active);
		long id = add(dm, "big.bin", constraints, false);
		// A non-null status shows the manager has looked at the download; the further second gives
		// it time to start if it were going to.
		Downloads.until("a while on " + active, () -> dm.getDownload(id).getStatus() != null);
		Await.sleep(1000);
		assertEquals(HSSDownloadState.WAITING, dm.getDownload(id).getState());
		// Nothing was fetched while it waited.
		assertEquals(0, dm.getDownload(id).getBytesDownloaded());
		return id;
	}

	@Test
	public void aMissingFileEndsInANetworkErrorThatAResetClears() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		Downloads.Recorder rec = new Downloads.Recorder();
		dm.registerDownloadListener(rec);
		long id = add(dm, "late.bin", 0, false);
		Downloads.until("error", () -> dm.getDownload(id).getError() != null);
		// The file is not on the server yet, so the request fails with error type 1 and the
		// download waits rather than ending.
		assertEquals(1, dm.getDownload(id).getError().type);
		assertEquals(HSSDownloadState.WAITING, dm.getDownload(id).getState());
		byte[] late = Downloads.bytes(1000, 6);
		StandIn.write(data, "content/late.bin", late);
		// Clearing the errors retries the download, which now finds the file.
		dm.resetAllDownloadErrors();
		Downloads.awaitState(dm, id, HSSDownloadState.DONE);
		assertNull(dm.getDownload(id).getError());
		// The recorder heard the error set once and then cleared once.
		assertEquals(Arrays.asList("error 1", "error none"), rec.of(id).stream().filter(e -> e.startsWith("error")).collect(java.util.stream.Collectors.toList()));
		assertFetched(dm, id, "late.bin", late);
	}

	@Test
	public void everyDownloadWhoseSegmentIsRefusedEndsInItsNetworkError() {
		HSSDownloadManager dm = Downloads.manager();
		// served on port 18080, but the segment URL is built from scheme and host: port 80, where nothing listens
		long[] ids = new long[10];
		// Ten at once, so every queued download and not only the first is shown to end in the same
		// error.
		for (int i = 0; i < ids.length; i++) ids[i] = dm.addDownload(server.httpBase() + "/content/big.bin", null, null, null, 0, false);
		for (long id : ids) {
			Downloads.until("the network error of " + id, () -> dm.getDownload(id).getError() != null);
			assertEquals(1, dm.getDownload(id).getError().type);
			assertEquals(HSSDownloadState.WAITING, dm.getDownload(id).getState());
			// Deleted so these failed downloads do not stay in the list for later tests.
			dm.deleteDownload(id);
		}
	}

	@Test
	public void aRestartedManagerLoadsTheSavedDownloadsWithTheirStates() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		long done = add(dm, "big.bin", 0, false);
		long paused = add(dm, "big.bin", 0, true);
		Downloads.awaitState(dm, done, HSSDownloadState.DONE);
		// The manager saves its list on its own; waiting 2.5 s gives that save time to happen
		// before the restart.
		long saved = System.currentTimeMillis() + 2500;
		Downloads.until("the manager's save", () -> System.currentTimeMillis() > saved);

		// the app starts again: a new manager reads the encrypted list
		Field instance = HSSDownloadManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Method initialize = HSSDownloadManager.class.getDeclaredMethod("initialize", Context.class, HSSAgent.class);
		initialize.setAccessible(true);
		initialize.invoke(null, RuntimeEnvironment.getApplication(), HSSAgent.getInstance());
		HSSDownloadManager restarted = Downloads.manager();
		assertNotSame(dm, restarted);
		assertEquals(HSSDownloadState.DONE, restarted.getDownload(done).getState());
		// The reloaded download points to the same folder, so its files are found again.
		assertEquals(dm.getDownload(done).getDownloadFolder(), restarted.getDownload(done).getDownloadFolder());
		assertTrue(restarted.canStartPlayingDownload(done));
		assertEquals(HSSDownloadState.PAUSED, restarted.getDownload(paused).getState());
		assertFalse(restarted.canStartPlayingDownload(paused));
		// A paused download reloaded from the list can be unpaused and finished by the new
		// manager.
		restarted.unpauseDownload(paused);
		Downloads.awaitState(restarted, paused, HSSDownloadState.DONE);
		assertFetched(restarted, paused, "big.bin", BIG);
	}
}
