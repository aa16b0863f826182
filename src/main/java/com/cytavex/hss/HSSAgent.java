/*
 * Process-wide entry point of the SDK. initialize, called from HSSApplication.onCreate, reads the
 * debuggable flag and the server settings from resources, creates the agent, then starts each
 * manager through start. start catches any throwable from a part and keeps only the first failure
 * reason. Afterwards, static getters hand out the managers, the server URL and service id, and the
 * time corrected by ServerClock. The licence bytes passed to initialize are not read anywhere in
 * this class.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;

import com.cytavex.hss.handlers.HSSSecurityHandler;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.security.CryptoManager;

import java.io.File;

/**
 * The SDK's singleton: holds the application's params and starts the SDK's parts in the order
 * their constructors need them. A part that cannot start is reported (see HSSApplication's
 * INIT_FAILED_ reasons) and the others still start.
 * <p>
 * What an SDK licence grants (TV output, rooted devices, PlayReady and Marlin downloads) stays
 * off: this SDK reads no grant from a licence, and the application gives none.
 */
public class HSSAgent {

	/**
	 * Package-visible and read directly by DisplayStateMonitor and HSSConstraintsChecker. It is
	 * set before any part starts, so code run during a part's start already finds the agent.
	 */
	static HSSAgent instance = null;
	/**
	 * True only when the application is built debuggable.
	 */
	static boolean logsEnabled = false;

	/**
	 * Both values stay null until initialize has read them from the application's resources.
	 */
	private static String hssUrl = null;
	private static String hssServiceId = null;

	final Context context;
	HSSParams mParams;
	// 0, or the reason of the first part that could not start
	private int failure = 0;

	private HSSAgent(Context context, HSSParams params) {
		this.context = context;
		this.mParams = params;
	}

