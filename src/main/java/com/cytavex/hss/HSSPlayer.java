/*
 * Wraps a backend player behind one API: SdrmPlayerWrapper for DRM streams and downloads,
 * NativePlayerWrapper for plain URLs. openToken asks the server for stream details, and
 * onHSSRequestComplete parses the reply and calls startStreamOpen; openStreamURL calls
 * startStreamOpen directly; openDownload opens local files on a worker thread. The backend reports
 * to this object, which records buffering, bitrate, CDN and dropped-frame data, sends play, error
 * and license lines to HSSStatsManager, and then forwards each event to the app's listeners. The
 * DRM module callbacks (getPreferedModule, canProceedWithModule, initModule) set flags that
 * onError reads to turn a generic ERROR_DRM into a specific code. The opening flag rejects a
 * second open while one is running, and a Handler reruns the license-expiry check (message 100)
 * and the TV-output check (message 101).
 */
package com.cytavex.hss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.security.utils.Base64;
import com.cytavex.tools.security.utils.CUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Plays tokens, stream URLs, downloads and plain URLs, and reports playback statistics.
 */
public class HSSPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, FingerprintCallback, FingerprintObserver, HSSDownloadListener, HSSRequestListener, LgyPlayer.AdaptiveStreamingListener, LgyPlayer.ExtraInfoListener, SPlayerModuleInitHandler, SPlayerVerimatrixHandler {
	/**
	 * Sent while the DRM libraries are being retrieved.
	 */
	public static final int INFO_RETRIEVING_LIBRARIES = 0x100;
	/**
	 * Info code that goes with INFO_RETRIEVING_LIBRARIES. Its value equals
	 * ERROR_NO_DRM_AGENT_AVAILABLE, so a receiver tells them apart by whether the info or the
	 * error listener got it.
	 */
	public static final int INFO_RETRIEVING_LIBRARIES_DONE = 0x150;
	/**
	 * Sent while the stream information for a token is being requested.
	 */
	public static final int INFO_RETRIEVING_MEDIA_INFORMATION = 0x101;

	/**
	 * The stream URL for a token could not be obtained.
	 */
	public static final int ERROR_RETRIEVING_URL = 0x100;

	/**
	 * A presentation display or a mirrored display is active while TV output is not allowed.
	 * The extra is {@link #ERROR_TV_OUTPUT_ON_EXTRA_IS_CHROMECAST} when a presentation route is selected.
	 */
	public static final int ERROR_TV_OUTPUT_ON = 0x110;
	/**
	 * Extra for {@link #ERROR_TV_OUTPUT_ON} when the output goes through a presentation route.
	 */
	public static final int ERROR_TV_OUTPUT_ON_EXTRA_IS_CHROMECAST = 1;

	/**
	 * The DRM runtime could not be initialized.
	 */
	public static final int ERROR_COULD_NOT_INIT_DRM_AGENT = 0x103;
	/**
	 * The DRM runtime could not be personalized.
	 */
	public static final int ERROR_PERSONALIZATION_FAILED = 0x101;
	public static final int ERROR_PLAY_CODE = 0x100;
	/**
	 * The license has expired or there are no rights for the content.
	 */
	public static final int ERROR_DRM_NO_RIGHTS = 0x102;

	/**
	 * A required native library could not be loaded.
	 */
	public static final int ERROR_PLAYER_NOT_AUTHENTICATED = 0x104;

	/**
	 * The player could not be created, for instance because the device id is unavailable.
	 */
	public static final int ERROR_DEVICE_ID_UNAVAILABLE = 0x111;
	/**
	 * The device is blocked.
	 */
	public static final int ERROR_DEVICE_BLOCKED = 0x140;
	/**
	 * The device must connect before playing.
	 */
	public static final int ERROR_DEVICE_MUST_CONNECT = 0x141;
	
	/**
	 * No DRM module can open this content.
	 */
	public static final int ERROR_NO_DRM_AGENT_AVAILABLE= 0x150;
	/**
	 * Device is probably rooted.
	 */
	public static final int ERROR_ROOTED = 0x120;

	private static boolean sUnusedFlag = false;
	/**
	 * Process-wide, so the runtime's initialize is invoked at most once per process. initModule
	 * also reads it to tell a failure before initialize succeeded from one after.
	 */
	private static boolean sMarlinInitialized = false;
	/**
	 * Set after the first instance loads lgyhss, so later instances skip the load.
	 */
	private static boolean sHssLibLoaded = false;
	/**
	 * While false, setUpPlayer loads the optional and player native libraries before it builds the
	 * backend.
	 */
	private static boolean sLibsChecked = false;

	private Context context  = null;
	/**
	 * Current player wrapper. It is null until an open path creates one and null again after
	 * release, and every public accessor checks for null and returns a neutral value.
	 */
	PlayerWrapper backend = null;

	/**
	 * Set only by openDownload. When non-null it marks a local session, which changes the stats
	 * source, the grace period in checkLicenseExpiry and the license URL passed in initModule.
	 */
	HSSDownload download = null;
	private long downloadSeekBase;

	private long lastKnownPosition;

	/**
	 * Id returned by addServiceRequest in openToken. Request callbacks carrying another id are
	 * ignored, and -1 means no request is pending.
	 */
	private int pendingRequestId = -1;

	/**
	 * Display settings kept so that a backend created later, in setUpPlayer or open, gets the same
	 * surface.
	 */
	private SurfaceHolder surfaceHolder = null;
	private int surfaceWidth, surfaceHeight;
	private int backgroundColor;

	/**
	 * True from start() until the next pause, stop or release, each of which lifts the limit with
	 * limitBandwidth(0).
	 */
	private boolean bandwidthLimited = false;
	/**
	 * Cleared on each DRM open and set in canProceedWithModule once a DRM module is chosen. After
	 * that, checkLicenseExpiry also requires isLibraryValid.
	 */
	private boolean drmRequested; // whether a DRM module was requested
	
	/**
	 * App listeners. The backend is wired to this object, which records stats and then forwards
	 * events to these; the subtitle and video-size listeners are handed to the backend directly.
	 */
	private MediaPlayer.OnInfoListener onInfoListener =  null;
	private LgyPlayer.ExtraInfoListener extraInfoListener = null;
	MediaPlayer.OnErrorListener errorListener  = null;
	private MediaPlayer.OnPreparedListener preparedListener  = null;
	private MediaPlayer.OnCompletionListener completionListener = null;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = null;
	private LgyPlayer.OnSubtitleEventListener subtitleListener = null;
	private LgyPlayer.AdaptiveStreamingListener adaptiveListener = null;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = null;
	private OnPlayerCreatedListener playerCreatedListener = null;
	
	/**
	 * State for getMaximumPosition. thresholdIndex only moves forward through
	 * bytePositionThresholds, and release sets the list to null.
	 */
	private ArrayList<Long> bytePositionThresholds = null;
	private long lastMaxPositionTime;
	private int thresholdIndex;

	/**
	 * Grace period in ms after the license end date. setBonusDRMTime keeps it between 0 and 24
	 * hours.
	 */
	private long bonusDrmTime = 24 * 60 * 60 * 1000; // 24 hrs by default
	
	private Handler handler;
	/**
	 * True when HSSAgent disallows TV output. When false, checkTvOutput passes at once and
	 * schedules no polling.
	 */
	private boolean tvOutputCheckEnabled = true;
	/**
	 * Obtained only on API 16 and above. checkTvOutput reads it only on API 18 and above.
	 */
	private MediaRouter mediaRouter;
	private long bitrateStartTime;
	private long bufferingStartTime;
	/**
	 * Keyed by the playback position in ms where a buffering period began, or -1 for the buffering
	 * that starts with a stream open. Each value is the total ms buffered there.
	 */
	private HashMap<Long, Long> bufferingDurations;
	/**
	 * Keyed by the bitrate reported by the backend. Each value is the total ms spent at that level
	 * in the current stats segment.
	 */
	private HashMap<Long, Long> bitrateDurations;
	private String cdnIp;
	/**
	 * frameCount holds the latest dropped-frame total from onExtraInfo. Each stats line reports
	 * the difference from lastFrameCount and then brings lastFrameCount up to frameCount.
	 */
	private int frameCount;
	private int lastFrameCount;

	private HSSRequestManager requestManager = null;
	/**
	 * True from an open call until the open finishes or fails. Calling openToken, openStreamURL or
	 * openDownload while it is true throws IllegalStateException.
	 */
	boolean opening = false;
	private String token = null, streamUrl = null, licenseUrl = null;
	private byte[] customLicenseData = null;
	/**
	 * 1 for token, 2 for download, 3 for stream URL, -1 after release. open(url) leaves it
	 * unchanged. The request callbacks and onLibraryStatusChanged check it before acting.
	 */
	private int openMode = -1;

	//Play sessions statistic data
	private long playStartedAt, seekStartPosition, playEndPosition;
	/**
	 * Time of the last open, sent as play-session on every stats line so that lines from one open
	 * can be grouped.
	 */
	private long playSessionId;
	/**
	 * Reported when the library download or the fingerprint fails in onLibraryStatusChanged.
	 */
	public static final int ERROR_RETRIEVING_LIBRARIES = 0x101;

	/**
	 * Taken from the seventh line of the token reply and reported as field c in stats. A download
	 * uses its own external id instead.
	 */
	private String externalObjectId = null;

	/**
	 * Passed to the native get_vcas call. Null until setVMXAdressAndCompany is called.
	 */
	private String vmxAddress, vmxCompany;
	private boolean vmxLogsEnabled;

	/**
	 * Module ids in the caller's order of preference. getPreferedModule returns the first one that
	 * is also supported; null means the first supported module in the backend's order.
	 */
	private List<Integer> drmModules;
	
	/**
	 * Passed to OnPlayerCreatedListener: TYPE_LGYSDRMPLAYER from setUpPlayer and TYPE_NATIVEPLAYER
	 * from open(url).
	 */
	public enum HSSPlayerType {
		TYPE_LGYPLAYER,
		TYPE_LGYSDRMPLAYER,
		TYPE_NATIVEPLAYER
	}
	
