/*
 * Holds the result of the last fingerprint exchange and runs at most one at a time.
 * sendFingerprint builds a text description of the device, then registers the reply listener and
 * posts it under the instance lock. The listener parses the reply into token, keys and verdict,
 * clears pendingRequestId and notifies observers outside the lock. The state fields are guarded by
 * the instance lock, and the observers by their own set's lock. isSecure combines the server's
 * verdict with the clock flag passed to setEnabled.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Build;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Keeps the device's security state: the device fingerprint exchange with the HSS server
 * (POST device/fingerprint?d=deviceId, reply lines ok / access token / accepted or blocked / keyA
 * hex / keyB hex), which gives the access token that downloads send and the keys of protected
 * slices, plus the root and server clock checks. Its {@link FingerprintObserver}s are told when an
 * exchange ends, on the thread that delivered the reply.
 */
public class HSSSecurityManager {

	private static HSSSecurityManager instance = null;

	private final FingerprintRequestListener requestListener = new FingerprintRequestListener();
	/**
	 * Used as a set: adding the same observer twice keeps one entry.
	 */
	private final LinkedHashSet<FingerprintObserver> listeners = new LinkedHashSet<FingerprintObserver>();

	/**
	 * -1 when no fingerprint request is pending; otherwise the id from addServiceRequest.
	 */
	private int pendingRequestId = -1;

	/**
	 * accessToken, keyA and keyB are replaced together from one accepted reply. A reply without
	 * keys sets them to null rather than keeping the earlier values.
	 */
	private String accessToken = null;
	private byte[] keyA = null;
	private byte[] keyB = null;
	/**
	 * Both stay false until a valid reply. A state line that is neither word leaves both false, so
	 * isFingerprintRequired stays true.
	 */
	private boolean accepted = false;
	private boolean blocked = false;
	/**
	 * Set by ServerClock once the device clock is within 5 hours of the server's.
	 */
	private boolean enabled = false;
	/**
	 * The certificate text of the last getLibs reply.
	 */
	private String cert = null;

	private HSSSecurityManager() {
	}

	/**
	 * Creates the instance; the context and the application's security handler are not needed by
	 * the exchanges it makes.
	 */
	public static void initialize(Context context, HSSSecurityHandler handler) {
		if (instance == null) {
			instance = new HSSSecurityManager();
		}
	}

	/**
	 * Returns null until initialize has run.
	 */
	public static HSSSecurityManager getInstance() {
		return instance;
	}

