/*
 * Abstract Application base for apps using the SDK. onCreate collects the four hooks' values,
 * passes them to HSSAgent.initialize, and routes the returned code to exactly one of the two
 * callbacks.
 */
package com.cytavex.hss;

import android.app.Application;

import com.cytavex.hss.handlers.HSSSecurityHandler;

/**
 * Base of an application that uses the HSS SDK: its onCreate starts the SDK (HSSAgent) with the
 * application's params, security handler and SDK licence, then calls onHSSInitialized(), or
 * onHSSInitializeFailed(reason) when a part of the SDK could not start (the other parts still run).
 */
public abstract class HSSApplication extends Application {

	/** Reasons given to onHSSInitializeFailed: the part of the SDK that could not start. */
	public static final int INIT_FAILED_TOOLS = 1;
	/**
	 * These values are the reasons HSSAgent.initialize returns. 0 means success, so no reason may
	 * be 0.
	 */
	public static final int INIT_FAILED_DRM = 2;
	public static final int INIT_FAILED_OTHER = 3;

	@Override
	public void onCreate() {
		super.onCreate();
		// The hooks are called from super.onCreate, so a subclass must be able to answer them
		// before the rest of its own onCreate runs.
		int reason = HSSAgent.initialize(this, getHSSParams(), getHSSSecurityHandler(), getLicense());
		if (reason == 0) {
			onHSSInitialized();
		} else {
			onHSSInitializeFailed(reason);
		}
	}

	public abstract HSSParams getHSSParams();

	public abstract HSSSecurityHandler getHSSSecurityHandler();

	/** @return the SDK licence, or null: what a licence grants then stays off */
	public abstract byte[] getLicense();

	public abstract void onHSSInitialized();

	/** @param reason one of the INIT_FAILED_ values */
	public abstract void onHSSInitializeFailed(int reason);

	/**
	 * Told by the download manager when downloads start running (true) and when none runs any
	 * more (false), e.g. to keep the process in the foreground meanwhile. Does nothing by default.
	 */
	public void hintOnListeningToDownloads(boolean listening) {
		// The default only writes a debug log line. Override it to act on the hint.
		HSSLog.d("HSSApplication", "listening to downloads: " + listening);
	}
}
