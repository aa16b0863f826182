/*
 * Checks that stats lines added while no HSS server is listening are kept in the hss_logs file,
 * then uploaded and removed from it once a server is up and a connectivity broadcast prompts a
 * retry. A request-state listener collects the ids of "stats" requests and of failed requests, so
 * the test can wait for a refused upload before it reads the log. The fields the server received,
 * including the timestamp taken when the lines were added, are then checked.
 */
package com.cytavex.hss.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.HSSStatsManager;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.hss.StandInHssServer;
import testsupport.Await;
import testsupport.StandIn;

/** The SDK started by MainApplication while the stand-in HSS server is down (one test: the SDK binds to the first app). */
@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

	@Test
	public void statsLinesAreKeptWhileTheServerIsDownAndSentOnceItIsUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Concurrent sets, because the listener's callbacks may run on request threads while the
		// test thread reads the sets.
		Set<Integer> statsRequests = ConcurrentHashMap.newKeySet();
		Set<Integer> failed = ConcurrentHashMap.newKeySet();
		RequestManager.getInstance().registerStateChangeListener(new IRequestStateChangeListener() {
			public void onRequestStarted(int id, String path) {
				if ("stats".equals(path)) statsRequests.add(id);
			}
			public void onRequestComplete(int id, byte[] data, String path, Header[] headers) {}
			public void onRequestError(int id, RequestErrors error, String message, byte[] data, Header[] headers) {
				failed.add(id);
			}
		});
		// Reached by reflection, since this test's package differs from HSSStatsManager's.
		HSSStatsManager stats = (HSSStatsManager) SdkTesting.call("HSSStatsManager", "getInstance", new Class<?>[0]);
		Map<String, String> line = new HashMap<>();
		line.put("e", "player");
		line.put("m", "play");
		line.put("status", "ko");
		// Seconds since the epoch; it is later compared with lgy-timestamp within 5 seconds.
		long added = System.currentTimeMillis() / 1000;
		// one by one, each line's upload refused at once, as many times as it takes to lose a race with the refusal
		int lines = 40;
		for (int i = 0; i < lines; i++) {
			// The same map is reused and only "code" changes, so each line is told apart by its
			// mark, mark-0 to mark-39.
			line.put("code", "mark-" + i);
			stats.addLineToStats(1, line);
			// 50 ms between lines spreads the 40 lines over about 2 seconds.
			Await.sleep(50);
		}

		// the SDK keeps the context of the first application this JVM made
		File logs = new File(((Context) SdkTesting.field(stats, "context")).getFilesDir(), "hss_logs");
		// A failed id that is also a stats id shows an upload was refused, so the line must still
		// be in the log.
		Await.until("a failed upload", () -> statsRequests.stream().anyMatch(failed::contains));
		assertTrue(SdkTesting.read(logs).contains("code=mark-0"));

		File data = Files.createTempDirectory("standin").toFile();
		StandInHssServer server = StandIn.start(data);
		try {
			// the connectivity change tells the stats manager to try again
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// distinct() makes a payload received twice count once, so the wait ends only when 40
			// different marked payloads have arrived.
			Await.until("the lines at the stand-in", () -> server.receivedStats().stream().filter(s -> s.contains("code=mark-")).distinct().count() == lines);
			String sent = server.receivedStats().stream().filter(s -> s.contains("code=mark-0")).findFirst().get();
			Map<String, String> got = StandIn.statsFields(sent);
			assertEquals("1", got.get("lgy-level"));
			assertEquals("sytetia", got.get("s"));
			assertEquals("4.8.11(4829e5c)", got.get("v"));
			assertEquals("player", got.get("e"));
			long ts = Long.parseLong(got.get("lgy-timestamp"));
			assertEquals(added, ts, 5);
			assertTrue(got.containsKey("rom-id") && got.containsKey("device-a"));
			// read throws IOException, which this lambda cannot throw, so it is wrapped in an
			// AssertionError that fails the test.
			Await.until("hss_logs emptied", () -> {
				try {
					return !SdkTesting.read(logs).contains("code=mark");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			// Stopping in finally releases the server's ports even when an assertion fails.
			server.stop();
		}
	}
}
