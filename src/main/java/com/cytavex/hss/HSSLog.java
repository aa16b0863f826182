/*
 * Thin wrapper over android.util.Log that checks HSSAgent.logsEnabled on every call, so logging
 * can be switched at run time. String.valueOf turns a null message into the text null instead of
 * passing null to Log.
 */
package com.cytavex.hss;

import android.util.Log;

/**
 * The SDK's logger: debug, info and warning lines are written only while HSSAgent.logsEnabled is
 * set; errors always.
 */
public class HSSLog {

	private HSSLog() {
	}

	public static void d(String tag, String msg) {
		if (HSSAgent.logsEnabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (HSSAgent.logsEnabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (HSSAgent.logsEnabled) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
