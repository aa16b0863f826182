package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Hears connectivity changes and tells its listeners the new bearer code: the type of the
 * connected network (ConnectivityManager.TYPE_*), or -1 when there is none. HSSAgent registers the
 * singleton for CONNECTIVITY_ACTION (manifest receivers no longer get it); an instance the system
 * makes from the manifest has no listeners.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * Told of each connectivity change.
	 */
	public interface ConnectionChangeListener {
		void onNewBearerCode(int bearerCode);
	}

	private static ConnectionChangeReceiver instance = null;

	private final List<ConnectionChangeListener> listeners = new ArrayList<ConnectionChangeListener>();

	public static synchronized ConnectionChangeReceiver getInstance() {
		if (instance == null) {
			instance = new ConnectionChangeReceiver();
		}
		return instance;
	}

	public void registerListener(ConnectionChangeListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int code = bearerCode(context);
		List<ConnectionChangeListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<ConnectionChangeListener>(listeners);
		}
		for (ConnectionChangeListener l : copy) {
			l.onNewBearerCode(code);
		}
	}

	static int bearerCode(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
