/*
 * Runs the fingerprint exchange of HSSSecurityManager and the library list of HSSLibraryManager
 * against a local server that StandIn.start serves from a temporary data folder, whose text files
 * (blocked-devices.txt, libs.txt) shape its replies. Both managers are singletons, so setUp
 * registers one observer and one callback and tearDown removes them, letting each test count only
 * its own replies. fingerprint() starts an exchange and blocks until the observer's list grows,
 * which orders every test's steps. The player tests show the manager's verdicts reaching HSSPlayer
 * instances that listen to it.
 */
package com.cytavex.hss.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytavex.hss.FingerprintCallback;
import com.cytavex.hss.FingerprintObserver;
import com.cytavex.hss.HSSLibraryManager;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.HSSSecurityManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.hss.StandInHssServer;
import testsupport.Await;
import testsupport.Device;
import testsupport.StandIn;

/**
 * The device fingerprint exchange (HSSSecurityManager) and the DRM library list (HSSLibraryManager) against the
 * stand-in HSS server, in the app as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

	/**
	 * The id given to Device.setId; the token and keys expected below are derived from it.
	 */
	static final String DEVICE = "5ec0de71ce0001";

	StandInHssServer server;
	File data;
	/**
	 * Concurrent lists, as the observer and callback may add from the managers' threads while
	 * Await polls from the test thread.
	 */
	final List<Boolean> fingerprints = new CopyOnWriteArrayList<Boolean>();
	final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
	final FingerprintObserver observer = new FingerprintObserver() {
		@Override
		public void onFingerprintCompleted(boolean success) {
			fingerprints.add(success);
		}

		@Override
		public void onServerPublicKeyCompleted(boolean success) {
		}
	};
	final FingerprintCallback callback = (status, result) -> statuses.add(status);

	@Before
	public void setUp() throws Exception {
		Device.setId(DEVICE);
		data = Files.createTempDirectory("security").toFile();
		server = StandIn.start(data);
		// Registered on the shared singletons in each setUp; without the removal in tearDown,
		// observers from earlier tests would pile up and keep recording.
		HSSSecurityManager.getInstance().registerListener(observer);
		HSSLibraryManager.getInstance().addStatusListener(callback);
	}

	@After
	public void tearDown() {
		HSSSecurityManager.getInstance().unregisterListener(observer);
		HSSLibraryManager.getInstance().removeListener(callback);
		// server is null when a test has already stopped it itself.
		if (server != null)
			server.stop();
	}

	static byte[] digest(String alg, String s) throws Exception {
		return MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
	}

	void fingerprint() {
		// Counting from the current size waits for this call's reply even when earlier replies are
		// already in the list.
		int before = fingerprints.size();
		HSSSecurityManager.getInstance().startFingerprint();
		Await.until("the fingerprint reply", () -> fingerprints.size() > before);
	}

	@Test
	public void fingerprintGivesAccessTokenAndState() throws Exception {
		HSSSecurityManager sm = HSSSecurityManager.getInstance();
		fingerprint();
		assertEquals(Arrays.asList(true), fingerprints);
		assertTrue(sm.isFingerprintAccepted());
		assertFalse(sm.isFingerprintRequired());
		assertFalse(sm.isDeviceBlocked());
		assertTrue(sm.isSecure());
		// Expected token: the SHA-1 of "token:" plus the device id, in lowercase hex with two
		// digits per byte; each key is the first 16 bytes of a SHA-256 over "A:" or "B:" plus the
		// id.
		StringBuilder token = new StringBuilder();
		for (byte b : digest("SHA-1", "token:" + DEVICE))
			token.append(String.format("%02x", b));
		assertEquals(token.toString(), sm.getAccessToken());
		assertArrayEquals(Arrays.copyOf(digest("SHA-256", "A:" + DEVICE), 16), sm.getKeyA());
		assertArrayEquals(Arrays.copyOf(digest("SHA-256", "B:" + DEVICE), 16), sm.getKeyB());
	}

	@Test
	public void blockedDeviceComesBackBlocked() throws Exception {
		HSSSecurityManager sm = HSSSecurityManager.getInstance();
		fingerprint();
		// Listing the id in this file makes the next reply a blocked verdict, after a first
		// fingerprint that was accepted.
		StandIn.write(data, "blocked-devices.txt", DEVICE + "\n");
		fingerprint();
		assertTrue(sm.isDeviceBlocked());
		assertFalse(sm.isFingerprintAccepted());
		assertFalse(sm.isSecure());
		// The blocked verdict drops the token and keys that the accepted exchange had set.
		assertNull(sm.getAccessToken());
		assertNull(sm.getKeyA());
		// the server has given its verdict: downloads stop asking and report the device blocked
		assertFalse(sm.isFingerprintRequired());
	}

	@Test
	public void fingerprintWithTheServerDownKeepsTheState() throws Exception {
		HSSSecurityManager sm = HSSSecurityManager.getInstance();
		fingerprint();
		String token = sm.getAccessToken();
		server.stop();
		server = null;
		fingerprint();
		// The failed exchange is reported as false, yet the accepted state and token from the
		// first reply are kept, and a new fingerprint is still allowed.
		assertEquals(Arrays.asList(true, false), fingerprints);
		assertTrue(sm.isFingerprintAccepted());
		assertEquals(token, sm.getAccessToken());
		assertTrue(sm.isFingerprintAllowed());
	}

	@Test
	public void libraryListIsDownloadedAndChecked() throws Exception {
		HSSLibraryManager lm = HSSLibraryManager.getInstance();
		StandIn.write(data, "content/libs/liblgytest.so", "native library bytes");
		StandIn.write(data, "content/libs/devcert.dat", "device certificate template");
		// the second file's MD5 in the list is wrong: the retrieval fails
		StandIn.write(data, "libs.txt", "1|1|false|liblgytest.so|libs/liblgytest.so||yes\n"
				+ "2|2|false|devcert.dat|libs/devcert.dat|0123456789abcdef0123456789abcdef|no\n");
		lm.start();
		// The callback hears a single status, 4, for the failed retrieval, and the file whose sum
		// did not match is not left in the app's lib folder.
		Await.until("the library status", () -> !statuses.isEmpty());
		assertEquals(Arrays.asList(4), statuses);
		assertFalse(lm.isReady());
		File libDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lib");
		assertFalse(new File(libDir, "devcert.dat").exists());

		// with the right MD5 (the stand-in computes it), both files are fetched, one through getLibUrl
		StandIn.write(data, "libs.txt", "1|1|false|liblgytest.so|libs/liblgytest.so||yes\n"
				+ "2|2|false|devcert.dat|libs/devcert.dat||no\n");
		// requestCertificates runs the retrieval again on the same manager; the next status, 3,
		// comes with isReady and isLoaded true and both files written under files/lib.
		lm.requestCertificates();
		Await.until("the library status", () -> statuses.size() > 1);
		assertEquals(Arrays.asList(4, 3), statuses);
		assertTrue(lm.isReady());
		assertTrue(lm.isLoaded());
		assertEquals("native library bytes", new String(Files.readAllBytes(new File(libDir, "liblgytest.so").toPath()), StandardCharsets.UTF_8));
		assertEquals("device certificate template", new String(Files.readAllBytes(new File(libDir, "devcert.dat").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aBlockedVerdictReachesAPlayerWithNothingOpen() throws Exception {
		Device.playerLibrariesLoaded(true);
		// The player is never opened here; the unregistering in the finally block shows that it
		// listens to the security manager on its own.
		HSSPlayer player = new HSSPlayer(RuntimeEnvironment.getApplication());
		List<Integer> errors = new CopyOnWriteArrayList<Integer>();
		player.setOnErrorListener((mp, what, extra) -> errors.add(what));
		try {
			fingerprint();
			StandIn.write(data, "blocked-devices.txt", DEVICE + "\n");
			fingerprint();
			Await.until("the player's error", () -> !errors.isEmpty());
			// The second fingerprint's blocked verdict reaches the error listener once, as
			// ERROR_DEVICE_BLOCKED.
			assertEquals(Arrays.asList(HSSPlayer.ERROR_DEVICE_BLOCKED), errors);
		} finally {
			// Removed from the singleton so that verdicts in later tests do not reach this player.
			HSSSecurityManager.getInstance().unregisterListener(player);
		}
	}

	@Test
	public void aReleasedPlayerHearsTheFingerprintOfItsNextModuleCheck() throws Exception {
		Device.playerLibrariesLoaded(true);
		HSSPlayer player = new HSSPlayer(RuntimeEnvironment.getApplication());
		String url = server.httpBase() + "/content/clip.mp4";
		// Gives Robolectric's media player a 10000 ms duration and a 100 ms preparation delay for
		// this URL, so open can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 100));
		player.open(url);
		player.release();
		// the DRM player asks, on its own thread, whether a module may start: the check waits for a fingerprint
		AtomicReference<Boolean> answer = new AtomicReference<Boolean>();
		// canProceedWithModule waits for a fingerprint, so it runs on a daemon thread that cannot
		// hold the test JVM open; the test passes as soon as any answer arrives after release.
		Thread drm = new Thread(() -> answer.set(player.canProceedWithModule(0)));
		drm.setDaemon(true);
		drm.start();
		Await.until("the module check", () -> answer.get() != null);
		HSSSecurityManager.getInstance().unregisterListener(player);
	}
}
