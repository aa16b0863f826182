/*
 * Queues requests on a fixed pool of daemon worker threads and fans their events out to
 * process-wide listener lists. addRequest numbers a Request, records it in the id map, hands it to
 * the executor and only then releases it. cancelRequest looks the id up in that map, marks the
 * request cancelled and, when it can still pull it from the queue, finishes it itself. The
 * package-private notify and ask methods each loop over one listener list, and forget drops an id
 * from the map.
 */
package com.cytavex.tools.requests;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide HTTP request queue. Requests run in order on a small pool of worker threads, over
 * HttpURLConnection (HttpsURLConnection for https, with the platform's default trust). Listeners
 * are global: each registered listener is told of every request, on the request's worker thread,
 * and never before addRequest has returned the request's id.
 * <p>
 * Methods: 0 GET, 1 POST of the given data, 2 HEAD (only the reply headers are wanted).
 */
public class RequestManager {

	/**
	 * Core and maximum pool size are both this value, so at most eight requests run at once and
	 * the rest wait in the unbounded queue in submission order; execute never rejects one for lack
	 * of room.
	 */
	private static final int WORKERS = 8;

	private static RequestManager instance = null;

	private final ThreadPoolExecutor executor;
	/**
	 * Ids start at 1 and are handed out atomically, so concurrent addRequest calls never get the
	 * same id.
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);
	/**
	 * Lets cancelRequest find a request by id; an entry stays until forget removes it.
	 */
	private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

	/**
	 * Copy-on-write lists let the notify loops walk a snapshot while other threads register: a
	 * listener added during a dispatch is first called on the next one.
	 */
	private final CopyOnWriteArrayList<IRequestProgressListener> progressListeners = new CopyOnWriteArrayList<IRequestProgressListener>();
	private final CopyOnWriteArrayList<IRequestRedirectionListener> redirectionListeners = new CopyOnWriteArrayList<IRequestRedirectionListener>();
	private final CopyOnWriteArrayList<IRequestStateChangeListener> stateListeners = new CopyOnWriteArrayList<IRequestStateChangeListener>();

	private RequestManager() {
		final AtomicInteger threadCount = new AtomicInteger(1);
		executor = new ThreadPoolExecutor(WORKERS, WORKERS, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "RequestManager-" + threadCount.getAndIncrement());
				// Daemon workers do not keep the JVM alive, so queued requests never hold up the
				// process's exit.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two managers, each with its own
	 * pool.
	 */
	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	// registering the same listener again has no effect
	public void registerProgressListener(IRequestProgressListener l) {
		progressListeners.addIfAbsent(l);
	}

	public void registerRedirectionListener(IRequestRedirectionListener l) {
		redirectionListeners.addIfAbsent(l);
	}

	public void registerStateChangeListener(IRequestStateChangeListener l) {
		stateListeners.addIfAbsent(l);
	}

	/**
	 * Request whose reply body is kept in memory, with the default timeout and no extra header.
	 */
	public int addRequest(String name, String url, int method, byte[] data) {
		return addRequest(name, url, method, data, 0, null, true, null);
	}

	/**
	 * Request whose reply body is kept in memory.
	 *
	 * @param timeout connect and read timeout in seconds, 0 for the default
	 */
	public int addRequest(String name, String url, int method, byte[] data, int timeout, Map<String, String> headers) {
		return addRequest(name, url, method, data, timeout, null, true, headers);
	}

	/**
	 * @param name the request's name: the reply body goes to settings.getDataDirPath() + "/" + name
	 *            unless the settings keep it in memory
	 * @param timeout connect and read timeout in seconds, 0 for the settings' one or the default
	 * @param settings where the body goes; null keeps it in memory
	 * @param followRedirects whether HTTP redirections are followed (each one is first offered to
	 *            the redirection listeners)
	 * @param headers request headers (a Range among them is sent as given), may be null
	 * @return the request's id
	 */
	public int addRequest(String name, String url, int method, byte[] data, int timeout, DefaultRequestSettingsHandler settings,
			boolean followRedirects, Map<String, String> headers) {
		Request r = new Request(this, nextId.getAndIncrement(), name, url, method, data, timeout, settings, followRedirects, headers);
		// Recorded before execute: once queued, the request may run and end at any time, and a
		// forget coming before this put would leave its entry behind for good.
		requests.put(r.id, r);
		executor.execute(r);
		// the worker waits for this before telling any listener of the request
		r.release();
		return r.id;
	}

	/**
	 * Stops a request, queued or running.
	 *
	 * @param deleteFile whether the part of the body already written to its file is deleted
	 *            (kept, a RESUME request can go on from it later)
	 * @param notify whether onRequestError reports CANCELLED
	 */
	public void cancelRequest(int requestId, boolean deleteFile, boolean notify) {
		// An unknown id, or one already forgotten, makes the call a no-op.
		Request r = requests.get(requestId);
		if (r == null) {
			return;
		}
		r.cancel(deleteFile, notify);
		// remove returns true only while r still waits in the queue; once a worker has taken it,
		// the call returns false and finishCancelled is not run here.
		if (executor.remove(r)) {
			// it never started: no worker will report it
			r.finishCancelled();
		}
	}

	void forget(Request r) {
		requests.remove(r.id);
	}

	/**
	 * Each listener call is guarded so that a RuntimeException from one listener is printed and
	 * neither skips the later listeners nor reaches the worker thread; the other notify and ask
	 * methods do the same.
	 */
	void notifyStarted(int id, String path) {
		for (IRequestStateChangeListener l : stateListeners) {
			try {
				l.onRequestStarted(id, path);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	void notifyComplete(int id, byte[] data, String path, Header[] headers) {
		for (IRequestStateChangeListener l : stateListeners) {
			try {
				l.onRequestComplete(id, data, path, headers);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	void notifyError(int id, RequestErrors error, String message, byte[] data, Header[] headers) {
		for (IRequestStateChangeListener l : stateListeners) {
			try {
				l.onRequestError(id, error, message, data, headers);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** @return the largest time limit (seconds) the listeners ask for, 0 for none */
	int notifyProgress(int id, long downloaded, long total) {
		int limit = 0;
		for (IRequestProgressListener l : progressListeners) {
			try {
				// A throwing listener adds nothing and a negative answer loses to 0: listeners
				// answering 30, 0 and 10 give 30.
				limit = Math.max(limit, l.onProgressChanged(id, downloaded, total));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return limit;
	}

	/** @return false when a listener refuses the redirection */
	boolean askRedirection(int id, int type, String url) {
		boolean follow = true;
		for (IRequestRedirectionListener l : redirectionListeners) {
			try {
				// &= does not short-circuit, so every listener is asked even after a refusal; with
				// no listeners, or only throwing ones, the answer stays true.
				follow &= l.onRedirectionPossible(id, type, url);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return follow;
	}
}
