/*
 * Tests RequestManager directly, with a JDK HttpServer on a free local port serving a fixed
 * 50000-byte pattern. One Events object, registered once as state, progress and redirection
 * listener, records each request's end, last progress and offered redirection by request id, and
 * await polls it. Because the manager and its listeners are shared by all tests, results are
 * always looked up by the id each test got back. Tests cover resuming into an existing file,
 * overriding with the caller's Range, HEAD replies, 404 with and without its body, cancelling a
 * stalled reply, the id coming before any callback, and following a redirect.
 */
package com.cytavex.tools.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The request engine's rules, against a local HTTP server (plain JUnit: the engine needs no Android). */
public class RequestManagerTest {

	/**
	 * Filled in startServer with i*31 mod 251, so slices at different offsets differ: byte 1 is
	 * 31, byte 9 is 279-251=28.
	 */
	static final byte[] CONTENT = new byte[50000];
	static HttpServer server;
	static String base;
	/**
	 * volatile, because the server's handler threads write these and the test thread reads them.
	 */
	static volatile String lastMethod, lastRange;
	/**
	 * Holds the /slow reply open until stopServer counts it down, at most 20 seconds.
	 */
	static final CountDownLatch releaseSlow = new CountDownLatch(1);
	static final Events events = new Events();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final class Result {
		RequestErrors error;
		byte[] data;
		String path;
		Header[] headers;
	}

	static final class Events implements IRequestStateChangeListener, IRequestProgressListener, IRequestRedirectionListener {
		final Map<Integer, Result> done = new ConcurrentHashMap<>();
		final Map<Integer, Long> progress = new ConcurrentHashMap<>();
		/**
		 * Each map is keyed by request id, so concurrent requests of different tests do not mix.
		 */
		final Map<Integer, String> redirects = new ConcurrentHashMap<>();

		public void onRequestStarted(int id, String path) {
		}

		public void onRequestComplete(int id, byte[] data, String path, Header[] headers) {
			Result r = new Result();
			r.data = data;
			r.path = path;
			r.headers = headers;
			done.put(id, r);
		}

		public void onRequestError(int id, RequestErrors error, String message, byte[] data, Header[] headers) {
			Result r = new Result();
			r.error = error;
			r.data = data;
			r.headers = headers;
			done.put(id, r);
		}

		public int onProgressChanged(int id, long downloaded, long total) {
			progress.put(id, downloaded);
			return 0;
		}

		public boolean onRedirectionPossible(int id, int type, String url) {
			redirects.put(id, type + " " + url);
			// Every offer returns true; the redirection test then receives the target's data.
			return true;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		for (int i = 0; i < CONTENT.length; i++) {
			CONTENT[i] = (byte) (i * 31 % 251);
		}
		// Port 0 lets the system pick a free port, read back after start to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", RequestManagerTest::serveFile);
		server.createContext("/missing", ex -> reply(ex, 404, "no such file".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/moved", ex -> {
			ex.getResponseHeaders().set("Location", "/file");
			reply(ex, 302, new byte[0]);
		});
		server.createContext("/slow", ex -> {
			// The reply declares the full 50000 bytes but sends only 1000 and then waits, so the
			// client sees a download in progress that does not end.
			ex.sendResponseHeaders(200, CONTENT.length);
			OutputStream os = ex.getResponseBody();
			os.write(CONTENT, 0, 1000);
			os.flush();
			try {
				releaseSlow.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// end
			}
			ex.close();
		});
		// a handler that waits must not hold up the others
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		RequestManager rm = RequestManager.getInstance();
		rm.registerStateChangeListener(events);
		rm.registerProgressListener(events);
		rm.registerRedirectionListener(events);
	}

	@AfterClass
	public static void stopServer() {
		// The latch is released first so a /slow handler still waiting returns before stop(0).
		releaseSlow.countDown();
		server.stop(0);
	}

