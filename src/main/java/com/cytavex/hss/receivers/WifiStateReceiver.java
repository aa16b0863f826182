package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownloadManager;

/**
 * Manifest receiver of Wi-Fi state changes, enabled by HSSDownloadManager while downloads are
 * unfinished: tells the download manager the new bearer code, so that downloads whose network
 * constraints no longer hold wait and the others run.
 */
public class WifiStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		HSSDownloadManager dm = HSSAgent.getDownloadManager();
		if (dm != null) {
			dm.onConnectionChanged(ConnectionChangeReceiver.bearerCode(context));
		}
	}
}
