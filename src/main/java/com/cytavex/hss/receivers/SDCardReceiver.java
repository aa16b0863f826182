package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownloadManager;

/**
 * Manifest receiver of storage mounts and unmounts, enabled by HSSDownloadManager while it keeps
 * downloads: has the download manager recheck that the downloads' folders can be read.
 */
public class SDCardReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		HSSDownloadManager dm = HSSAgent.getDownloadManager();
		if (dm != null) {
			dm.recheckFileErrors();
		}
	}
}