	// serves CONTENT; a Range "bytes=a-" or "bytes=a-b" gets a 206 with that part
	static void serveFile(HttpExchange ex) throws java.io.IOException {
		lastMethod = ex.getRequestMethod();
		lastRange = ex.getRequestHeaders().getFirst("Range");
		int from = 0, to = CONTENT.length - 1, code = 200;
		if (lastRange != null) {
			// The limit -1 keeps a trailing empty part, so "bytes=1000-" gives ["1000", ""] and to
			// stays at 49999; "bytes=100-199" gives 100 bytes with Content-Range "bytes
			// 100-199/50000".
			String[] p = lastRange.substring("bytes=".length()).split("-", -1);
			from = Integer.parseInt(p[0]);
			if (!p[1].isEmpty()) {
				to = Integer.parseInt(p[1]);
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + CONTENT.length);
		}
		if ("HEAD".equals(lastMethod)) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(to - from + 1));
			// -1 sends no body; the Content-Length header is set by hand to the size the body
			// would have.
			ex.sendResponseHeaders(code, -1);
			ex.close();
		} else {
			reply(ex, code, Arrays.copyOfRange(CONTENT, from, to + 1));
		}
	}

	static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// For the JDK server 0 would mean a chunked reply, so an empty body is sent as length -1.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static DefaultRequestSettingsHandler toFolder(File dir, RequestFilePolicies policy, boolean contentOnError) {
		// Writes results into dir under the given existing-file policy instead of memory, and
		// chooses whether an error body is handed back.
		return new DefaultRequestSettingsHandler(null, 5) {
			public String getDataDirPath() {
				return dir.getPath();
			}

			public boolean keepDataInMemory() {
				return false;
			}

			public boolean getContentOnError() {
				return contentOnError;
			}

			public RequestFilePolicies getExistingFilePolicy() {
				return policy;
			}
		};
	}

	static Result await(int id) throws InterruptedException {
		// Polls every 10 ms for up to 15 seconds, failing with the request id if no end is
		// recorded.
		long end = System.currentTimeMillis() + 15000;
		while (!events.done.containsKey(id)) {
			assertTrue("request " + id + " never ended", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return events.done.get(id);
	}

	@Test
	public void resumeAsksOnlyForTheRestAndAppendsIt() throws Exception {
		File dir = tmp.newFolder();
		// The file already holds the first 1000 bytes, so RESUME must ask for "bytes=1000-" and
		// append the other 49000, making the full 50000.
		Files.write(new File(dir, "m").toPath(), Arrays.copyOf(CONTENT, 1000));

		int id = RequestManager.getInstance().addRequest("m", base + "/file", 0, null, 2,
				toFolder(dir, RequestFilePolicies.RESUME, false), true, null);
		Result r = await(id);

		assertNull(r.error);
		assertEquals("bytes=1000-", lastRange);
		assertEquals(new File(dir, "m").getPath(), r.path);
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "m").toPath()));
		// The last progress counts the resumed part too, reaching the full 50000.
		assertEquals(Long.valueOf(CONTENT.length), events.progress.get(id));
	}

	@Test
	public void overrideReplacesTheFileWithTheRangeTheCallerGave() throws Exception {
		File dir = tmp.newFolder();
		// 70000 bytes, more than the whole content, so any tail left from the old file would show
		// in the comparison.
		Files.write(new File(dir, "tmp_seg").toPath(), new byte[70000]);
		Map<String, String> headers = new ConcurrentHashMap<>();
		headers.put("Range", "bytes=100-199");

		int id = RequestManager.getInstance().addRequest("tmp_seg", base + "/file", 0, null, 2,
				toFolder(dir, RequestFilePolicies.OVERRIDE, false), true, headers);
		Result r = await(id);

		assertNull(r.error);
		assertEquals("bytes=100-199", lastRange);
		assertArrayEquals(Arrays.copyOfRange(CONTENT, 100, 200), Files.readAllBytes(new File(r.path).toPath()));
	}

	@Test
	public void headRequestHandsTheReplyHeaders() throws Exception {
		// Request type 2 makes a HEAD request here, as lastMethod shows.
		Result r = await(RequestManager.getInstance().addRequest("touch", base + "/file", 2, null));

		assertNull(r.error);
		assertEquals("HEAD", lastMethod);
		String length = null;
		for (Header h : r.headers) {
			// the download manager matches this exact name
			if (h.getName().equals("Content-Length")) {
				length = h.getValue();
			}
		}
		assertEquals(Integer.toString(CONTENT.length), length);
	}

	@Test
	public void notFoundIsAnHttpErrorWithItsBodyOnlyWhenAsked() throws Exception {
		File dir = tmp.newFolder();
		Result withBody = await(RequestManager.getInstance().addRequest("x", base + "/missing", 0, null, 2,
				toFolder(dir, RequestFilePolicies.OVERRIDE, true), true, null));
		// The short form passes no settings handler, and the error then carries no body.
		Result without = await(RequestManager.getInstance().addRequest("y", base + "/missing", 0, null, 0, null));

		assertEquals(RequestErrors.HTTP_ERROR, withBody.error);
		assertEquals("no such file", new String(withBody.data, StandardCharsets.UTF_8));
		// Even with contentOnError the error body is handed back but not written to the file.
		assertFalse("an error body is not written as the file", new File(dir, "x").exists());
		assertEquals(RequestErrors.HTTP_ERROR, without.error);
		assertNull(without.data);
	}

	@Test
	public void cancelStopsARunningRequestAndReportsCancelled() throws Exception {
		File dir = tmp.newFolder();
		int id = RequestManager.getInstance().addRequest("m", base + "/slow", 0, null, 2,
				toFolder(dir, RequestFilePolicies.RESUME, false), true, null);
		long end = System.currentTimeMillis() + 10000;
		// Waits for the first progress so the cancel hits a reply already streaming.
		while (!events.progress.containsKey(id)) {
			assertTrue("the reply never started", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}

		long cancelledAt = System.currentTimeMillis();
		RequestManager.getInstance().cancelRequest(id, false, true);
		Result r = await(id);

		assertEquals(RequestErrors.CANCELLED, r.error);
		// Well under the up to 20 seconds the server would hold the reply open.
		assertTrue("stopped at once, not when the server ended", System.currentTimeMillis() - cancelledAt < 5000);
		// Under RESUME the part already received stays on disk.
		assertTrue("the part written is kept for a resume", new File(dir, "m").exists());
	}

	@Test
	public void idIsReturnedBeforeAnyCallback() throws Exception {
		final Object lock = new Object();
		// One-element arrays let the anonymous listener write these; lock guards them.
		final boolean[] returned = {false};
		final Boolean[] seenReturned = {null};
		IRequestStateChangeListener probe = new IRequestStateChangeListener() {
			public void onRequestStarted(int id, String path) {
				synchronized (lock) {
					// Only the first callback is recorded.
					if (seenReturned[0] == null) {
						seenReturned[0] = returned[0];
					}
				}
			}

			public void onRequestComplete(int id, byte[] data, String path, Header[] headers) {
			}

			public void onRequestError(int id, RequestErrors error, String message, byte[] data, Header[] headers) {
				// An error is checked the same way, since a failing URL may end without a start
				// callback.
				onRequestStarted(id, null);
			}
		};
		RequestManager.getInstance().registerStateChangeListener(probe);
		int id;
		// Holding lock while addRequest runs and the flag is set makes a callback on another
		// thread wait until the id has been returned; a callback on this same thread would enter
		// the reentrant lock and record false.
		synchronized (lock) {
			// a URL that fails at once
			id = RequestManager.getInstance().addRequest("bad", "not a url", 0, null);
			returned[0] = true;
		}
		Result r = await(id);

		// A string that is not a URL ends as NETWORK_ERROR.
		assertEquals(RequestErrors.NETWORK_ERROR, r.error);
		assertEquals(Boolean.TRUE, seenReturned[0]);
	}

	@Test
	public void redirectionIsOfferedThenFollowed() throws Exception {
		int id = RequestManager.getInstance().addRequest("manifest", base + "/moved", 0, null, 2, null, true, null);
		Result r = await(id);

		// The offer is "type url": 302 with the relative Location "/file" made absolute on base.
		assertEquals("302 " + base + "/file", events.redirects.get(id));
		assertArrayEquals(CONTENT, r.data);
	}
}
