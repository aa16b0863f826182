/*
 * Stateless helper that reads the active network from HSSAgent's context on every call. It
 * dereferences HSSAgent.instance, so it must not be called before the SDK has started.
 */
package com.cytavex.hss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a download's network constraints hold on the current network. The constraints are
 * the bits of the networks the download may use: 1 Wi-Fi (or Ethernet), 2 mobile, 4 mobile while
 * roaming, 8 any network. With no connected network none holds.
 */
class HSSConstraintsChecker {

	private static final int WIFI = 1;
	private static final int MOBILE = 2;
	private static final int ROAMING = 4;
	private static final int ANY = 8;

	private HSSConstraintsChecker() {
	}

	static boolean checkConstraints(int constraints) {
		ConnectivityManager cm = (ConnectivityManager) HSSAgent.instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		// The ANY bit is tested before the network type, so it admits every connected network,
		// including types the switch below rejects.
		if ((constraints & ANY) != 0) {
			return true;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return (constraints & WIFI) != 0;
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			// A roaming mobile network needs bit 4, not bit 2. For example, constraints 2 gives
			// false while roaming and true at home, while constraints 6 gives true in both cases.
			return (constraints & (info.isRoaming() ? ROAMING : MOBILE)) != 0;
		default:
			// Any other connected type, such as Bluetooth or VPN, passes only with the ANY bit.
			return false;
		}
	}
}
