/*
 * Runs at most one retrieval at a time, with its state kept under the instance lock. start
 * registers both listeners and sends getLibs. The getLibs reply becomes either direct downloads or
 * getLibUrl requests, and each getLibUrl reply becomes a download. Progress is tracked by
 * libsRequestId and the two request maps: checkDone ends with success only when running is set and
 * all three are clear, while fail ends at the first error. Listeners are always notified after the
 * lock is released, so a callback may call back into the manager, for example to start again.
 */
package com.cytavex.hss;

import android.content.Context;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Lib;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.ResponseStatusHandler;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Retrieves the DRM libraries and certificates: asks the HSS server for their list (getLibs
 * action), asks for the URL of each one the list gives none for (getLibUrl action), downloads each
 * file into files/lib and checks it against the MD5 of the list. Its {@link FingerprintCallback}s
 * get status 3 once every file is there and checked, 4 when anything fails, on the thread that
 * delivered the last reply.
 */
public class HSSLibraryManager {

	/**
	 * Passed to onLibraryStatusChanged: the result is null with 3 and the failure reason text with
	 * 4.
	 */
	private static final int STATUS_READY = 3;
	private static final int STATUS_FAILED = 4;

	/**
	 * Connect and read timeout of the file downloads, in seconds.
	 */
	private static final int DOWNLOAD_TIMEOUT = 30;

	/**
	 * Set by the first initialize only; later calls keep that instance and its context.
	 */
	private static HSSLibraryManager instance = null;

	/**
	 * The application context is stored, so the singleton keeps no Activity alive; it is handed to
	 * every download's RequestSettings.
	 */
	private final Context context;
	/**
	 * Used as a set: adding the same listener twice keeps one entry.
	 */
	private final LinkedHashSet<FingerprintCallback> listeners = new LinkedHashSet<FingerprintCallback>();
	/**
	 * One instance of each serves every retrieval. HSSRequestManager.registerListener ignores a
	 * listener already registered, so a start after a failure adds no second copy.
	 */
	private final ServiceRequestListener serviceListener = new ServiceRequestListener();
	private final FileRequestListener fileListener = new FileRequestListener();

	/**
	 * Read and written only under the instance lock; running without ready means a retrieval is in
	 * flight.
	 */
	private boolean ready = false;
	private boolean running = false;
	/**
	 * -1 when no getLibs request is pending.
	 */
	private int libsRequestId = -1;
	/**
	 * Pending getLibUrl requests and file downloads, by request id.
	 */
	private final HashMap<Integer, Lib> urlRequests = new HashMap<Integer, Lib>();
	/**
	 * A Lib whose list entry carries a URL skips urlRequests and goes straight here; an entry
	 * leaves once its file checks out.
	 */
	private final HashMap<Integer, Lib> fileRequests = new HashMap<Integer, Lib>();

	private HSSLibraryManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void initialize(Context context) {
		if (instance == null) {
			instance = new HSSLibraryManager(context);
		}
	}

	/**
	 * Returns null until initialize has run.
	 */
	public static HSSLibraryManager getInstance() {
		return instance;
	}

	/**
	 * Whether every file of the last list is downloaded and checked.
	 */
	public synchronized boolean isReady() {
		return ready;
	}

	/**
	 * Same as {@link #isReady()}.
	 */
	public boolean isLoaded() {
		return isReady();
	}

	public void addStatusListener(FingerprintCallback l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	/**
	 * Same as {@link #addStatusListener(FingerprintCallback)}.
	 */
	public void addListener(FingerprintCallback l) {
		addStatusListener(l);
	}

	public void removeListener(FingerprintCallback l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Asks for the list and downloads its files, unless a retrieval is running; when the files are
	 * already ready the listeners get status 3 at once.
	 */
	public void start() {
		synchronized (this) {
			// When already ready, the lock is left and status 3 goes out unlocked. A second start
			// while one is running returns with no notification, and the caller hears the running
			// one's result.
			if (!ready) {
				if (running) {
					return;
				}
				running = true;
				// Registered before any download can be queued, since downloads are only created
				// from the getLibs or getLibUrl replies that follow.
				RequestManager.getInstance().registerStateChangeListener(fileListener);
				HSSRequestManager.getInstance().registerListener(serviceListener);
				// The reply waits for this lock, so it cannot be matched before the id is stored.
				libsRequestId = HSSRequestManager.getInstance().addServiceRequest("getLibs", null, XmlRequestBuilder.getLibsRequest(), null);
				return;
			}
		}
		notifyStatus(STATUS_READY, null);
	}

	/**
	 * Same as {@link #start()}.
	 */
	public void requestCertificates() {
		start();
	}

	private void notifyStatus(int status, Object result) {
		ArrayList<FingerprintCallback> copy;
		synchronized (listeners) {
			copy = new ArrayList<FingerprintCallback>(listeners);
		}
		// Iterates a copy so a listener may remove itself inside the callback.
		for (FingerprintCallback l : copy) {
			l.onLibraryStatusChanged(status, result);
		}
	}

	/**
	 * Ends the retrieval; replies still to come for it are then ignored. Call with the lock held.
	 */
	private void finish(boolean success) {
		running = false;
		ready = success;
		libsRequestId = -1;
		urlRequests.clear();
		fileRequests.clear();
		// Only the service listener is unregistered; the next start registers it again.
		HSSRequestManager.getInstance().unregisterListener(serviceListener);
	}

	private void fail(String reason) {
		HSSLog.e("HSSLibraryManager", "could not retrieve the libraries: " + reason);
		synchronized (this) {
			// The lock is released before notifying, and running is now false, so a listener may
			// call start from its callback and begin a fresh retrieval.
			finish(false);
		}
		notifyStatus(STATUS_FAILED, reason);
	}

	/**
	 * Ends with success when nothing is pending any more.
	 */
	private void checkDone() {
		synchronized (this) {
			// !running keeps status 3 from following a fail that already ended the retrieval.
			// Example: a list of one lib with a URL and one without leaves one entry in each map;
			// the retrieval is done only after the URL reply moves the second into fileRequests
			// and both files check out. An empty list finishes with success at once.
			if (!running || libsRequestId >= 0 || !urlRequests.isEmpty() || !fileRequests.isEmpty()) {
				return;
			}
			finish(true);
		}
		HSSLog.d("HSSLibraryManager", "libraries ready");
		notifyStatus(STATUS_READY, null);
	}

	private void download(Lib lib, String url) {
		// Called only under the instance lock. The file listener takes the same lock before its
		// lookup, so even a very fast completion finds the id stored.
		int id = RequestManager.getInstance().addRequest(lib.getName(), url, 0, null, 0, new RequestSettings(context, DOWNLOAD_TIMEOUT), true, null);
		fileRequests.put(id, lib);
	}

	private static void parse(byte[] data, ResponseStatusHandler h) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX fill localName, which the handlers compare against.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		sp.parse(new ByteArrayInputStream(data), h);
	}

	/**
	 * Reads the getLibUrl reply, {@code <url>URL</url>}.
	 */
	private static final class LibUrlHandler extends ResponseStatusHandler {
		private String url = null;

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Takes mSb of ResponseStatusHandler, trimmed, at each closing url tag, so the last
			// url element wins if several appear.
			if (localName.equals("url")) {
				url = mSb.toString().trim();
			}
		}
	}

