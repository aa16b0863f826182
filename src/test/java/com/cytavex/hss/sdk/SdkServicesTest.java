package com.cytavex.hss.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSApplication;
import com.cytavex.hss.HSSLibraryManager;
import com.cytavex.hss.HSSRequestManager;
import com.cytavex.hss.HSSSecurityManager;
import com.cytavex.hss.PlayTokenResult;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.pelberix.sony.MainApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.hss.StandInHssServer;
import testsupport.Await;
import testsupport.StandIn;

/** The SDK as MainApplication starts it, against the stand-in HSS server started before the app. */
@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {
	private static File data;
	private static StandInHssServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("standin").toFile();
		StandIn.write(data, "catalog.txt", "# token|main|slice|licence|custom data|cid|fid|size\n"
				+ "tok1|{https}/content/v.ism/Manifest||{https}/license|cd1|cid1|fid1|1234\n");
		server = StandIn.start(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void sdkStartsWithTheAppAndReportsThePartThatCannotStart() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
		// Only the messages the app logged under the tag Massive.
		List<String> traces = ShadowLog.getLogsForTag("Massive").stream().map(l -> l.msg).collect(Collectors.toList());
		String failed = "could not initialize because of reason ";
		boolean ok = traces.contains("onHSSInitialized");
		List<String> failures = traces.stream().filter(t -> t.startsWith(failed)).collect(Collectors.toList());
		// Exclusive or: the success trace and a single failure line must not be both present or
		// both absent.
		assertTrue("one outcome: " + traces, ok != (failures.size() == 1));
		if (!ok) {
			// only the DRM agent may fail here: it needs the maker's library
			assertEquals(failed + HSSApplication.INIT_FAILED_DRM, failures.get(0));
		}
		HSSAgent agent = HSSAgent.getInstance();
		assertNotNull(agent);
		assertNotNull(agent.getParams());
		assertNotNull(HSSAgent.getRequestManager());
		assertNotNull(HSSAgent.getAccountManager());
		assertNotNull(HSSAgent.getDownloadManager());
		assertNotNull(HSSSecurityManager.getInstance());
		assertNotNull(HSSLibraryManager.getInstance());
		// without a licence nothing that one grants is on
		assertFalse(agent.isPlayreadyAllowed() || agent.isMarlinAllowed() || agent.isTVOutputAllowed());
	}

	@Test
	public void playTokenLoaderDeliversTheStreamOfAKnownToken() {
		PlayTokenResult r = SdkTesting.load("tok1", null);
		assertNull(r.error);
		assertEquals("https://localhost/content/v.ism/Manifest", r.url);
		assertEquals("https://localhost/license", r.licenseUrl);
		assertEquals("cd1", r.licenseCustomData);
		assertEquals("fid1", r.fid);
	}

	@Test
	public void playTokenLoaderMapsAnUnknownTokenToItsError() {
		PlayTokenResult r = SdkTesting.load("unknown", null);
		// An unknown token maps to what 9 and extra 2, and url stays null.
		assertEquals(9, r.error.what);
		assertEquals(2, r.error.extra);
		assertNull(r.url);
	}

	@Test
	public void playTokenLoaderGivenAFidSendsTheReplay() {
		// the stand-in knows the fid, not the token: only m=replay with f finds the stream
		PlayTokenResult r = SdkTesting.load("unknown", "fid1");
		assertNull(r.error);
		assertEquals("https://localhost/content/v.ism/Manifest", r.url);
	}

	@Test
	public void serverClockFollowsTheDateOfTheReplies() throws Exception {
		StandIn.write(data, "clock-offset.txt", "3600\n");
		try {
			SdkTesting.load("tok1", null);
		} finally {
			// Deleted in finally so later replies carry the normal date.
			new File(data, "clock-offset.txt").delete();
		}
		Object clock = SdkTesting.call("ServerClock", "getInstance", new Class<?>[0]);
		long corrected = (Long) SdkTesting.callOn(clock, "getCorrectedTimeMillis");
		// 3600 s is 3600000 ms; the 5000 ms tolerance absorbs the time between the reply and this
		// reading.
		assertEquals(3600000L, corrected - System.currentTimeMillis(), 5000);
		assertEquals(3600000L, HSSAgent.getTime() - System.currentTimeMillis(), 5000);
	}

	@Test
	public void serviceRequestWhileTheServerIsDownGivesATransportError() throws Exception {
		server.stop();
		try {
			PlayTokenResult r = SdkTesting.load("tok1", null);
			// what 0 with the ordinal of NETWORK_ERROR marks a transport failure rather than an
			// answer from the server.
			assertEquals(0, r.error.what);
			assertEquals(RequestErrors.NETWORK_ERROR.ordinal(), r.error.extra);
		} finally {
			server = StandIn.start(data);
		}
	}

	@Test
	public void aFastReplyReachesTheListenersOnlyOnceTheCallerHoldsItsId() throws Exception {
		server.stop();
		HSSRequestManager rm = HSSAgent.getRequestManager();
		// A one-element array, so the anonymous listener can read the value the test thread sets
		// later.
		int[] held = { -1 };
		// each id heard, with the id the caller held then
		Map<Integer, Integer> heard = new ConcurrentHashMap<>();
		HSSRequestListener listener = new HSSRequestListener() {
			public void onHSSRequestComplete(int id, byte[] data, String path) {
				// Records the id the caller held when the callback ran; -1 means the callback came
				// before the id was stored.
				heard.put(id, held[0]);
			}
			public void onHSSRequestError(int id, HSSError error) {
				heard.put(id, held[0]);
			}
		};
		rm.registerListener(listener);
		try {
			// stored once the call returns, as the SDK's callers store it; the refused connection is in long before
			int id = rm.addServiceRequest("play", "play/tsr", null, null, null, null);
			// The pause lets the refused connection fail before the id is stored, so a callback
			// delivered at once would record -1.
			Thread.sleep(300);
			held[0] = id;
			Await.until("the refusal", () -> heard.containsKey(id));
			// Equal only when the listener was called after held[0] was set.
			assertEquals(id, (int) heard.get(id));
		} finally {
			rm.unregisterListener(listener);
			server = StandIn.start(data);
		}
	}

	@Test
	public void networkConstraintsFollowTheConnectedNetwork() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A connected mobile network that is not roaming.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertFalse("Wi-Fi only on mobile", check(1));
		// On mobile without roaming, constraints 2 and 8 both hold.
		assertTrue(check(2) && check(8));
		mobile.setRoaming(true);
		assertFalse("mobile but not roaming", check(2));
		// With roaming set on the same network, 4 holds where 2 no longer does.
		assertTrue(check(4));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(check(1));
		// On Wi-Fi, combining 2 and 4 still fails.
		assertFalse(check(2 | 4));
		// No active network at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse("offline", check(8));
	}

	private static boolean check(int constraints) throws Exception {
		// Calls HSSConstraintsChecker.checkConstraints(int) by name and unboxes its Boolean
		// result.
		return (Boolean) SdkTesting.call("HSSConstraintsChecker", "checkConstraints", new Class<?>[] { int.class }, constraints);
	}
}
