/*
 * Lazily made singleton over the system DisplayManager. getInstance builds it from HSSAgent's
 * context on the first call made after the SDK started, so callers must handle null before then.
 * isDisplayMirrored asks the system again on every call and caches nothing.
 */
package com.cytavex.hss;

import android.content.Context;
import android.hardware.display.DisplayManager;

/**
 * Tells whether the screen is also shown on another display (a presentation display: HDMI,
 * Miracast, wireless display...), which the player refuses while TV output is not allowed.
 * One instance per process, made for the SDK's context once the SDK has started.
 */
public final class DisplayStateMonitor {

	private static DisplayStateMonitor instance = null;

	private final DisplayManager displayManager;

	private DisplayStateMonitor(Context context) {
		displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
	}

	/**
	 * @return the monitor, or null while the SDK (HSSAgent) has not started
	 */
	public static synchronized DisplayStateMonitor getInstance() {
		// Both checks run under the class lock, so two threads cannot build two monitors. While
		// HSSAgent.instance is null, nothing is cached and a later call tries again.
		if (instance == null && HSSAgent.instance != null) {
			instance = new DisplayStateMonitor(HSSAgent.instance.context);
		}
		return instance;
	}

	/**
	 * @return true while a presentation display is connected
	 */
	public boolean isDisplayMirrored() {
		// A null DisplayManager counts as not mirrored.
		return displayManager != null
				&& displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
	}
}
