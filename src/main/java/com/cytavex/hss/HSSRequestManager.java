/*
 * send stores each request id in pending with the path its caller gave. The RequestManager
 * callbacks drop ids not in pending, which filters out other components' traffic, and remove the
 * id before delivering. Headers are applied on the callback thread, and delivery is then posted to
 * the listeners registered when it runs. A caller that holds its own lock around addServiceRequest
 * and stores the id sees the reply only after releasing that lock, because the posted delivery
 * runs later.
 */
package com.cytavex.hss;

import android.os.Handler;
import android.os.Looper;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton sending the SDK's service requests to the HSS server (HSSAgent.getHssUrl()) through
 * RequestManager: a service path with URL-encoded params (GET, or POST of the given body), or an
 * XML action (POST to /xml). Each reply goes to every registered HSSRequestListener on the main
 * thread, so that a caller on that thread holds the request id before the reply arrives; its Date
 * header sets the server clock, and its X-Lgy-Hss-I header the user's identifier.
 */
public class HSSRequestManager implements IRequestStateChangeListener {

	/**
	 * Created lazily under the class lock by getInstance; the constructor registers it with
	 * RequestManager, so only one state listener exists.
	 */
	private static HSSRequestManager instance = null;

	private final RequestManager requestManager = RequestManager.getInstance();
	/**
	 * register checks for duplicates, so a listener registered twice still hears each reply once.
	 */
	private final List<HSSRequestListener> listeners = new ArrayList<HSSRequestListener>();
	// service path of each request of ours still running, by request id
	private final Map<Integer, String> pending = new HashMap<Integer, String>();
	/**
	 * Bound to the main looper whichever thread first built the singleton.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private HSSRequestManager() {
		requestManager.registerStateChangeListener(this);
	}

	static synchronized HSSRequestManager getInstance() {
		if (instance == null) {
			instance = new HSSRequestManager();
		}
		return instance;
	}

	public void registerListener(HSSRequestListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void unregisterListener(HSSRequestListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Sends a request to a service of the HSS server.
	 * 
	 * @param name the request's name
	 * @param path the service path under the HSS URL, e.g. play/tsr
	 * @param data the body to POST, or null for a GET
	 * @param params the query params, may be null
	 * @param headers extra request headers, may be null
	 * @return the request id given to the listeners
	 */
	public int addServiceRequest(String name, String path, byte[] data, Map<String, String> params, Map<String, String> headers, Object extra) {
		// Example: path device/fingerprint with params d=abc gives the HSS URL followed by
		// /device/fingerprint?d=abc. With several params their order is the map's iteration order.
		StringBuilder url = new StringBuilder(HSSAgent.getHssUrl()).append('/').append(path);
		if (params != null && !params.isEmpty()) {
			char sep = '?';
			for (Map.Entry<String, String> e : params.entrySet()) {
				url.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
				sep = '&';
			}
		}
		return send(name, url.toString(), path, data, headers);
	}

	/**
	 * Sends an XML action (as XmlRequestBuilder builds it) to the HSS server.
	 * 
	 * @param path handed back to the listeners with the reply
	 * @return the request id given to the listeners
	 */
	public int addServiceRequest(String name, String path, byte[] data, Object extra) {
		Map<String, String> headers = new HashMap<String, String>();
		// The XML form always sends a body with this content type. Its path is not part of the URL
		// and is only echoed back to the listeners.
		headers.put("Content-Type", "text/xml; charset=utf-8");
		return send(name, HSSAgent.getHssUrl() + "/xml", path, data, headers);
	}

	private int send(String name, String url, String path, byte[] data, Map<String, String> headers) {
		// held until the id is known, so that a fast reply finds it
		synchronized (pending) {
			// A non-null body selects method 1, a POST per the javadoc above, and null selects 0,
			// a GET.
			int id = requestManager.addRequest(name, url, data != null ? 1 : 0, data, 0, headers);
			pending.put(id, path);
			return id;
		}
	}

	private static String encode(String s) {
		try {
			// A null key or value is encoded as empty text, so a null d gives d=.
			return URLEncoder.encode(s != null ? s : "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private List<HSSRequestListener> copyListeners() {
		synchronized (listeners) {
			// listeners unregister inside their callbacks
			return new ArrayList<HSSRequestListener>(listeners);
		}
	}

	private static void readHeaders(Header[] headers) {
		if (headers == null) {
			return;
		}
		for (Header h : headers) {
			// Names are compared ignoring case, as HTTP requires. Every matching header is applied
			// in turn, so the last one wins.
			if ("Date".equalsIgnoreCase(h.getName())) {
				ServerClock clock = ServerClock.getInstance();
				// replies come on several threads; the clock's date format is not thread-safe
				synchronized (clock) {
					clock.syncTime(h.getValue());
				}
			} else if ("X-Lgy-Hss-I".equalsIgnoreCase(h.getName())) {
				HSSAuthentManager.getInstance().setIdentifier(h.getValue());
			}
		}
	}

	@Override
	public void onRequestStarted(int requestId, String path) {
	}

	@Override
	public void onRequestComplete(final int requestId, final byte[] data, String name, Header[] headers) {
		String path;
		synchronized (pending) {
			// Removing the id before delivery means each reply is delivered at most once; later
			// callbacks for that id are ignored.
			if (!pending.containsKey(requestId)) {
				return;
			}
			path = pending.remove(requestId);
		}
		// Applied before the delivery is posted, so listeners already see the updated clock and
		// identifier.
		readHeaders(headers);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HSSRequestListener l : copyListeners()) {
					l.onHSSRequestComplete(requestId, data, path);
				}
			}
		});
	}

	@Override
	public void onRequestError(final int requestId, RequestErrors error, String message, byte[] data, Header[] headers) {
		synchronized (pending) {
			if (!pending.containsKey(requestId)) {
				return;
			}
			pending.remove(requestId);
		}
		readHeaders(headers);
		// what 0 marks a transport error; extra is the RequestErrors ordinal, so its meaning
		// follows that enum's declaration order.
		final HSSError e = new HSSError(0, error.ordinal(), message);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (HSSRequestListener l : copyListeners()) {
					l.onHSSRequestError(requestId, e);
				}
			}
		});
	}
}