	/**
	 * Starts the SDK once.
	 * 
	 * @return 0 when every part started, else the HSSApplication.INIT_FAILED_ reason of the first
	 *         part that could not
	 */
	static int initialize(HSSApplication application, HSSParams params, final HSSSecurityHandler securityHandler, byte[] license) {
		// Only the first call does any work. Every later call ignores its arguments and returns
		// the failure recorded by that first run.
		if (instance == null) {
			final Context context = application.getApplicationContext() != null ? application.getApplicationContext() : application;
			logsEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			hssUrl = context.getString(R.string.hss_url);
			hssServiceId = context.getString(R.string.hss_service_id);
			// A null params argument is replaced by a default HSSParams, so getParams never
			// returns null once initialized.
			final HSSAgent agent = new HSSAgent(context, params != null ? params : new HSSParams());
			instance = agent;
			// The tools part goes first because HSSAuthentManager's constructor reads and writes
			// CryptoManager's encrypted files. If the tools part fails, the authentication part
			// will likely fail too, but only reason 1 is reported.
			agent.start(HSSApplication.INIT_FAILED_TOOLS, "tools library", new Runnable() {
				public void run() {
					CryptoManager.initialize(context);
				}
			});
			// The clock starts early, but getTime falls back to the device clock if this part
			// failed.
			agent.start(HSSApplication.INIT_FAILED_OTHER, "server clock", new Runnable() {
				public void run() {
					ServerClock.initialize();
				}
			});
			agent.start(HSSApplication.INIT_FAILED_OTHER, "authentication", new Runnable() {
				public void run() {
					HSSAuthentManager.initialize(context);
				}
			});
			agent.start(HSSApplication.INIT_FAILED_OTHER, "security", new Runnable() {
				public void run() {
					HSSSecurityManager.initialize(context, securityHandler);
				}
			});
			// The receiver is registered only if the connection manager's initialize did not
			// throw, since both steps run in the same Runnable.
			agent.start(HSSApplication.INIT_FAILED_OTHER, "connection", new Runnable() {
				public void run() {
					HSSConnectionManager.initialize(context);
					context.registerReceiver(ConnectionChangeReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				}
			});
			agent.start(HSSApplication.INIT_FAILED_OTHER, "requests", new Runnable() {
				public void run() {
					HSSRequestManager.getInstance();
				}
			});
			agent.start(HSSApplication.INIT_FAILED_OTHER, "libraries", new Runnable() {
				public void run() {
					HSSLibraryManager.initialize(context);
				}
			});
			agent.start(HSSApplication.INIT_FAILED_OTHER, "stats", new Runnable() {
				public void run() {
					HSSStatsManager.initialize(context, agent);
				}
			});
			// its constructor loads the maker's DRM library
			agent.start(HSSApplication.INIT_FAILED_DRM, "DRM agent", new Runnable() {
				public void run() {
					LgyDRMHandler.initialize(context);
				}
			});
			agent.start(HSSApplication.INIT_FAILED_OTHER, "downloads", new Runnable() {
				public void run() {
					HSSDownloadManager.initialize(context, agent);
				}
			});
		}
		// Returns 0 when every part started. For example, if both the tools part and the DRM part
		// throw, the result is 1 (INIT_FAILED_TOOLS), not 2.
		return instance.failure;
	}

	/**
	 * Catching Throwable also catches Errors, such as those raised while loading a native library,
	 * so one broken part never stops the parts after it.
	 */
	private void start(int reason, String part, Runnable starter) {
		try {
			starter.run();
		} catch (Throwable t) {
			HSSLog.e("HSSAgent", "could not start the " + part + ": " + t);
			// Only the first failure's reason is kept. Later failures are logged but do not change
			// the result.
			if (failure == 0) {
				failure = reason;
			}
		}
	}

	public static HSSAgent getInstance() {
		return instance;
	}

	public HSSParams getParams() {
		return mParams;
	}

	/**
	 * @return the time in ms, corrected by the offset between the HSS server's clock and this device's
	 */
	public static long getTime() {
		// Before ServerClock exists, for example before initialize or after its part failed, the
		// uncorrected device time is returned.
		ServerClock clock = ServerClock.getInstance();
		return clock != null ? clock.getCorrectedTimeMillis() : System.currentTimeMillis();
	}

	/** Granted by an SDK licence only. */
	public boolean isTVOutputAllowed() {
		return false;
	}

	/** Granted by an SDK licence only. */
	public boolean isRootAllowed() {
		return false;
	}

	/** Granted by an SDK licence only. */
	public boolean isPlayreadyAllowed() {
		return false;
	}

	/** Granted by an SDK licence only. */
	public boolean isMarlinAllowed() {
		return false;
	}

	/**
	 * @return whether the system is a test build or has an su binary
	 */
	public static boolean isRooted() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		// Only these fixed paths are checked. The first one that exists makes the result true.
		for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su" }) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static HSSRequestManager getRequestManager() {
		return HSSRequestManager.getInstance();
	}

	public static HSSAccountManager getAccountManager() {
		return HSSAccountManager.getInstance();
	}

	public static HSSDownloadManager getDownloadManager() {
		return HSSDownloadManager.getInstance();
	}

	/**
	 * @return the DRM agent, or null when it could not start
	 */
	LgyDRMHandler getDrmHandler() {
		return LgyDRMHandler.getInstance();
	}

	/**
	 * @return the highest level of the stats lines kept: 2, every level the SDK adds (1 errors, 2
	 *         sessions and licences)
	 */
	static int getStatsLevel() {
		return 2;
	}

	/**
	 * @return the HSS server's URL, the application's hss_url setting
	 */
	public static String getHssUrl() {
		// Null until initialize has run.
		return hssUrl;
	}

	/**
	 * @return the service id, the application's hss_service_id setting
	 */
	public static String getHssServiceId() {
		return hssServiceId;
	}

	/**
	 * Same as getHssServiceId().
	 */
	public static String getServiceId() {
		return getHssServiceId();
	}

	/**
	 * @return the id of the system build (Build.FINGERPRINT), sent as the ROM id
	 */
	public static String getRomId() {
		return Build.FINGERPRINT;
	}
}