	/**
	 * Registers an observer of the fingerprint exchanges.
	 */
	public void registerListener(FingerprintObserver l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	/**
	 * Same as {@link #registerListener(FingerprintObserver)}.
	 */
	public void addListener(FingerprintObserver l) {
		registerListener(l);
	}

	public void unregisterListener(FingerprintObserver l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Same as {@link #sendFingerprint()}.
	 */
	public void startFingerprint() {
		sendFingerprint();
	}

	/**
	 * Computes the device's fingerprint and sends it to the HSS server. While an exchange is
	 * pending nothing more is sent; the observers are told when it ends.
	 */
	public void sendFingerprint() {
		String deviceId;
		try {
			// A failing device id ends at once with failure to the observers and leaves
			// pendingRequestId alone, so an exchange already pending continues.
			deviceId = HSSAuthentManager.getInstance().getDeviceId();
		} catch (Exception e) {
			HSSLog.e("HSSSecurityManager", "no device id for the fingerprint: " + e.getMessage());
			notifyFingerprintCompleted(false);
			return;
		}
		// Computed before taking the lock; if an exchange turns out to be pending, the result is
		// discarded.
		byte[] fingerprint = computeFingerprint(deviceId);
		synchronized (this) {
			// A call while an exchange is pending returns silently; observers hear only when the
			// pending one ends.
			if (pendingRequestId >= 0) {
				return;
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("d", deviceId);
			HSSRequestManager requestManager = HSSRequestManager.getInstance();
			// Registered per request and unregistered when the matching reply or error arrives.
			requestManager.registerListener(requestListener);
			// The reply waits for this lock, so it cannot be matched before the id is stored.
			pendingRequestId = requestManager.addServiceRequest("fingerprint", "device/fingerprint", fingerprint, params, null, null);
		}
	}

	/**
	 * The bytes that describe this device to the server.
	 */
	private static byte[] computeFingerprint(String deviceId) {
		StringBuilder sb = new StringBuilder();
		// Example: id=abc, then manufacturer, model, build fingerprint, SDK level and the root
		// flag, one key=value per line, encoded as UTF-8 and sent as the POST body.
		sb.append("id=").append(deviceId);
		sb.append("\nmanufacturer=").append(Build.MANUFACTURER);
		sb.append("\nmodel=").append(Build.MODEL);
		sb.append("\nbuild=").append(Build.FINGERPRINT);
		sb.append("\nsdk=").append(Build.VERSION.SDK_INT);
		sb.append("\nrooted=").append(HSSAgent.isRooted());
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private void notifyFingerprintCompleted(boolean success) {
		ArrayList<FingerprintObserver> copy;
		synchronized (listeners) {
			copy = new ArrayList<FingerprintObserver>(listeners);
		}
		// Iterates a copy so an observer may unregister itself inside the callback.
		for (FingerprintObserver l : copy) {
			// Each observer first hears whether a token is held, then whether the exchange
			// succeeded. A failed exchange keeps any earlier token, so the first can be true while
			// the second is false.
			l.onServerPublicKeyCompleted(getAccessToken() != null);
			l.onFingerprintCompleted(success);
		}
	}

	/**
	 * Null until the server accepted a fingerprint of this device.
	 */
	public synchronized String getAccessToken() {
		return accessToken;
	}

	/**
	 * AES key of protected slices, given with the access token.
	 */
	public synchronized byte[] getKeyA() {
		return keyA;
	}

	/**
	 * IV of protected slices, given with the access token.
	 */
	public synchronized byte[] getKeyB() {
		return keyB;
	}

	/**
	 * True until the server gave its verdict on the device, accepted or blocked.
	 */
	public synchronized boolean isFingerprintRequired() {
		return !accepted && !blocked;
	}

	/**
	 * False while a fingerprint exchange is pending.
	 */
	public synchronized boolean isFingerprintAllowed() {
		return pendingRequestId < 0;
	}

	public synchronized boolean isFingerprintAccepted() {
		return accepted;
	}

	public synchronized boolean isDeviceBlocked() {
		return blocked;
	}

	/**
	 * True when the server accepted the device and the device clock agrees with the server's.
	 */
	public synchronized boolean isSecure() {
		return enabled && accepted;
	}

	/**
	 * False on a rooted device when the application does not allow root.
	 */
	public boolean isLibraryValid() {
		return !HSSAgent.isRooted() || HSSAgent.getInstance().isRootAllowed();
	}

	/**
	 * The certificate text of the getLibs reply.
	 */
	public synchronized void setCert(String cert) {
		this.cert = cert;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Logs a security error and reports it to the server in the stats (level 1).
	 */
	public void reportError(int code, String message) {
		HSSLog.e("HSSSecurityManager", "security error " + code + ": " + message);
		// Without a stats manager the error is only logged.
		if (HSSStatsManager.getInstance() != null) {
			Map<String, String> line = new HashMap<String, String>();
			line.put("e", "security");
			line.put("m", "error");
			line.put("code", String.valueOf(code));
			line.put("message", message);
			HSSStatsManager.getInstance().addLineToStats(1, line);
		}
	}

	private static byte[] hexToBytes(String hex) {
		// Two hex digits per byte: 0a1f gives {0x0a, 0x1f}. An odd trailing digit is dropped, and
		// a non-hex digit throws NumberFormatException, which the reply parser catches as a
		// malformed reply.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Reads the reply to the fingerprint request.
	 */
	private final class FingerprintRequestListener implements HSSRequestListener {
		@Override
		public void onHSSRequestComplete(int requestId, byte[] data, String path) {
			boolean success = false;
			synchronized (HSSSecurityManager.this) {
				// Other components' replies reach this listener too, through HSSRequestManager's
				// shared list, and are ignored here.
				if (pendingRequestId != requestId) {
					return;
				}
				// HSSRequestManager delivers from a copy of its listener list, so removing this
				// listener during delivery is allowed.
				HSSRequestManager.getInstance().unregisterListener(this);
				try {
					// Lines: ok, access token, state, keyA hex, keyB hex; a blocked device gets an
					// empty token and no keys.
					String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
					// Example: ok, TOKEN, accepted, 00ff, 0102 on separate lines gives token
					// TOKEN, keyA {0x00, 0xff}, keyB {0x01, 0x02} and accepted true. ok, an empty
					// line, then blocked gives a null token and no keys.
					if (lines.length >= 3 && "ok".equalsIgnoreCase(lines[0])) {
						// Both keys are decoded before any field is written, so a bad hex digit
						// throws while the earlier token, keys and verdict are still in place.
						byte[] a = lines.length > 3 && lines[3].length() > 0 ? hexToBytes(lines[3]) : null;
						byte[] b = lines.length > 4 && lines[4].length() > 0 ? hexToBytes(lines[4]) : null;
						accessToken = lines[1].length() > 0 ? lines[1] : null;
						keyA = a;
						keyB = b;
						accepted = "accepted".equalsIgnoreCase(lines[2]);
						blocked = "blocked".equalsIgnoreCase(lines[2]);
						success = true;
					} else {
						// A reply that does not start with ok, or has fewer than three lines,
						// counts as a failure and leaves the state unchanged.
						HSSLog.e("HSSSecurityManager", "fingerprint refused: " + lines[0]);
					}
				} catch (Exception e) {
					HSSLog.e("HSSSecurityManager", "wrong fingerprint reply: " + e.getMessage());
				}
				// Cleared on every path, a parse exception included, so an observer notified below
				// may start a new exchange.
				pendingRequestId = -1;
			}
			notifyFingerprintCompleted(success);
		}

		@Override
		public void onHSSRequestError(int requestId, HSSError error) {
			synchronized (HSSSecurityManager.this) {
				if (pendingRequestId != requestId) {
					return;
				}
				HSSRequestManager.getInstance().unregisterListener(this);
				// A transport error leaves the token, keys and verdict as they were and reports
				// failure.
				pendingRequestId = -1;
			}
			notifyFingerprintCompleted(false);
		}
	}
}