	/**
	 * Receives the raw backend player right after it is created, before any open runs on it, so
	 * the app can tune it.
	 */
	public interface OnPlayerCreatedListener {
		void OnPlayerCreated(Object player, HSSPlayerType type);
	}

	/**
	 * Handler() with no Looper binds to the calling thread's Looper, so the constructor must run
	 * on a thread that has one. Posted opens, license checks and TV-output checks run on that
	 * thread. The instance also registers for fingerprint callbacks here.
	 */
	@SuppressLint("NewApi")
	public HSSPlayer(Context context) {
		super();

		requestManager = HSSRequestManager.getInstance();
		
		this.context = context;

		if (!sHssLibLoaded) {
			// Loads the native library behind this class's native methods; calling any of them
			// before this load fails with UnsatisfiedLinkError.
			NativeLibraryLoader.loadVerifiedLibrary(context, "lgyhss");
			sHssLibLoaded = true;
		}
		
		bufferingDurations = new HashMap<Long, Long>();
		bitrateDurations = new HashMap<Long, Long>();
		
		lastMaxPositionTime = 0;
		bonusDrmTime = 24*60*60*1000L;
		thresholdIndex = 0;

		lastKnownPosition = -1;
		downloadSeekBase = 0;

		playStartedAt = 0;
		seekStartPosition = 0;
		playEndPosition = 0;

		// Read once. A later change to HSSAgent's setting does not affect this instance.
		tvOutputCheckEnabled = !HSSAgent.getInstance().isTVOutputAllowed();

		// Message 100 rechecks the license at its end date and message 101 polls TV output every 5
		// s. Each check reschedules itself, and release removes both messages.
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 100:
					checkLicenseExpiry();
					break;
				case 101:
					checkTvOutput();
					break;
				default:
					break;
				}
			}
		};

		vmxLogsEnabled = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			mediaRouter = (MediaRouter) this.context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
		}
		
		// Registered at construction. release unregisters, and canProceedWithModule registers
		// again before it starts a fingerprint.
		HSSSecurityManager.getInstance().registerListener(this);
	}

	/**
	 * Pauses the player and lifts the bandwidth limitation (see {@link Request#limitBandwidth(int)}).
	 * @return -1 if no player is set.
	 */
	public int pause() {
		if (backend == null) return -1;

		// A pause closes the current play segment in stats; start() opens a new one.
		if (playStartedAt > 0) {
			playEndPosition = backend.getPosition(); 
			sendPlayStats();
		}

		if (bandwidthLimited) {
			Request.limitBandwidth(0);
			bandwidthLimited = false;
		}

		return backend.pause();
	}

	/**
	 * Releases the underlying player and forgets the opened content.
	 */
	public void release() {
		// Cleared first so that any thread waiting in canProceedWithModule stops polling and wakes
		// its caller.
		waitingForLibs = false;
		opening = false;
		// Done before the backend null check, so a release during a token request, when no backend
		// exists yet, still detaches from the request manager.
		requestManager.unregisterListener(this);

		if (backend == null) return;

		backend.release();
		HSSLog.i("HSSPlayer", "after player release");
		backend = null;

		if (bandwidthLimited) {
			Request.limitBandwidth(0);
			bandwidthLimited = false;
		}

		// With token and URLs cleared, any later stats line carries empty values. openMode -1
		// makes onLibraryStatusChanged ignore late library results.
		token = null;
		streamUrl = null;
		licenseUrl = null;
		customLicenseData = null;
		openMode = -1;
		download = null;

		downloadSeekBase = 0;

		bytePositionThresholds = null;

		// Removes pending license and TV-output checks so they do not run against a released
		// player.
		handler.removeMessages(100);
		handler.removeMessages(101);

		// Late state changes of the played download no longer reach onDownloadStateChanged.
		HSSDownloadManager.getInstance().unregisterDownloadListener(this);
		// After release this instance gets no more fingerprint callbacks until a module check
		// registers it again.
		HSSSecurityManager.getInstance().unregisterListener(this);
	}

	/**
	 * Releases the player if one was created.
	 */
	public void reset() {
		waitingForLibs = false;
		
		// With no backend, only waitingForLibs is cleared.
		if (backend != null) {
			release();
			opening = false;
		}
	}


	/**
	 * Returns the duration, in milliseconds, of the media opened by the player.
	 * @return Will return 0 if the player is not yet initialized.
	 */
	public long getDuration() {
		if (backend == null) return 0;
		return backend.getDuration();
	}

	/**
	 * Grace period, in milliseconds, added to the license end date.
	 * @return Bonus time
	 */
	public long getBonusDRMTime() {
		return bonusDrmTime;
	}
	
	/**
	 * Sets the grace period, in milliseconds, added to the license end date. The value is clamped between 0 and 24 hours.
	 *
	 * @param time  bonusInMilliseconds
	 */
	public void setBonusDRMTime(long time) {
		// Example: 30 hours becomes 86,400,000 ms and -5 becomes 0.
		if (time > 24*60*60*1000L) time = 24*60*60*1000L;
		else if (time < 0) time = 0;

		bonusDrmTime = time;
	}

	/**
	 * Gets the current position in milliseconds.
	 * @return Returns 0 if no player is set.
	 */
	public long getPosition() {
		if (backend == null) return 0;

		return backend.getPosition();
	}

	/**	
	 * Gets the source video width.
	 * @return Will return 0 if the player is not yet initialized.
	 */
	public int getVideoWidth() {
		if (backend == null) {
			return 0;
		}
		return backend.getVideoWidth();
	}

	/**
	 * Gets the source pixel aspect ratio of the source video.
	 */
	public double getSampleAspectRatio() {
		if (backend == null) {
			return 0;
		}
		return backend.getSampleAspectRatio();
	}

	/**
	 * Gets the source display aspect ratio of the source video. 
	 */
	public double getPictureAspectRatio() {
		if (backend == null) {
			return 0;
		}
		return backend.getPictureAspectRatio();
	}

	public LgyTrack[] getTracks() {
		if (backend == null) {
			return null;
		}
		return backend.getTracks();
	}
	
	/**
	 * @return Will return 0 if the player is not yet initialized.
	 */
	public int getVideoHeight() {
		if (backend == null) {
			return 0;
		}
		return backend.getVideoHeight();
	}

	/**
	 * For a download that is still in progress and playable before completion, estimates the playable position from the downloaded bytes.
	 * @return Returns the full duration otherwise.
	 */
	public synchronized long getMaximumPosition() {
		if (backend == null) return 0;

		// Streams and plain URLs can seek over the whole duration.
		if (download == null) {
			return backend.getDuration();
		}

		// A finished download, or one without property 16L, is limited only by its duration.
		if (download != null
				&& (download.getState() == HSSDownloadState.DONE
				|| !download.hasProperty(16L))) {
			return backend.getDuration();
		}

		long downloaded = download.getBytesDownloaded();

		// Once 2 s have passed since the last estimate, thresholdIndex is also advanced. The value
		// returned is computed the same way in both branches.
		if (lastMaxPositionTime + 2000 < System.currentTimeMillis()) {

			if (bytePositionThresholds == null) {
				// Proportional estimate. A duration of 600,000 ms with 30 MB of 100 MB downloaded
				// gives 180,000, returned as 179,990. The 10 ms margin keeps seeks just short of
				// the estimated edge, and the value is never below 0.
				int max = (int) (backend.getDuration() * downloaded / download.getSize());
				lastMaxPositionTime = System.currentTimeMillis();
				return Math.max(0, max - 10);
			}

			// Moves thresholdIndex to the first threshold above the downloaded byte count,
			// searching from the current index. If none is above, the index stays where it was.
			for (int i = thresholdIndex; i < bytePositionThresholds.size(); i++) {
				if (bytePositionThresholds.get(i) > downloaded) {
					thresholdIndex = i;
					break;
				}
			}

			int max = (int) (backend.getDuration() * downloaded / download.getSize());

			lastMaxPositionTime = System.currentTimeMillis();
			return Math.max(0, max - 10);
		} else {
			int max = (int) (backend.getDuration() * downloaded / download.getSize());
			lastMaxPositionTime = System.currentTimeMillis();
			return Math.max(0, max - 10);
		}
	}

	/**
	 * Seeks to the given position, limited to {@link #getMaximumPosition()}.
	 * @param pos Position to seek to in milliseconds
	 * @return Returns false if no player is set or the seek failed.
	 */
	public boolean setPosition(long pos) {
		if (backend == null) return false;

		HSSLog.d("HSSPlayer", "ask seek to " + pos);

		// Clamped so a partly downloaded file is not sought past its estimated downloaded part.
		long seekPos = Math.min(getMaximumPosition(), pos);

		// A seek closes the current stats segment and opens the next one at once, so each line
		// covers one continuous stretch of playback.
		if (playStartedAt > 0) {
			playEndPosition = backend.getPosition();
			sendPlayStats();
			playStartedAt = System.currentTimeMillis();
		}

		// The requested position, not the clamped one, is recorded as the next segment's start.
		seekStartPosition = pos;

		HSSLog.d("HSSPlayer", "will seek to " + pos);

		return backend.seekTo(seekPos);
	}

	public boolean selectTrack(LgyTrack.TrackType type, int index) {
		if (backend == null) {
			return false;
		}
		return backend.selectTrack(type, index);
	}	

	public int getSelectedTrackIndex(LgyTrack.TrackType type) {
		if (backend == null) {
			return -1;
		}
		return backend.getSelectedTrackIndex(type);
	}	

	/**
	 * Creates the DRM-capable backend, loading the native libraries first while sLibsChecked is
	 * false, and wires every backend event to this object. Any exception clears opening and is
	 * reported as ERROR_DEVICE_ID_UNAVAILABLE, and backend then stays null unless the failure came
	 * after it was assigned.
	 */
	private void setUpPlayer() {
		try {
			// Each optional library that fails to load clears drmSupported. initModule then
			// returns -1, and an ERROR_DRM error becomes ERROR_PLAYER_NOT_AUTHENTICATED.
			if (!sLibsChecked) {
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "crypto")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "ssl")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "avutil")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "avcodec")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "avformat")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "swscale")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "swresample")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "lgyvr40")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "lgyvr23")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "lgyarsles")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "avfilter")) {
					drmSupported = false;
				}
				if (!NativeLibraryLoader.loadLibraryIfVerified(context, "avdevice")) {
					drmSupported = false;
				}
				// These two use loadVerifiedLibrary rather than the optional loader above. If
				// either throws, the catch reports ERROR_DEVICE_ID_UNAVAILABLE.
				NativeLibraryLoader.loadVerifiedLibrary(context, "lgyplayer");
				NativeLibraryLoader.loadVerifiedLibrary(context, "lgysplayer");
				LgySDRMPlayer.setLogsEnabled(HSSAgent.logsEnabled && HSSAgent.instance.mParams.playerLogsEnabled);
			}
			// Passes the wrapper a DRM working folder and a raw SHA-1 of the device id.
			// getDeviceId can throw DeviceIdUnavailableException, which the catch turns into
			// ERROR_DEVICE_ID_UNAVAILABLE.
			backend = new SdrmPlayerWrapper(context, "/data/data/" + context.getPackageName() + "/files/drm", CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getDeviceId()));
			// Applies a display that was set before any backend existed.
			if (surfaceHolder != null) {
				backend.setDisplay(surfaceHolder, surfaceWidth, surfaceHeight, backgroundColor);
			}

			backend.setDrmHandler(LgyDRMHandler.getInstance());

			// Core events pass through this object first, so stats are recorded before the app's
			// listeners see them.
			backend.setOnCompletionListener(this);
			backend.setOnPreparedListener(this);
			backend.setOnErrorListener(this);
			backend.setOnInfoListener(this);
			backend.setOnBufferingUpdateListener(this);
			backend.setAdaptiveStreamingListener(this);
			backend.setExtraInfoListener(this);
			backend.setScreenOnWhilePlaying(screenOnWhilePlaying);
			backend.setOnSubtitleEventListener(subtitleListener);
			backend.setOnVideoSizeChangedListener(videoSizeListener);

			// This object answers the module and VMX callbacks: getPreferedModule,
			// canProceedWithModule, initModule, closeModule and the VMX getters.
			backend.setModuleInitHandler(this);
			backend.setVerimatrixHandler(this);
			
			if (playerCreatedListener != null) {
				playerCreatedListener.OnPlayerCreated(backend.getPlayer(), HSSPlayerType.TYPE_LGYSDRMPLAYER);
			}
		} catch (Exception ex) {
			HSSLog.e("HSSPlayer", "exception when trying to load the Cytavex player : " + ex.getMessage() + "\n" + ex.getStackTrace());
			// Cleared so another open can be tried. startStreamOpen checks backend for null right
			// after this returns.
			opening = false;

			if (errorListener != null) {
				errorListener.onError(null, ERROR_DEVICE_ID_UNAVAILABLE, 0);
			}
		}
	}

	/**
	 * Adds the time since bufferingStartTime to the total stored for bufferingStartPosition and
	 * closes the period. Example: buffering began at position 42,000 and lasted 1,500 ms; if that
	 * key already held 500, it now holds 2,000.
	 */
	private void flushBufferingStats() {
		if (bufferingStartTime > 0) {
			long duration = System.currentTimeMillis() - bufferingStartTime;
			// A negative span, from the clock moving back during buffering, counts as zero.
			if (duration < 0) duration = 0;
			Long totalBuffering = bufferingDurations.containsKey(bufferingStartPosition) ? bufferingDurations.get(bufferingStartPosition) : 0;
			totalBuffering += duration;
			bufferingDurations.put(bufferingStartPosition, totalBuffering);
			bufferingStartTime = 0;
		}
	}

	/**
	 * Builds one play line for the segment since playStartedAt, hands it to HSSStatsManager at
	 * level 2 and resets the segment. Callers set playEndPosition first; nothing is sent when no
	 * segment is open.
	 */
	private void sendPlayStats() {
		if (playStartedAt > 0) {
			// When a download is open it takes precedence: its token, main URL and external id are
			// used, and the type becomes download.
			String playUrl, playToken = null, externalId = null, deliveryType = "streaming";

			if (download != null) {
				externalId = download.getExternalObjectId();
			} else if (externalObjectId != null) {
				externalId = externalObjectId;
			}

			if (download != null) {
				playToken = download.getToken();			
			} else {
				playToken = token;
			}

			if (download != null) {
				playUrl = download.getMainUrl();
			} else {
				playUrl = streamUrl;
			}

			if (download != null) {
				deliveryType = "download";
			}

			//Create stats line and add it to HSSStatsManager
			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("e", "player");
			stats.put("m", "play");
			stats.put("status", "ok");
			stats.put("code", "0");
			stats.put("v", "4.8.11(4829e5c)");
			stats.put("type", deliveryType);
			if(!TextUtils.isEmpty(playUrl)){
				stats.put("url", playUrl);
			} else {
				stats.put("url", "");
			}
			if(!TextUtils.isEmpty(playToken)){
				stats.put("t", playToken);
			} else {
				stats.put("t", "");
			}
			if(!TextUtils.isEmpty(externalId)){
				stats.put("c", externalId);
			} else {
				stats.put("c", "");
			}
			stats.put("detail", "");
			if(playStartedAt != 0){
				stats.put("play-duration", String.valueOf((System.currentTimeMillis() - playStartedAt)/1000));
			}else{
				stats.put("play-duration", "0");
			}
			if(backend != null){
				stats.put("content-duration", String.valueOf(backend.getDuration() / 1000));
			}else{
				stats.put("content-duration", "");
			}
			// Positions and durations are sent in whole seconds, truncated; 95,800 ms becomes 95.
			stats.put("play-start-position", String.valueOf(seekStartPosition/1000));
			stats.put("play-end-position", String.valueOf(playEndPosition/1000));

			// flush current bitrate
			updateBitrateStats(currentBitrate);
			if(bitrateDurations.size() > 0){
				StringBuilder profiles = new StringBuilder();
				List<Long> bitrates = new ArrayList<Long>(bitrateDurations.keySet());
				Collections.sort(bitrates);

				// profileuse lists bitrate:seconds pairs in ascending bitrate with seconds rounded
				// up. Example: {800: 1,200 ms, 1500: 30,000 ms} gives 800:2,1500:30.
				for (Long kbps : bitrates) {
					if (profiles.length() > 0) profiles.append(',');
					profiles.append(kbps);
					profiles.append(':');
					profiles.append((long) Math.ceil(bitrateDurations.get(kbps) / 1000.0));
				}
				stats.put("profileuse", profiles.toString());
			}else{
				stats.put("profileuse", "");
			}

			// flush current buffering
			if(bufferingStartTime > 0){
				flushBufferingStats();
			}
			if (bufferingDurations.size() > 0) {
				StringBuilder buffering = new StringBuilder();
				List<Long> positions = new ArrayList<Long>(bufferingDurations.keySet());
				Collections.sort(positions);

				// buffering lists position:seconds pairs sorted by position. Positions are in
				// whole seconds, except that the open period keeps -1, e.g. -1:2,42:1.
				for (Long p : positions) {
					if (buffering.length() > 0) buffering.append(',');
					buffering.append(p == -1 ? -1 : p / 1000);
					buffering.append(':');
					buffering.append((long) Math.ceil(bufferingDurations.get(p) / 1000.0));
				}

				stats.put("buffering", buffering.toString());
			}else{
				stats.put("buffering", "");
			}

			// add cdn ip
			if(cdnIp != null){
				stats.put("play-cdn-ip", cdnIp);
			} else {
				stats.put("play-cdn-ip", "");
			}

			stats.put("play-session", String.valueOf(playSessionId));

			// add frame loss
			stats.put("frameloss", String.valueOf((frameCount - lastFrameCount)));
			lastFrameCount = frameCount;

			HSSStatsManager.getInstance().addLineToStats(2, stats);
			// Reset for next play
			playStartedAt = 0;
			seekStartPosition = 0;
			playEndPosition = 0;
			bitrateDurations.clear();
			bufferingDurations.clear();
			bufferingStartTime = 0; // it should already be done in flushBufferingStats()
			bufferingStartPosition = 0;
			// Restarting the bitrate clock means the next segment counts only time after this
			// line.
			bitrateStartTime = System.currentTimeMillis();


		}
		playStartedAt = 0;
	}

	/**
	 * Sends a license line for streamed content only; downloads send none. The code is the extra
	 * of info 513 on failure and 0 on success (info 515). The URL is included only when a token is
	 * present.
	 */
	private void sendLicenseStats(boolean success, int code) {
		boolean sendStats = true;
		String licenseUrl = null, licenseToken = null, externalId = null;
		if (download != null) {
			sendStats = false;
		} else {
			licenseUrl = streamUrl;
			licenseToken = token;
			if (externalObjectId != null) {
				externalId = externalObjectId;
			}
		}
		if (sendStats) {
			//Create stats line and add it to HSSStatsManager
			HashMap<String, String> stats = new HashMap<String, String>();
			stats.put("e", "player");
			stats.put("m", "license");
			stats.put("status", success ? "ok" : "ko");
			stats.put("code", String.valueOf(code));
			stats.put("v", "4.8.11(4829e5c)");
			if(!TextUtils.isEmpty(licenseToken)){
				stats.put("t", licenseToken);
				if(licenseUrl != null){
					stats.put("url", licenseUrl);
				}
			}else{
				stats.put("t", "");
			}
			if(!TextUtils.isEmpty(externalId)){
				stats.put("c", externalId);
			}else{
				stats.put("c", "");
			}

			HSSStatsManager.getInstance().addLineToStats(2, stats);
		}
	}

	/**
	 * Like sendPlayStats, but with status ko, the given code, detail and message, level 1, and it
	 * runs whether or not play started. The t field is filled only from a download's token. Empty
	 * profileuse and buffering are left out rather than sent empty.
	 */
	private void sendErrorStats(int code, String extra, String message) {
		String playToken = null, externalId = null;
		if (download != null) {
			externalId = download.getExternalObjectId();
		} else if (externalObjectId != null) {
			externalId = externalObjectId;
		}
		if (download != null) {
			playToken = download.getToken();			
		}

		//Create stats line and add it to HSSStatsManager
		HashMap<String, String> stats = new HashMap<String, String>();
		stats.put("e", "player");
		stats.put("m", "play");
		stats.put("status", "ko");
		stats.put("code", String.valueOf(code));
		if(!TextUtils.isEmpty(playToken)){
			stats.put("t", playToken);
		} else {
			stats.put("t", "");
		}
		if(!TextUtils.isEmpty(extra)){
			stats.put("detail", extra);
		} else {
			stats.put("detail", "");
		}
		if(!TextUtils.isEmpty(message)){
			stats.put("message", message);
		} else {
			stats.put("message", "");
		}
		stats.put("v", "4.8.11(4829e5c)");
		if(!TextUtils.isEmpty(externalId)){
			stats.put("c", externalId);
		} else {
			stats.put("c", "");
		}
		if(playStartedAt != 0){
			stats.put("play-duration", String.valueOf((System.currentTimeMillis() - playStartedAt)/1000));
		}else{
			stats.put("play-duration", "0");
		}
		if(backend != null){
			stats.put("content-duration", String.valueOf(backend.getDuration() / 1000));
		}else{
			stats.put("content-duration", "");
		}
		stats.put("play-start-position", String.valueOf(seekStartPosition/1000));
		stats.put("play-end-position", String.valueOf(playEndPosition/1000));

		// flush current bitrate
		updateBitrateStats(currentBitrate);
		if(bitrateDurations.size() > 0){
			StringBuilder profiles = new StringBuilder();
			List<Long> bitrates = new ArrayList<Long>(bitrateDurations.keySet());
			Collections.sort(bitrates);

			for (Long kbps : bitrates) {
				if (profiles.length() > 0) profiles.append(',');
				profiles.append(kbps);
				profiles.append(':');
				profiles.append((long) Math.ceil(bitrateDurations.get(kbps) / 1000.0));
			}
			stats.put("profileuse", profiles.toString());
		}

		// flush current buffering
		if(bufferingStartTime > 0){
			flushBufferingStats();
		}
		if (bufferingDurations.size() > 0) {
			StringBuilder buffering = new StringBuilder();
			List<Long> positions = new ArrayList<Long>(bufferingDurations.keySet());
			Collections.sort(positions);

			for (Long p : positions) {
				if (buffering.length() > 0) buffering.append(',');
				buffering.append(p == -1 ? p : p / 1000);
				buffering.append(':');
				buffering.append((long) Math.ceil(bufferingDurations.get(p) / 1000.0));
			}
			stats.put("buffering", buffering.toString());

		}


		// add cdn ip
		if(cdnIp != null){
			stats.put("play-cdn-ip", cdnIp);
		} else {
			stats.put("play-cdn-ip", "");
		}
		stats.put("play-session", String.valueOf(playSessionId));

		// add frame loss
		stats.put("frameloss", String.valueOf((frameCount - lastFrameCount)));
		lastFrameCount = frameCount;

		HSSStatsManager.getInstance().addLineToStats(1, stats);

		// Reset for next play
		playStartedAt = 0;
		seekStartPosition = 0;
		playEndPosition = 0;
		bitrateDurations.clear();
		bufferingDurations.clear();
		bufferingStartTime = 0; // it should already be done in flushBufferingStats()
		bufferingStartPosition = 0;
		bitrateStartTime = System.currentTimeMillis();
	}

	/**
	 * Opens the locally stored download with the given id.
	 * @param downloadId ID of the download.
	 * @return false if the download is unknown, its license has expired or TV output is on.
	 */
	public synchronized boolean openDownload(long downloadId) {
		// Throws rather than returning false while another open is in progress.
		if (opening) {
			throw new IllegalStateException("Already opening a content");
		}

		HSSLog.d("HSSPlayer", "opening download : " + downloadId);

		externalObjectId = null;
		token = null;
		drmRequested = false;
		download = HSSDownloadManager.getInstance().getDownload(downloadId);

		if (download == null) {
			return false;
		}

		// With no backend yet, checkLicenseExpiry passes without looking at dates; only an
		// existing backend's license is checked here.
		if (!checkLicenseExpiry()) {
			return false;
		}
		// Both checks run before opening is set, so a false return leaves the player free for
		// another open.
		if (!checkTvOutput()) {
			return false;
		}

		// Closes the stats of the content played before, ahead of the new session values below.
		if (backend != null && playStartedAt > 0) {
			playEndPosition = backend.getPosition(); 
			sendPlayStats();
		}
		bitrateStartTime = 0;
		cdnIp = null;
		playSessionId = System.currentTimeMillis();
		frameCount = 0;
		lastFrameCount = 0;
		seekStartPosition = 0;

		// A native backend cannot play downloads, so it is released and setUpPlayer creates the
		// DRM wrapper below.
		if (backend != null && !(backend instanceof SdrmPlayerWrapper)) {
			release();
		}

		opening = true;
		openMode = 2;

		if (opening) {
			if (backend == null) {
				setUpPlayer();
			} else {
				// When the DRM backend is reused, it is stopped before the new content opens.
				backend.stop();
			}
			// The open runs on a background thread. This method returns true before it ends, and
			// later failures arrive through the error listener, with ERROR_FILE_IO for a missing file.
			new Thread() {
				@Override
				public final void run() {
					HSSLog.d("HSSPlayer", "player ready, setting params now");

					// Property 2L selects the native IO callback and requires the slice file s.
					// Otherwise any callback from an earlier open is cleared with 0.
					if (download.hasProperty(2L)) {
						int ioCallback = jni_get_io_callback();
						backend.setIoCallback(ioCallback);
						HSSLog.d("HSSPlayer", "io callback is : " + ioCallback);

						String sliceFilePath = HSSDownloadManager.getInstance().joinPath(download.getDownloadFolder(), "s");
						if (!FileUtils.exists(sliceFilePath)) {
							HSSLog.e("HSSPlayer", "slice file missing");
							if (errorListener != null) {
								errorListener.onError(null, LgyPlayer.ERROR_FILE_IO, 0);
							}
							return;
						}
					} else {
						backend.setIoCallback(0);
					}

					// For an unfinished download, this object listens for state changes so that
					// removal of that download releases the player.
					if (download.getState() != HSSDownloadState.DONE) {
						HSSDownloadManager.getInstance().registerDownloadListener(HSSPlayer.this);
					}

					LgySDRMPlayer player = (LgySDRMPlayer) backend.getPlayer();
					String url = HSSDownloadManager.getInstance().getMainFilePath(download);
					// A fragmented download opens a local URL built from its main URL, with the
					// download folder as cache and the stored video level. An unfragmented one
					// opens the main file with those params cleared, so values from a previous
					// fragmented open do not carry over.
					if (download.getFragmentationType() != 0) {
						String playlistPath = HSSDownloadManager.getInstance().joinPath(download.getDownloadFolder(), "pls");
						if (!FileUtils.exists(playlistPath)) {
							HSSLog.e("HSSPlayer", "playlist file missing");
							if (errorListener != null) {
								errorListener.onError(null, LgyPlayer.ERROR_FILE_IO, 0);
							}
							return;
						}

						url = "local" + download.getMainUrl();
						player.setParam(LgyPlayer.PARAM_CACHE_FOLDER, download.getDownloadFolder());
						player.setParam(LgyPlayer.PARAM_FORCE_VIDEO_LEVEL, download.getForcedVideoLevel() + "");
						player.setParam(LgyPlayer.PARAM_FORCE_AUDIO_LEVEL, "0");
					} else {
						String mainFilePath = HSSDownloadManager.getInstance().joinPath(download.getDownloadFolder(), "m");
						if (!FileUtils.exists(mainFilePath)) {
							HSSLog.e("HSSPlayer", "main file missing");
							if (errorListener != null) {
								errorListener.onError(null, LgyPlayer.ERROR_FILE_IO, 0);
							}
							return;
						}
						player.setParam(LgyPlayer.PARAM_CACHE_FOLDER, null);
						player.setParam(LgyPlayer.PARAM_FORCE_VIDEO_LEVEL, null);
						player.setParam(LgyPlayer.PARAM_FORCE_AUDIO_LEVEL, null);
					}

					HSSLog.d("HSSPlayer", "opening url " + url);
					int ret = backend.open(url);

					// Set false once backend.open returns, whatever its result; a non-zero result
					// is then passed to the error listener as the what code.
					opening = false;
					if (ret != 0) {
						if (errorListener != null) {
							errorListener.onError(null, ret, 0);	    		
						}	    		
					}
				}
			}.start();
		}

		return true;
	}
	/**
	 * Opens a stream URL with an optional license URL and custom data for the license request.
	 * @param streamUrl Content URL.
	 * @param licenseUrl License acquisition URL.
	 * @param customData Custom data passed along with the license request.
	 */
	public synchronized void openStreamURL(String streamUrl, String licenseUrl, byte[] customData)
			throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		if (opening) {
			throw new IllegalStateException("Already opening a content");
		}
		// The TV-output check runs before opening is set, so a failure there leaves the player
		// free for another open.
		if (!checkTvOutput()) {
			throw new IllegalStateException("TV Output is on");
		}

		opening = true;
		externalObjectId = null;
		download = null;
		token = null;
		drmRequested = false;

		if (backend != null && playStartedAt > 0) {
			playEndPosition = backend.getPosition(); 
			sendPlayStats();
		}
		bitrateStartTime = 0;
		cdnIp = null;
		playSessionId = System.currentTimeMillis();
		frameCount = 0;
		lastFrameCount = 0;
		seekStartPosition = 0;

		// A native backend is released here; startStreamOpen then creates the DRM wrapper.
		if (backend != null && !(backend instanceof SdrmPlayerWrapper)) {
			release();
		}

		openMode = 3;
		this.streamUrl = streamUrl;
		this.licenseUrl = licenseUrl;
		this.customLicenseData = customData;

		startStreamOpen();
	}

	/**
	 * Opens streamUrl with licenseUrl and customLicenseData on the handler's thread, creating the
	 * backend or stopping the current one first. The fields are read when the runnable runs, not
	 * when it is posted.
	 */
	private void startStreamOpen() {
		HSSLog.i("HSSPlayer", "custom url for license: " + licenseUrl);
		HSSLog.i("HSSPlayer", "opening : " + streamUrl);

		if (customLicenseData != null && customLicenseData.length > 0) {
			HSSLog.d("HSSPlayer", "we have custom data");
		}

		handler.post(new Runnable() {
			@Override
			public final void run() {
				if (backend == null) {
					setUpPlayer();
				} else {
					backend.stop();
				}
				// setUpPlayer has reported why no player could be made
				if (backend == null) {
					return;
				}
				int ret;

				backend.setLicenseData(customLicenseData, licenseUrl);
				// Streams use no IO callback; this clears one left by an earlier download open.
				backend.setIoCallback(0);

				// The open itself counts as buffering under key -1. onPrepared closes the period,
				// and stats show it as -1:seconds.
				bufferingStartTime = System.currentTimeMillis();
				bufferingStartPosition = -1;

				ret = backend.open(streamUrl);

				if (ret != 0) {
					if (errorListener != null) {
						Log.i("HSSPlayer", "error while opening player for streaming");
						errorListener.onError(null, ret, 0);
					}
				}
			}

		});
	}

	/**
	 * Requests the stream information for the given token, then opens the stream.
	 * @param token token of the content to play.
	 */
	public synchronized void openToken(String token)
			throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		if (opening) {
			throw new IllegalStateException("Already opening a content");
		}

		if (!checkTvOutput()) {
			throw new IllegalStateException("TV Output is on");
		}

		externalObjectId = null;
		download = null;
		opening = true;
		openMode = 1;
		this.token = token;
		drmRequested = false;

		if (backend != null && playStartedAt > 0) {
			playEndPosition = backend.getPosition(); 
			sendPlayStats();
		}
		bitrateStartTime = 0;
		cdnIp = null;
		playSessionId = System.currentTimeMillis();
		frameCount = 0;
		lastFrameCount = 0;
		seekStartPosition = 0;

		if (backend != null && !(backend instanceof SdrmPlayerWrapper)) {
			release();
		}

		// init buffering
		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(null, 0);
		}

		// Registered before the request is queued, so the reply can be matched against
		// pendingRequestId.
		requestManager.registerListener(this);
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> headers = new HashMap<String, String>();

		headers.put("X-Lgy-Hss-Rom-Id", HSSAuthentManager.getInstance().getRomId());

		params.put("delivery", "streaming");
		params.put("t", this.token);
		params.put("m", "play");
		params.put("e", "play");

		// tell that the media information is being retrieved
		if (onInfoListener != null) {
			onInfoListener.onInfo(null, INFO_RETRIEVING_MEDIA_INFORMATION, 0);
		}

		// The reply arrives through onHSSRequestComplete or onHSSRequestError and is matched by
		// this id.
		pendingRequestId = requestManager.addServiceRequest("play", "play/tsr", null, params,headers, null);
	}

	/**
	 * Opening an URL without any DRM handling. 
	 * The preferred way to start playing an URL is by openToken(), openStreamURL() and openDownload().
	 */
	public void open(String url) {
		// The plain-URL path checks neither opening, TV output nor the license, and leaves
		// openMode unchanged.
		token = null;
		download = null;
		externalObjectId = null;
		drmRequested = false;

		if (backend != null && playStartedAt > 0) {
			playEndPosition = backend.getPosition(); 
			sendPlayStats();
		}

		// A DRM backend is released so that a NativePlayerWrapper plays the URL.
		if (backend != null && !(backend instanceof NativePlayerWrapper)) {
			release();
		}

		bitrateStartTime = 0;
		cdnIp = null;
		playSessionId = System.currentTimeMillis();
		frameCount = 0;
		lastFrameCount = 0;
		seekStartPosition = 0;

		if (backend == null) {
			try {
				backend = new NativePlayerWrapper();
				if (surfaceHolder != null) {
					backend.setDisplay(surfaceHolder, surfaceWidth, surfaceHeight, backgroundColor);
				}
				backend.setDrmHandler(LgyDRMHandler.getInstance());
				// Unlike in setUpPlayer, the app's buffering listener goes straight to the
				// backend, and no info, adaptive or extra-info events are wired. No buffering,
				// bitrate or CDN stats are kept on this path.
				backend.setOnBufferingUpdateListener(bufferingListener);
				backend.setOnPreparedListener(this);
				backend.setOnCompletionListener(this);
				backend.setOnErrorListener(this);
				
				backend.setScreenOnWhilePlaying(screenOnWhilePlaying);
				backend.setOnSubtitleEventListener(subtitleListener);
				backend.setOnVideoSizeChangedListener(videoSizeListener);

				if (playerCreatedListener != null) {
					playerCreatedListener.OnPlayerCreated(backend.getPlayer(), HSSPlayerType.TYPE_NATIVEPLAYER);
				}
				
			} catch (Exception e) {
				opening = false;

				if (errorListener != null) {
					errorListener.onError(null, ERROR_DEVICE_ID_UNAVAILABLE, 0);
				}
				return;
			}
		} else {
			// An existing native backend is reset rather than recreated before the new URL opens.
			backend.reset();
		}

		backend.open(url);
	}

	/**
	 * Stored for backends created later and applied at once if one exists.
	 */
	public void setDisplay(SurfaceHolder holder, int width, int height, int backgroundColor) {
		surfaceHolder = holder;
		surfaceWidth = width;
		surfaceHeight = height;
		this.backgroundColor = backgroundColor;

		if (backend != null) {
			backend.setDisplay(surfaceHolder, surfaceWidth, surfaceHeight, backgroundColor);
		}
	}

	/**
	 * Kept so backends created later get the same setting.
	 */
	private boolean screenOnWhilePlaying;
	public void setScreenOnWhilePlaying(boolean screenOn) {
		screenOnWhilePlaying = screenOn;
		if (backend != null) {
			backend.setScreenOnWhilePlaying(screenOn);
		}
	}

	/**
	 * Limits the bandwidth of other requests and starts playback if the license is still valid.
	 * @return A return value of 0 means the player was started successfully. If an error occurred, the player can return -1.
	 */
	public int start() {
		if (backend == null) return -1;

		// Throttles other requests with a value of 300 while playing; pause, stop and release lift
		// it with 0.
		Request.limitBandwidth(300);
		bandwidthLimited = true;

		if (!checkLicenseExpiry()) return -1;

		int ret = backend.start();

		if (ret == -1) return ret;

		// Only a result of 0 starts a stats segment; other results are returned without one.
		if (ret == 0) {
			playStartedAt = System.currentTimeMillis();
		}

		return ret;
	}

	/**
	 * Returns if the player is playing.
	 */
	public boolean isPlaying() {
		if (backend == null) return false;
		return backend.isPlaying();
	}

	/**
	 * Returns true if a player is set.
	 */
	public boolean canSeek() {
		if(backend == null) {
			return false;
		}
		return true;
	}

	/**
	 * Stops playback, sends the play statistics and lifts the bandwidth limitation. The player is kept; call {@link #release()} or {@link #reset()} to free it.
	 */
	public int stop() {
		// Clears the flag so any thread waiting in canProceedWithModule wakes up.
		waitingForLibs = false;

		if(backend == null) {
			opening = false;
			return -1;
		}

		if (playStartedAt > 0) {
			playEndPosition = backend.getPosition(); 
			sendPlayStats();
		}

		if (bandwidthLimited) {
			Request.limitBandwidth(0);
			bandwidthLimited = false;
		}

		// set last buffering update
		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(null, 100);
		}

		opening = false;
		return backend.stop();
	}

	/**
	 * Checks the security state and the license end date, plus the grace period, against the server time.
	 * Reports {@link #ERROR_ROOTED} or {@link #ERROR_DRM_NO_RIGHTS} and resets the player when playback must stop;
	 * otherwise schedules the next check at the license end.
	 * @return true if playback may go on.
	 */
	private boolean checkLicenseExpiry() {
		long bonusTime = bonusDrmTime;
		if (backend != null) {
			if (download != null && backend.getDuration() > 0) {
				bonusTime = backend.getDuration(); // downloads use the content duration as grace period
			}

			// After a DRM module was chosen, an invalid library state ends playback with
			// ERROR_ROOTED. Exceptions from the listener are swallowed so the reset is still
			// posted.
			if (drmRequested && !HSSSecurityManager.getInstance().isLibraryValid()) {
				try {
					if (errorListener != null) {
						errorListener.onError(null, ERROR_ROOTED, 0);
					}
				} catch (Exception ex) {
				}
				// reset is posted rather than called, so it runs after the current call returns,
				// for instance when this check runs inside onInfo.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						reset();
					}
				});
				return false;
			}

			// An end date of 0 means no end date, so no check is scheduled.
			if (backend.getLicenseEndDate() > 0) {
				// Example: with end date T and a 24-hour grace, playback is allowed while
				// corrected server time is at most T + 86,400,000. The next check is posted after
				// that grace plus the time left until T according to HSSAgent.getTime.
				if (backend.getLicenseEndDate() + bonusTime >= ServerClock.getInstance().getCorrectedTimeMillis()) {
					handler.removeMessages(100);
					handler.sendEmptyMessageDelayed(100, bonusTime + (backend.getLicenseEndDate() - HSSAgent.getTime()));
					return true;
				}

				HSSLog.e("HSSPlayer", "rights expired on " + backend.getLicenseEndDate() + ", it is " + ServerClock.getInstance().getCorrectedTimeMillis() + " and we had a grace period of " + bonusTime + " error listener set ? " + (this.errorListener != null));

				try {
					if (errorListener != null) {
						errorListener.onError(null, ERROR_DRM_NO_RIGHTS, 0);
					}
				} catch (Exception ex) {
				}
				handler.post(new Runnable() {
					@Override
					public final void run() {
						reset();
					}
				});

				HSSLog.e("HSSPlayer", "still have error listener ? " + (this.errorListener != null));

				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the current license end date.
	 * @return Returns 0 if no player is set.
	 */
	public long getLicenseEndDate() {
		if (backend == null) {
			return 0;
		}
		return backend.getLicenseEndDate();
	}

	/**
	 * Returns the license message of the current player, or null if no player is set.
	 */
	public String getLicenseMessage() {
		if (backend == null) {
			return null;
		}
		return backend.getLicenseMessage();
	}

	/**
	 * While no presentation route and no mirrored display are seen, returns true and reschedules
	 * itself in 5 s. Otherwise it resets the player and reports ERROR_TV_OUTPUT_ON, with the
	 * presentation extra when a presentation route caused it.
	 */
	@SuppressLint("NewApi")
	private boolean checkTvOutput() {
		if (!tvOutputCheckEnabled) {
			return true;
		}

		boolean presentationConnected = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// check if we have a presentation
			MediaRouter.RouteInfo ri = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
			if (ri != null && ri.getPresentationDisplay() != null) {
				presentationConnected = true;
			}
		}

		if (!presentationConnected && !DisplayStateMonitor.getInstance().isDisplayMirrored()) {
			handler.removeMessages(101);
			handler.sendEmptyMessageDelayed(101, 5000);
			return true;
		}

		// The reset comes before the listener call, so the app is notified about an already
		// released player.
		reset();

		if (errorListener != null) {
			errorListener.onError(null, ERROR_TV_OUTPUT_ON, presentationConnected ? ERROR_TV_OUTPUT_ON_EXTRA_IS_CHROMECAST : 0);
		}

		return false;
	}

	@Override
	public void onDownloadStatusChanged(HSSDownload dl, HSSDownloadStatus status) {
	}

	@Override
	public void onDownloadStateChanged(HSSDownload dl, HSSDownloadState state) {
		// Only the download being played matters; its removal releases the player while its data
		// is being deleted.
		if (download != null && dl.getId() == download.getId()) {
			if (state == HSSDownloadState.REMOVING) {
				release();
			}
		}
	}

	@Override
	public void onDownloadErrorChanged(HSSDownload dl, HSSDownloadError err) {
	}

	@Override
	public void onDownloadProgressChanged(HSSDownload dl, long downloaded, long total, double percentage) {
	}

	@Override
	public void onHSSRequestComplete(int reqId, byte[] result, String path) {
		int errorCode = -1;
		int parsedCode = 0;

		if (reqId == pendingRequestId) {
			if (opening && openMode == 1) {
				pendingRequestId = -1;
				String streamUrl = null, licenseUrl = null, customLicenseDataString = null;
				try {
					String body = new String(result);
					String[] lines = body.split("\n");
					// Error-code examples: E403 gives 403; E0 leaves -1; Eabc fails to parse and
					// gives 0; any other first line, including an empty body, gives 0.
					if (lines.length <= 0 || !"ok".equalsIgnoreCase(lines[0])) {
						// the first line is "E<code>" on server errors
						if (lines.length > 0 && lines[0].startsWith("E")) {
							try {
								parsedCode = Integer.parseInt(lines[0].substring(1), 10);
								if (parsedCode != 0) {
									errorCode = parsedCode;
								}
							} catch (Exception ex) {
								errorCode = parsedCode;
							}
						} else {
							errorCode = parsedCode;
						}
						// Nothing was played, so the end position equals the start.
						playEndPosition = seekStartPosition;
						sendErrorStats(ERROR_RETRIEVING_URL, String.valueOf(errorCode), "playback error");
						// stop clears opening before the listener is told, so the app may open
						// again from inside onError.
						stop();
						if (errorListener != null) {
							errorListener.onError(null, ERROR_RETRIEVING_URL, errorCode);
						}
						return;
					}

					if (lines.length > 1) {
						streamUrl = lines[1];
					}
					
					if (lines.length > 4) {
						licenseUrl = lines[4];
					}

					if (lines.length > 5) {
						customLicenseDataString = lines[5];
					}

					if (lines.length > 6) {
						externalObjectId = lines[6];
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					playEndPosition = seekStartPosition;
					sendErrorStats(ERROR_RETRIEVING_URL, "-1", "playback error : " + ex.getMessage());
					stop();

					// Posted to the handler's thread. Extras tell the causes apart: 0 for a parse
					// failure, 1 for an empty URL, 3 for a request error, and the server code for
					// an E reply.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							if (errorListener != null) {
								errorListener.onError(null, ERROR_RETRIEVING_URL, 0);	    		
							}
						}
					});
					return;
				}

				if (TextUtils.isEmpty(streamUrl)) {
					HSSLog.e("HSSPlayer", "error getting streaming url");
					playEndPosition = seekStartPosition;
					stop();
					sendErrorStats(ERROR_RETRIEVING_URL, "-1", "playback error : stream url is empty");

					handler.post(new Runnable() {
						@Override
						public final void run() {
							if (errorListener != null) {
								errorListener.onError(null, ERROR_RETRIEVING_URL, 1);	    		
							}
						}
					});
				} else {
					HSSLog.i("HSSPlayer", "custom url for license: " + licenseUrl);
					HSSLog.i("HSSPlayer", "opening : " + streamUrl);

					this.streamUrl = streamUrl;
					this.licenseUrl = licenseUrl;
					// getBytes uses the platform default charset.
					this.customLicenseData = customLicenseDataString != null ? customLicenseDataString.getBytes() : null;

					if (bufferingListener != null) {
						bufferingListener.onBufferingUpdate(null, 100);
					}

					startStreamOpen();
				}
			} else {
				// A reply to the pending id that arrives when no token open is running is only
				// logged.
				HSSLog.e("HSSPlayer", "received url but not opening");
			}
		}
	}

	@Override
	public void onHSSRequestError(int reqId, HSSError error) {
		// Handled only for the pending request, and only acted on while a token open is running.
		if (reqId == pendingRequestId) {
			pendingRequestId = -1;
			if (openMode == 1 && opening) {
				playEndPosition = seekStartPosition;
				stop();
				HSSLog.e("HSSPlayer", "error when asking url for streaming");
				sendErrorStats(ERROR_RETRIEVING_URL, String.valueOf(error.what), "hss request error");
				handler.post(new Runnable() {
					@Override
					public final void run() {
						if (errorListener != null) {
							errorListener.onError(null, ERROR_RETRIEVING_URL, 3);	    		
						}
					}
				});
			}
		}
	}
	/**
	 * Polled every 500 ms by the wait threads in canProceedWithModule. onLibraryStatusChanged,
	 * onFingerprintCompleted, stop, reset and release clear it to wake the waiter. It starts true,
	 * so a fingerprint result that arrives before any wait just clears it. It is volatile because
	 * different threads write and read it.
	 */
	private volatile boolean waitingForLibs = true;
	/**
	 * Read by canProceedWithModule after its wait. It is true only when onLibraryStatusChanged saw
	 * success.
	 */
	private boolean libsReady = false;

	/**
	 * Monitor the caller waits on and the wait thread notifies. The caller holds it while starting
	 * the thread, so the notify cannot happen before wait has released the lock.
	 */
	private Object waitLock = new Object();
	@Override
	public void onLibraryStatusChanged(int status, Object objectWithProgress) {
		// Status 3 with a ready library manager is success. Status 4, or 3 without a ready
		// manager, is failure.
		if(status == 3 && HSSLibraryManager.getInstance().isReady()) {
			HSSLog.i("HSSPlayer", "fingerprint/libs complete");
			HSSLibraryManager.getInstance().removeListener(this);
			if (openMode == -1) {
				HSSLog.e("HSSPlayer", "fingerprint/libs complete but no longer opening");
			} else {
				// The waiter wakes and canProceedWithModule reads libsReady as true.
				libsReady = true;
				waitingForLibs = false;
			}
		} else if (status == 4
				|| status == 3) {

			HSSLog.e("HSSPlayer", "could not retrieve libs or do fingerprint");
			HSSLibraryManager.getInstance().removeListener(this);
			if (openMode != -1) {
				playEndPosition = seekStartPosition;
				// stop also clears waitingForLibs, which wakes the waiter with libsReady still
				// false.
				stop();
				sendErrorStats(ERROR_RETRIEVING_LIBRARIES, null, null);
				handler.post(new Runnable() {
					@Override
					public final void run() {
						if (errorListener != null) {
							errorListener.onError(null, ERROR_RETRIEVING_LIBRARIES, 0);	    		
						}
					}
				});
				release();
			}
		}
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		this.onInfoListener = listener;
		if (backend != null) {
			backend.setOnInfoListener(listener);
		}
	}

	public void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) {
		this.extraInfoListener = listener;
	}
	
	/**
	 * Read at each error, so it can be replaced at any time. Most failure paths report only when
	 * it is set.
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		this.errorListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		preparedListener = onPreparedListener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		bufferingListener = onBufferingUpdateListener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		completionListener = onCompletionListener;
	}

	public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		this.adaptiveListener = listener;
	}

	public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		this.subtitleListener = listener;
		if (backend != null) {
			backend.setOnSubtitleEventListener(listener);
		}
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		this.videoSizeListener = listener;
		if (backend != null) {
			backend.setOnVideoSizeChangedListener(listener);
		}
	}

	public void setOnPlayerCreatedListener(OnPlayerCreatedListener listener) {
		playerCreatedListener = listener;
	}

	public void setVMXAdressAndCompany(String adress, String company){
		vmxAddress = adress;
		vmxCompany = company;
	}

	public void setDRMPreferences(List<Integer> preferences) {
		drmModules = preferences;
	}

	public void enableVMXLogs(boolean enable) {
		vmxLogsEnabled = enable;
	}

	/**
	 * Copies files/vmx/vrweb_client.log to path in 64-byte chunks and deletes the source after the
	 * copy. Any exception returns false and keeps the source.
	 */
	public boolean copyVMXLogs(String path){
		File file = null;
		String fileName = null;
		FileOutputStream out = null;
		FileInputStream in = null;
		try {
			file = new File(context.getFilesDir().getAbsolutePath() + "/vmx");
			file.mkdirs();
			String vmxPath = file.getAbsolutePath();
			if(!vmxPath.endsWith("/")){
				vmxPath += "/";
			}
			fileName = vmxPath + "vrweb_client.log";
			in = new FileInputStream(fileName);
			out = new FileOutputStream(path);
			int data;
			byte[] buffer = new byte[64];
			// read returns -1 at end of file, which ends the loop.
			while((data = in.read(buffer)) > 0) {        	 
				out.write(buffer, 0, data);
			}
			file = new File(fileName);
			file.delete();
			return true;
		} catch (Exception e) {
			//do nothing
		} finally{
			if(in != null)
				try {
					in.close();
				} catch (IOException e) {
					//do nothing
				}
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {
					//do nothing
				}
		}
		return false;
	}

	/*****
	 * BACKEND LISTENERS
	 *****/
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Prepared means the open-time buffering period is over, so it is closed before the app is
		// told. The app's listener receives null instead of the MediaPlayer.
		HSSLog.d("HSSPlayer", "HSS player is prepared");

		// close the current buffering period
		flushBufferingStats();

		if (preparedListener != null) {
			preparedListener.onPrepared(null);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// only send play stats while playing
		if (playStartedAt > 0) {
			// Playback ran to the end, so the end position is the full duration.
			playEndPosition = backend.getDuration(); 
			sendPlayStats();
		}
		if (completionListener != null) {
			completionListener.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		HSSLog.e("HSSPlayer", "onError from player, what=" + what + " and extra=" + extra);

		// Error 8 on a download whose rights exist but are no longer valid is reported as
		// ERROR_DRM_NO_RIGHTS instead of the backend's code.
		if (what == 8 && download != null
				&& download.getRights() != null && !download.getRights().isValid()) {
			if (errorListener != null) {
				errorListener.onError(mp, ERROR_DRM_NO_RIGHTS, extra);
			}
			if (backend != null) {
				playEndPosition = backend.getPosition();
			}
			sendErrorStats(ERROR_DRM_NO_RIGHTS, String.valueOf(extra), "content expired");
		} else {
			// Each remapping below applies only while what is still ERROR_DRM, so the first matching
			// condition wins. The order is: insecure device state, root, missing agent, failed
			// personalization, missing libraries, no usable module. Reordering these checks
			// changes the code the listener receives.
			if (what == LgyPlayer.ERROR_DRM && !HSSSecurityManager.getInstance().isSecure()) {
				if (HSSSecurityManager.getInstance().isDeviceBlocked()) {
					what = ERROR_DEVICE_BLOCKED;
				} else {
					what = ERROR_DEVICE_MUST_CONNECT;
				}
			}

			if(what == LgyPlayer.ERROR_DRM && rootDetected) {
				what = ERROR_ROOTED;
			}

			if(what == LgyPlayer.ERROR_DRM && drmAgentMissing) {
				what = ERROR_COULD_NOT_INIT_DRM_AGENT;
			}

			if (what == LgyPlayer.ERROR_DRM && personalizationFailed) {
				what = ERROR_PERSONALIZATION_FAILED;
			}

			if (what == LgyPlayer.ERROR_DRM && !drmSupported) {
				what = ERROR_PLAYER_NOT_AUTHENTICATED;
			}

			if(what == LgyPlayer.ERROR_DRM && noDrmModuleAvailable) {
				what = ERROR_NO_DRM_AGENT_AVAILABLE;
			}

			if (errorListener != null) {
				errorListener.onError(mp, what, extra);
			}
			
			if (backend != null) {
				playEndPosition = backend.getPosition();
			}
			// Stats carry the remapped code, so they match what the app was told.
			sendErrorStats(what, String.valueOf(extra), null);
		}

		// Returning true marks the error as handled, so the MediaPlayer contract does not follow
		// it with a completion call.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case 513:
			sendLicenseStats(false, extra);
			break;
		case 514:
			if (download != null 
					&& download.isProtected()
					&& download.getRights() != null) {

				if (download.getRights().willChangeAfterFirstPlay()) {
					// check download rights again
					HSSDownloadManager.getInstance().forceCheckRights(download);
				}
			}
			if (backend.getLicenseEndDate() > 0) {
				checkLicenseExpiry();
			}
			break;
		case 515:
			sendLicenseStats(true, 0);
			break;
		default:
			break;
		}

		if (onInfoListener != null) {
			onInfoListener.onInfo(mp, what, extra);
		}
		return false;
	}

	/**
	 * Runs the fingerprint when connected, waits for the DRM libraries if needed and tells whether the given module may be used.
	 */
	@Override
	public boolean canProceedWithModule(int module) {
		// Blocks the calling thread while a fingerprint or a library download runs, so it must not
		// be called where blocking is not allowed.
		boolean canProceed = false;

		HSSLog.d("HSSPlayer", "can proceed with module " + module + "?");

		// Cleared at each attempt so onError remaps only with this attempt's results. rootDetected
		// and noDrmModuleAvailable are not cleared here.
		personalizationFailed = false;
		drmAgentMissing = false;
		
		// fingerprint if connected
		if ((!HSSSecurityManager.getInstance().isSecure() || HSSSecurityManager.getInstance().isFingerprintAllowed()) && HSSConnectionManager.getInstance().isConnected()) {

			waitingForLibs = true;

			// Polls the flag every 500 ms and notifies the caller once it is cleared. Until then
			// the caller stays in wait, so a fingerprint that never reports keeps this thread
			// blocked until stop, reset or release clears the flag.
			final Thread waitThread = new Thread() {
				@Override
				public final void run() {
					while (waitingForLibs) {
						try {
							HSSLog.d("HSSPlayer", "waiting for libs/fingerprint");
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					HSSLog.w("HSSPlayer", "will notify");
					synchronized(waitLock) {
						HSSLog.w("HSSPlayer", "will notify 2");
						waitLock.notify();
					}
				}
			};
			HSSLog.d("HSSPlayer", "will start waiting thread");
			synchronized(waitLock) {
				waitThread.start();
				HSSSecurityManager.getInstance().registerListener(this);
				HSSSecurityManager.getInstance().startFingerprint();
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// done fingerprint

		if (HSSSecurityManager.getInstance().isSecure()) {

			// Only the two module cases below can return true; any other module, or an insecure
			// state, returns false.
			switch (module) {
			case LgySDRMPlayer.MODULE_PLAYREADY:
				drmRequested = true;

				if (!HSSSecurityManager.getInstance().isLibraryValid()){
					// rootDetected stays set for this instance, so a later ERROR_DRM becomes
					// ERROR_ROOTED unless the device-state check in onError matched first.
					rootDetected = true;
					break;
				}

				// wait for libs
				if (!HSSLibraryManager.getInstance().isReady()) {
					if (onInfoListener != null) {
						onInfoListener.onInfo(null, INFO_RETRIEVING_LIBRARIES, 0);
					}
					waitingForLibs = true;
					libsReady = false;
					HSSLibraryManager.getInstance().addListener(this);
					HSSLibraryManager.getInstance().start();

					final Thread waitThread = new Thread() {
						@Override
						public final void run() {
							while (waitingForLibs) {
								try {
									HSSLog.d("HSSPlayer", "waiting for libs/fingerprint");
									sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							HSSLog.w("HSSPlayer", "will notify");
							synchronized(waitLock) {
								HSSLog.w("HSSPlayer", "will notify 2");
								waitLock.notify();
							}
						}
					};
					HSSLog.d("HSSPlayer", "will start waiting thread");
					synchronized(waitLock) {
						waitThread.start();
						try {
							waitLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					HSSLog.w("HSSPlayer", "will return " + libsReady);
					// The DRM folder is created and lgymsdrm loaded only after the libraries are
					// ready.
					if (libsReady) {
						File drmDir = new File("/data/data/" + context.getPackageName() + "/files/drm");
						drmDir.mkdirs();
						NativeLibraryLoader.loadVerifiedLibrary(context, "lgymsdrm");
					}

					if (libsReady && drmSupported) {
						canProceed = true;
					}
				} else {
					// Libraries already present: the result depends only on the optional native
					// libraries having loaded.
					canProceed = drmSupported;
				}
				break;
			case LgySDRMPlayer.MODULE_VERIMATRIX:
				drmRequested = true;

				// ViewRightWebClient is loaded before the library check, so it is loaded even when
				// the check then fails.
				NativeLibraryLoader.loadVerifiedLibrary(context, "ViewRightWebClient");

				if (!HSSSecurityManager.getInstance().isLibraryValid()){
					rootDetected = true;
					break;
				}
				HSSLog.d("HSSPlayer", "allows verimatrix module to be loaded");
				canProceed = drmSupported;
				break;
			}
		}

		return canProceed;
	}

	/*****
	 * VERIMATRIX
	 *****/
	@Override
	public long[] getDeviceIdentifier(long passwordOut) {
		// Returns native pointers to the device id, uppercased with colons removed, and to the
		// password from get_did_password. The size passed is the length plus one, so "aa:bb"
		// becomes "AABB" with size 5. Returns null when the device id is unavailable.
		try {
			String deviceId = HSSAuthentManager.getInstance().getDeviceId().toUpperCase().replace(":", "");
			long pwd = get_did_password(passwordOut);
			long id = allocate_array(deviceId.getBytes(), deviceId.length()+1);
			return new long[]{ id, pwd };
		} catch (DeviceIdUnavailableException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Ensures files/vmx exists and ends its path with a slash before the native call. The address
	 * and company stay null unless set.
	 */
	@Override
	public long[] getVCASSettings() {
		File file = new File(context.getFilesDir().getAbsolutePath() + "/vmx");
		file.mkdirs();
		String vmxPath = file.getAbsolutePath();
		if(!vmxPath.endsWith("/")){
			vmxPath += "/";
		}
		HSSLog.d("HSSPlayer", "using " + vmxAddress + " and " + vmxCompany + " for VMX");
		return get_vcas(vmxPath, vmxAddress, vmxCompany);
	}

	/**
	 * RSA-encrypts the native handshake string under the native public key and returns a native
	 * copy as {pointer, length}. Returns null when either string is missing or encryption fails.
	 */
	@Override
	public long[] getVMXHandshake() {
		String key = get_public_key();
		String handshake = get_handshake_string();
		if (key != null && handshake != null) {
			byte [] crypt = rsaEncrypt(handshake, key);
			if (crypt != null) {
				long cryptPointer = allocate_array(crypt, crypt.length), cryptLen = crypt.length;
				return new long[]{cryptPointer, cryptLen};
			}
		}
		return null;
	}

	/**
	 * The key is Base64 X.509 (SubjectPublicKeyInfo) data. Encryption uses OAEP with SHA-1 and
	 * MGF1 through the BC provider, and any failure returns null. The message bytes use the
	 * platform default charset.
	 */
	private static byte[] rsaEncrypt(String msg, String pubKey) {
		byte[] ret = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC");
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decode(pubKey));
			PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
			cipher.init(Cipher.ENCRYPT_MODE, publicKey, new SecureRandom());
			ret = cipher.doFinal(msg.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Native methods are bound through JNI; calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private native long allocate_array(byte[] data, int size);
	private native long get_did_password(long passwordOut);
	private native String get_public_key();
	private native String get_handshake_string();
	private native long[] get_vcas(String vmxPath, String adress, String company);

	/**
	 * Tells the VMX module whether to log, using the value set by enableVMXLogs(boolean).
	 */
	@Override
	public boolean enableVMXLogs() {
		return vmxLogsEnabled;
	}

	private native boolean marlin_allowed();
	private native boolean playready_allowed();
	private native int marlin_init_module(byte[] code, String license_url, int[] out);
	private native int marlin_close_module(int handle);

	/**
	 * Starts true and is cleared by setUpPlayer when an optional library fails to load; nothing
	 * here sets it back. While false, initModule returns -1 and canProceedWithModule returns
	 * false.
	 */
	private boolean drmSupported = true;

	private boolean rootDetected = false;
	
	/**
	 * A module counts as supported when the backend offers it, the native check allows it and its
	 * .so is in nativeLibraryDir; duplicates are dropped. With preferences set, the first
	 * supported preference wins, and if none matches the result is -1 without falling back to the
	 * offered order. Example: offered MODULE_MARLIN then MODULE_PLAYREADY, both supported,
	 * preferences [MODULE_PLAYREADY] gives MODULE_PLAYREADY.
	 */
	@Override
	public int getPreferedModule(int[] modules_array_or_null) {
		HSSLog.d("HSSPlayer", "get prefered module");

		boolean marlin = marlin_allowed() && new File(context.getApplicationInfo().nativeLibraryDir + "/libWasabiJni.so").exists();
		boolean playready = playready_allowed() && new File(context.getApplicationInfo().nativeLibraryDir + "/liblgymsdrm.so").exists();

		List<Integer> supported = new ArrayList<Integer>();

		if (modules_array_or_null != null) {
			for (int module : modules_array_or_null) {
				HSSLog.d("HSSPlayer", "one module is " + module);
				if (module == LgySDRMPlayer.MODULE_PLAYREADY && playready && !supported.contains(module)) {
					supported.add(module);
				} else if (module == LgySDRMPlayer.MODULE_MARLIN && marlin && !supported.contains(module)) {
					supported.add(module);
				}
			}
		}

		if (drmModules != null) {
			for (Integer drmModule : drmModules) {
				if (supported.contains(drmModule)) {
					return drmModule;
				}
			}
		}
		//No DRM preferences set, take first module from list
		else if (supported.size() > 0) {
			return supported.get(0);
		}

		// This flag stays set, so a later ERROR_DRM error becomes ERROR_NO_DRM_AGENT_AVAILABLE unless
		// an earlier check in onError matched.
		noDrmModuleAvailable = true;
		HSSLog.w("HSSPlayer", "no module selected");
		return -1;
	}

	/**
	 * Only MODULE_MARLIN handles are closed natively; any other module returns -1.
	 */
	@Override
	public int closeModule(int module, int id) {
		int ret = -1;
		switch (module) {
		case LgySDRMPlayer.MODULE_MARLIN:
			ret = marlin_close_module(id);
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}

	/**
	 * Set by initModule and getPreferedModule, and read by onError to choose a specific code for
	 * ERROR_DRM.
	 */
	private boolean personalizationFailed = false;
	private boolean drmAgentMissing = false;
	private boolean noDrmModuleAvailable = false;

	/**
	 * Downloads pass a null license URL; streams pass licenseUrl from the last open. Only
	 * MODULE_MARLIN is started here, and any other module returns -1.
	 */
	@Override
	public int initModule(int module, byte[] code, int[] out) {
		String url = licenseUrl;
		if (download != null) {
			url = null;
		}
		HSSLog.d("HSSPlayer", "initModule " + module);
		int ret = -1;

		if(!drmSupported) {
			return ret;
		}

		switch (module) {
		case LgySDRMPlayer.MODULE_MARLIN:

			HSSLog.d("HSSPlayer", "will init Marlin");
			try {
				// Reached through reflection, so a missing runtime class shows up as a caught
				// exception and is recorded as drmAgentMissing.
				Class<?> wrtClass = Class.forName("com.intertrust.wasabi.Runtime");
				if (!sMarlinInitialized) {
					wrtClass.getMethod("initialize", String.class).invoke(null, context.getFilesDir().getAbsolutePath());
					sMarlinInitialized = true;
				}

				// Check if the Wasabi Runtime is already personalized
				Method isPersonalizedMethod = wrtClass.getMethod("isPersonalized");
				Boolean isPersonalized = (Boolean) isPersonalizedMethod.invoke(null, (Object[]) null);
				
				if (!isPersonalized) {
					HSSLog.d("HSSPlayer", "will personalize Marlin");
					Method personalizeMethod = wrtClass.getMethod("personalize");
					personalizeMethod.invoke(null);		
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure after initialize succeeded, in this call or an earlier one, counts as
				// failed personalization; one before it counts as a missing agent. In both cases
				// -1 is returned.
				if (sMarlinInitialized) {
					personalizationFailed = true;
				} else {
					drmAgentMissing = true;
				}
				HSSLog.e("HSSPlayer", "could not initialize Marlin: " + e.getMessage());
				break;
			}

			ret = marlin_init_module(code, url, out);
			break;
		}

		return ret;
	}

	/**
	 * Gives openDownload the native IO callback value for downloads with property 2L.
	 */
	final native int jni_get_io_callback();

	@Override
	public void onFingerprintCompleted(boolean success) {
		// While canProceedWithModule is waiting, clearing the flag wakes it, and the security
		// state is checked there. Outside that wait, an insecure result goes through onError with
		// ERROR_DRM, which remaps it to ERROR_DEVICE_BLOCKED or ERROR_DEVICE_MUST_CONNECT.
		if (!HSSSecurityManager.getInstance().isSecure() && !waitingForLibs) {
			stop();
			onError(null, LgyPlayer.ERROR_DRM, 0);
			release();
		} else {
			waitingForLibs = false;
		}
	}

	@Override
	public void onServerPublicKeyCompleted(boolean success) {
	}

	/**
	 * Forwarded only; audio level changes are not counted in the bitrate stats.
	 */
	@Override
	public void onNewAudioLevelSelected(int id, int bitrate) {
		if (adaptiveListener != null) {
			adaptiveListener.onNewAudioLevelSelected(id, bitrate);
		}
	}

	private int currentBitrate = 0;

	/**
	 * Credits the time since bitrateStartTime to currentBitrate, then makes newBitrate current
	 * from now. Example: at 1500 since 10,000, a call at 40,000 with 800 adds 30,000 ms to 1500,
	 * and 800 becomes current. Nothing is credited while bitrateStartTime or currentBitrate is 0,
	 * as after an open.
	 */
	private void updateBitrateStats(int newBitrate) {
		Long bitDuration = 0L;
		if (bitrateStartTime > 0 && currentBitrate > 0) {
			bitDuration = bitrateDurations.containsKey((long) currentBitrate) ? bitrateDurations.get((long) currentBitrate) : 0;
			bitDuration += (System.currentTimeMillis() - bitrateStartTime);
			HSSLog.d("HSSPlayer", "we spent " + bitDuration + " seconds at bitrate " + currentBitrate);
			bitrateDurations.put((long) currentBitrate, bitDuration);
		} else {
			HSSLog.d("HSSPlayer", "setting current bitrate to " + newBitrate); 
		}
		bitrateStartTime = System.currentTimeMillis();
		currentBitrate = newBitrate;
	}

	/**
	 * The stats are updated before the app hears of the change, so the time at the old level ends
	 * at this call.
	 */
	@Override
	public void onNewVideoLevelSelected(int id, int bitrate) {
		updateBitrateStats(bitrate);
		if (adaptiveListener != null) {
			adaptiveListener.onNewVideoLevelSelected(id, bitrate);
		}
	}
	
	/**
	 * The bufferingDurations key for the open period: the backend position when it began, or -1
	 * during a stream open.
	 */
	private long bufferingStartPosition;
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Values below 100 open a period, and 100 closes it.
		if (percent < 100 && bufferingStartTime == 0) {
			bufferingStartTime = System.currentTimeMillis();
			bufferingStartPosition = backend != null ? backend.getPosition() : 0;
		} else if (percent >= 100 && bufferingStartTime > 0) {
			flushBufferingStats();
		}

		if (bufferingListener != null) {
			bufferingListener.onBufferingUpdate(mp, percent);	    		
		}
	}

	/**
	 * The CDN address and the cumulative dropped-frame count are kept for the next stats line.
	 * Every event, including ones not handled here, is forwarded.
	 */
	@Override
	public void onExtraInfo(int what, int param1, Object param2) {
		HSSLog.d("HSSPlayer", "got extra info of type: " + what);
		switch (what) {
		case EXTRA_INFO_IP_ADDRESS: // current CDN ip
			cdnIp  = (String) param2;
			break;
		case EXTRA_INFO_FRAME_DROPPED: // dropped frame count
			frameCount = param1;
			break;
		}
		
		if (extraInfoListener != null) {
			extraInfoListener.onExtraInfo(what, param1, param2);
		}
	}
}
