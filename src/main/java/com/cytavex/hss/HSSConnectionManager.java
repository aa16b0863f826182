/*
 * Made once by HSSAgent's connection part. isConnected asks ConnectivityManager on every call.
 * acquire and release switch one partial wake lock and one high-performance Wi-Fi lock on and off
 * together, under the object's lock.
 */
package com.cytavex.hss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Singleton telling whether the device is online, and holding the wake and Wi-Fi locks that keep
 * downloads running: acquire() takes them (once, however often it is called), release() lets
 * them go.
 */
class HSSConnectionManager {

	private static HSSConnectionManager instance = null;

	private final ConnectivityManager connectivityManager;
	private final PowerManager.WakeLock wakeLock;
	private final WifiManager.WifiLock wifiLock;

	private HSSConnectionManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HSS:downloads");
		// With reference counting off, a single release frees the lock no matter how many acquires
		// ran. For example, three calls to acquire followed by one call to release leave neither
		// lock held.
		wakeLock.setReferenceCounted(false);
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HSS:downloads");
		wifiLock.setReferenceCounted(false);
	}

	static void initialize(Context context) {
		if (instance == null) {
			instance = new HSSConnectionManager(context);
		}
	}

	/**
	 * Returns null until initialize has run.
	 */
	static HSSConnectionManager getInstance() {
		return instance;
	}

	/**
	 * No active network, or one that is not yet connected, counts as offline.
	 */
	boolean isConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Synchronized with release, so the isHeld check and the acquire cannot interleave with a
	 * release on another thread.
	 */
	synchronized void acquire() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	synchronized void release() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