	/**
	 * Replies to the getLibs and getLibUrl actions.
	 */
	private final class ServiceRequestListener implements HSSRequestListener {
		@Override
		public void onHSSRequestComplete(int requestId, byte[] data, String path) {
			try {
				synchronized (HSSLibraryManager.this) {
					// libsRequestId is cleared before the per-lib requests go out, so afterwards
					// checkDone waits on the maps alone and a second reply with that id is not
					// read again.
					if (requestId == libsRequestId) {
						GetLibsHandler h = new GetLibsHandler();
						parse(data, h);
						if (h.getResponseStatus() != 0) {
							// A nonzero status, a parse error or any exception in this block goes
							// to the catch, which fails the whole retrieval.
							throw new Exception("getLibs status " + h.getResponseStatus());
						}
						libsRequestId = -1;
						for (Lib lib : h.getLibs()) {
							if (lib.getUrl() != null) {
								download(lib, lib.getUrl());
							} else {
								int id = HSSRequestManager.getInstance().addServiceRequest("getLibUrl", null,
										XmlRequestBuilder.getLibUrlRequest(lib.getId(), lib.getName(), HSSSecurityManager.getInstance().getAccessToken()), null);
								urlRequests.put(id, lib);
							}
						}
					} else if (urlRequests.containsKey(requestId)) {
						Lib lib = urlRequests.remove(requestId);
						LibUrlHandler h = new LibUrlHandler();
						parse(data, h);
						// A missing or empty url fails just like a nonzero status.
						if (h.getResponseStatus() != 0 || h.url == null || h.url.length() == 0) {
							throw new Exception("no URL for " + lib.getName());
						}
						download(lib, h.url);
					} else {
						// A reply to some other component's request: ignored, and checkDone is not
						// run.
						return;
					}
				}
			} catch (Exception e) {
				fail(e.toString());
				return;
			}
			// Runs after the lock is released, so any success notification is sent unlocked.
			checkDone();
		}

		@Override
		public void onHSSRequestError(int requestId, HSSError error) {
			synchronized (HSSLibraryManager.this) {
				// Errors for other components' requests or for an ended retrieval are dropped. Any
				// error of ours fails everything, and the pending downloads are then no longer
				// tracked.
				if (requestId != libsRequestId && !urlRequests.containsKey(requestId)) {
					return;
				}
			}
			fail("request error " + error.extra);
		}
	}

	/**
	 * Downloads of the files, checked against the MD5 of the list.
	 */
	private final class FileRequestListener implements IRequestStateChangeListener {
		@Override
		public void onRequestStarted(int requestId, String path) {
		}

		@Override
		public void onRequestComplete(int requestId, byte[] data, String path, Header[] headers) {
			Lib lib;
			synchronized (HSSLibraryManager.this) {
				lib = fileRequests.get(requestId);
				if (lib == null) {
					return;
				}
				// The result is compared, ignoring case, with the list's MD5. A null result counts
				// as a mismatch, and the downloaded file is deleted.
				String checksum = CUtils.nMS(path);
				if (checksum == null || !checksum.equalsIgnoreCase(lib.getMd5())) {
					new File(path).delete();
					// On a mismatch the entry stays in fileRequests; fail clears it.
					lib = null;
				} else {
					fileRequests.remove(requestId);
				}
			}
			if (lib == null) {
				fail("wrong MD5 for " + path);
			} else {
				checkDone();
			}
		}

		@Override
		public void onRequestError(int requestId, RequestErrors error, String message, byte[] data, Header[] headers) {
			Lib lib;
			synchronized (HSSLibraryManager.this) {
				// Other RequestManager traffic also reaches this listener; only a tracked download
				// fails the retrieval.
				lib = fileRequests.get(requestId);
			}
			if (lib != null) {
				fail("download of " + lib.getName() + " failed: " + message);
			}
		}
	}
}
