/*
 * Runs a persistent, process-wide queue of media downloads, each moving through the states
 * WAITING, RUNNING, PAUSED, DONE, REMOVING and REMOVED. launchDownloads fills the
 * simultaneous-download slots, and launchStep drives one download through its phases: service play
 * request, manifest or size discovery, segment, slice or whole-file transfer, and license
 * acquisition. Each phase issues a request, records it in downloadRequests or serviceRequests, and
 * the callback classes pass the result to handleRequestComplete or handleRequestError. Those
 * update the download's flag masks and call scheduleLaunch for the next step. A looper thread owns
 * loading, saving, deletion and throttled progress events; an executor runs launches and callback
 * work.
 */
package com.cytavex.hss;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.HSSDownloadRequest.RequestType;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.cytavex.hss.listeners.HSSExternalDownloadHandler;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.hss.receivers.SDCardReceiver;
import com.cytavex.hss.receivers.WifiStateReceiver;
import com.cytavex.hss.utils.ETATool;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Singleton created once by initialize. The constructor starts the worker looper and queues the
 * load of saved downloads, so most public methods block or return early until loaded is true.
 */
public class HSSDownloadManager {

    /**
     * Set only by initialize; getInstance returns null before that call.
     */
    private static HSSDownloadManager instance = null;

    /**
     * Static guards shared across the process: saving stops overlapping saveDownloads runs,
     * saveTime records when the last save started for scheduleSave's two-second window, and
     * launching stops overlapping launchDownloads passes.
     */
    static boolean saving = false;
    static long saveTime = 0;
    static boolean launching = false;

    /**
     * Every known download by id, including DONE and paused ones. It stays null until
     * loadDownloads runs on the worker thread, which is why callers go through waitUntilLoaded;
     * code that changes it locks on the map itself.
     */
    private HashMap<Long, HSSDownload> downloadsById = null;

    /**
     * Request id from RequestManager to the download and phase it belongs to. An entry is put
     * under this map's lock in the same block as the addRequest call, and removed when the request
     * completes, fails or is cancelled by interruptDownload, so a callback whose entry is gone is
     * ignored.
     */
    private HashMap<Integer, HSSDownloadRequest> downloadRequests = new HashMap<Integer, HSSDownloadRequest>();
    /**
     * Same bookkeeping for requests sent through HSSRequestManager, the play and replay calls.
     * interruptDownload drops entries here without cancelling them, so their late answers find no
     * entry and are discarded.
     */
    private HashMap<Integer, HSSDownloadRequest> serviceRequests = new HashMap<Integer, HSSDownloadRequest>();
    /**
     * Downloads currently RUNNING, in the order they became RUNNING. startDownload demotes index 0
     * as the oldest when the slot limit is reached, and launchStep refuses to work on any download
     * missing from this list.
     */
    private List<HSSDownload> activeDownloads = new ArrayList<HSSDownload>();

    /**
     * Listener maps used as sets, key and value being the same object, so registering a listener
     * twice keeps a single entry. Notifications iterate over a copy, so a listener can unregister
     * during its own callback.
     */
    private HashMap<HSSDownloadListener, HSSDownloadListener> downloadListeners = new HashMap<HSSDownloadListener, HSSDownloadListener>();
    private HashMap<HSSDownloadLicenseListener, HSSDownloadLicenseListener> licenseListeners = new HashMap<HSSDownloadLicenseListener, HSSDownloadLicenseListener>();

    /**
     * Looper thread created in the constructor; waitUntilLoaded lets this thread through because
     * it is the one performing the load.
     */
    private Thread workerThread = null;
    /**
     * Handler bound to the worker looper. It is assigned inside the worker thread, and the
     * constructor waits for that before sending any message.
     */
    private Handler eventHandler = null;
    /**
     * Records byte counts over time per download id, cast to int, to produce remaining-time
     * estimates for both whole-file and segmented transfers.
     */
    private ETATool etaTool = new ETATool();

    private HSSRequestManager hssRequestManager = null;
    private RequestManager requestManager = null;
    private HSSSecurityManager securityManager = null;
    private HSSLibraryManager libraryManager = null;
    private HSSAgent agent = null;
    private Context context = null;
    /**
     * Next id to hand out. It is saved and restored together with downloadsById, so ids keep
     * increasing across restarts and the id order of getAllDownloads matches creation order.
     */
    private long nextDownloadId = 0;
    private HSSStatsManager statsManager = null;

    /**
     * Cleared only for the duration of restartDownloads; while false, launchDownloads releases the
     * connection and returns without launching anything.
     */
    private boolean activated = true;
    /**
     * Set by the worker thread after the load attempt, even when it failed, so waitUntilLoaded
     * never spins forever.
     */
    private boolean loaded = false;

    private HSSExternalDownloadHandler externalHandler = null;

    /**
     * Pending segment queue per download id, built once by computeSegmentList and kept across
     * interruptions; interruptDownload only clears the inProgress marks, so the same queue is
     * resumed later.
     */
    private HashMap<Long, ArrayList<PendingSegment>> segmentQueues = new HashMap<Long, ArrayList<PendingSegment>>();

    /**
     * Request settings per download id, created on the first segment request of a download and
     * reused for all its later segments.
     */
    private HashMap<Long, HSSDownloadRequestSettings> requestSettings = new HashMap<Long, HSSDownloadRequestSettings>();

    // number of segments that can be downloaded in parallel for a given download
    private int maxPendingSegments = 6;
    // the default network constraints to apply to downloads that don't have specific ones
    private int defaultConstraints = 8;

    /**
     * Created in the constructor with one core thread and an unbounded queue. Under
     * ThreadPoolExecutor's rules extra threads are added only when the queue is full, so submitted
     * launches and callback handlers run one after another on a single thread.
     */
    private ThreadPoolExecutor executor = null;

    /**
     * Message codes handled by the worker handler; messages that concern one download carry it in
     * msg.obj, which the handler casts back.
     */
    private static final int MSG_DELETE_DOWNLOAD = 100;
    private static final int MSG_LAUNCH_DOWNLOADS = 101;
    private static final int MSG_LOAD_DOWNLOADS = 102;
    private static final int MSG_IS_PLAYING = 104;
    private static final int MSG_LAUNCH_STEP = 105;
    private static final int MSG_SAVE_DOWNLOADS = 106;
    private static final int MSG_NOTIFY_PROGRESS = 107;
    private static final int MSG_RESET_ERROR = 108;

    /**
     * Orders downloads by ascending id, which getAllDownloads uses so lists come out in creation
     * order.
     */
    private Comparator<HSSDownload> idComparator = new Comparator<HSSDownload>() {

        @Override
        public int compare(HSSDownload lhs, HSSDownload rhs) {
            return (int) (lhs.getId() - rhs.getId());
        }
    };

    /**
     * Callback objects registered with the security, library and request managers; each relaunches
     * or fails the affected active downloads when its event arrives.
     */
    private FingerprintHandler fingerprintHandler = new FingerprintHandler();
    private LibraryStatusHandler libraryStatusHandler = new LibraryStatusHandler();
    private ServiceRequestCallbacks serviceRequestCallbacks = new ServiceRequestCallbacks();
    private RequestCallbacks requestCallbacks = new RequestCallbacks();

    private HSSDownloadManager(Context context, HSSAgent agent) {
        this.context = context;
        this.agent = agent;
        // One RequestCallbacks instance receives progress, redirection and state callbacks for
        // every request issued by this class; ids not found in downloadRequests are ignored there.
        requestManager = RequestManager.getInstance();
        requestManager.registerProgressListener(requestCallbacks);
        requestManager.registerRedirectionListener(requestCallbacks);
        requestManager.registerStateChangeListener(requestCallbacks);

        hssRequestManager = HSSRequestManager.getInstance();
        hssRequestManager.registerListener(serviceRequestCallbacks);
        securityManager = HSSSecurityManager.getInstance();
        statsManager = HSSStatsManager.getInstance();
        libraryManager = HSSLibraryManager.getInstance();

        // The agent's configured default replaces the field's initial value before any download's
        // constraints are resolved.
        defaultConstraints = agent.getParams().defaultNetworkConstraints;
        executor = new ThreadPoolExecutor(1, 5, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Registered once here; launchStep may add the same handler again before starting a
        // fingerprint.
        securityManager.addListener(fingerprintHandler);

        // The worker thread prepares a looper and creates eventHandler on it, so all handled
        // messages run one at a time on this single thread.
        workerThread = new Thread("HSS Downloads Thread") {

            @Override
            public void run() {
                Looper.prepare();
                eventHandler = new Handler() {

                    @Override
                    public void handleMessage(android.os.Message msg) {
                        switch (msg.what) {
                            // Sent two seconds after a download leaves RUNNING; it tells the
                            // hosting application that no downloads are active, but only if the
                            // active list is still empty by then.
                            case MSG_IS_PLAYING:
                                if (context instanceof HSSApplication) {
                                    if (activeDownloads.size() == 0) {
                                        ((HSSApplication) context).hintOnListeningToDownloads(false);
                                    }
                                }
                                break;
                            case MSG_LAUNCH_DOWNLOADS:
                                launchDownloads();
                                break;
                            // Load runs on the worker thread: read the encrypted file, reset stale
                            // running state, then enable or disable receivers from the loaded
                            // counts. Any exception is logged and loaded is still set, so callers
                            // stop waiting.
                            case MSG_LOAD_DOWNLOADS:
                                try {
                                    HSSLog.d("HSSDownloadManager", "will load downloads");
                                    loadDownloads();
                                    restoreDownloads();
                                    updateReceiversState();
                                    HSSLog.d("HSSDownloadManager", "downloads loaded properly");
                                } catch (Exception e) {
                                    HSSLog.e("HSSDownloadManager", "exception when loading downloads");
                                    e.printStackTrace();
                                }
                                loaded = true;
                                break;
                            // Second half of a removal. setDownloadState(REMOVING) has already
                            // dropped the download from downloadsById and queued this message 300
                            // ms later; here the folder is deleted, then the stored license, and
                            // finally REMOVED is announced to listeners.
                            case MSG_DELETE_DOWNLOAD:
                                final HSSDownload download = (HSSDownload) msg.obj;
                                HSSLog.e("HSSDownloadManager", "actually deleting downloaded files for download " + download.getId());
                                FileUtils.deleteDir(getDownloadDirectory(download));
                                // then delete rights
                                try {
                                    // License removal is skipped when the library or DRM handler
                                    // is not ready or the download has no content id; failures are
                                    // only logged, so the REMOVED event is still sent.
                                    if (HSSLibraryManager.getInstance().isLoaded() && agent.getDrmHandler().isInitialized()) {
                                        if (download.getRights() != null && download.getRights().getContentId() != null) {
                                            agent.getDrmHandler().removeLicense(download.getRights().getContentId());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                HSSLog.e("HSSDownloadManager", "sending removed event for download " + download.getId());
                                setDownloadState(download, HSSDownloadState.REMOVED);
                                break;
                            case MSG_SAVE_DOWNLOADS:
                                saveDownloads();
                                break;
                            // Any exception from a step becomes error type 5 on the download
                            // instead of stopping the looper.
                            case MSG_LAUNCH_STEP:
                                try {
                                    launchStep((HSSDownload) msg.obj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    setDownloadError((HSSDownload) msg.obj, new HSSDownloadError(5, "Unhandled exception: " + e.getMessage()));
                                }
                                break;
                            // Deferred progress event posted by launchPendingSegments when the
                            // previous event was under 500 ms ago; it records the time and reports
                            // the totals current at delivery.
                            case MSG_NOTIFY_PROGRESS:
                                final HSSDownload progressed = (HSSDownload) msg.obj;
                                progressed.lastProgressUpdate = System.currentTimeMillis();
                                for (HSSDownloadListener l : getDownloadListeners()) {
                                    l.onDownloadProgressChanged(progressed, progressed.getBytesDownloaded(), progressed.getSize(), progressed.getPercentComplete());
                                }
                                break;
                            // Posted two seconds after a connection change. It clears only errors
                            // of type 1, the code handleRequestError gives generic network
                            // failures, and each setDownloadError(null) then submits a launch
                            // pass.
                            case MSG_RESET_ERROR:
                                for (HSSDownload dl : getUnfinishedDownloads()) {
                                    try {
                                        if (dl.getError() != null && dl.getError().type == 1) {
                                            setDownloadError(dl, null);
                                        }
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                // Wakes the constructor waiting on workerThread. The constructor holds this
                // monitor from start() until wait() releases it, so this block cannot run, and the
                // notify cannot be lost, before the wait begins.
                synchronized (workerThread) {
                    workerThread.notify();
                }
                Looper.loop();
            }
        };
        // Daemon, so the looper thread does not keep the process alive.
        workerThread.setDaemon(true);
        synchronized (workerThread) {
            try {
                workerThread.start();
                workerThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // WifiStateReceiver tells only of Wi-Fi; the receiver HSSAgent registers tells of every network
        ConnectionChangeReceiver.getInstance().registerListener(new ConnectionChangeReceiver.ConnectionChangeListener() {
            @Override
            public void onNewBearerCode(int bearerCode) {
                onConnectionChanged(bearerCode);
            }
        });

        // Queued as the first worker message, so the load runs before any save or delete message
        // sent afterwards.
        eventHandler.sendEmptyMessage(MSG_LOAD_DOWNLOADS);
    }

    /**
     * Returns null until initialize has been called.
     */
    static HSSDownloadManager getInstance() {
        return instance;
    }

    /**
     * Creates the singleton on the first call only; later calls with another context or agent are
     * ignored.
     */
    static void initialize(Context context, HSSAgent agent) {
        if (instance == null) {
            instance = new HSSDownloadManager(context, agent);
        }
    }

    /**
     * Add a download from url
     */
    public long addDownload(String url, String licenseUrl, String licenseCustomData, String sliceUrl, int networkConstraints, boolean paused) {

        // downloadsById and nextDownloadId come from the saved downloads
        waitUntilLoaded();
        // The URL form starts with property bit 1 already set, so launchStep skips the service
        // play request and goes straight to the transfer phases.
        HSSDownload download = new HSSDownload();
        download.setId(nextDownloadId++);
        download.setNetworkConstraints(networkConstraints);
        download.setMainUrl(url);
        download.setLicenseUrl(licenseUrl);
        download.setLicenseCustomData(licenseCustomData);
        download.setSliceUrl(sliceUrl);
        download.setNetworkConstraints(networkConstraints);

        // Must run after setMainUrl, because the fragmentation type is chosen from substrings of
        // that URL.
        detectFragmentationType(download);

        download.setProperty(1L);
        // A paused download is stored and reported but no launch is submitted; unpauseDownload
        // moves it to WAITING later.
        if (paused) {
            download.setState(HSSDownloadState.PAUSED);
        }

        synchronized (downloadsById) {
            downloadsById.put(download.getId(), download);
        }

        // Queued right away, or within a second, so the new id and download survive a restart.
        scheduleSave();

        // A count of 1 means this is the only unfinished download, so the receivers, off while
        // nothing was pending, are switched on.
        if (getUnfinishedDownloadsCount() == 1) {
            updateReceiversState();
        }
        setDownloadStatus(download, HSSDownloadStatus.STATUS_INIT);

        if (!paused) {
            submitLaunch();
        }

        return download.getId();
    }

    /**
     * Add download from token
     */
    public long addDownload(String token, String tokenMode, int networkConstraints, boolean paused) {

        // downloadsById and nextDownloadId come from the saved downloads
        waitUntilLoaded();
        // Token downloads start without property bit 1; their first launchStep sends a play
        // request whose answer supplies the URLs and then sets bit 1. No status event is sent
        // here, unlike the URL form.
        HSSDownload download = new HSSDownload();
        download.setId(nextDownloadId++);
        download.setNetworkConstraints(networkConstraints);
        download.setToken(token);
        download.setTokenMode(tokenMode);

        if (paused) {
            download.setState(HSSDownloadState.PAUSED);
        }

        synchronized (downloadsById) {
            downloadsById.put(download.getId(), download);
        }

        scheduleSave();

        if (getUnfinishedDownloadsCount() == 1) {
            updateReceiversState();
        }

        if (!paused) {
            submitLaunch();
        }

        return download.getId();
    }
    
    /**
     * Chooses the transfer kind from the main URL, first match wins: '.m3u8' gives 1, '.ism/'
     * gives 2, '.mpd' gives 4. Otherwise a download without bit 2 gets type 3, a plain file split
     * into byte ranges, and one with bit 2 gets bit 16 for a slice plus whole main file. A URL
     * holding both '.ism/' and '.mpd' becomes 2. A null URL changes nothing; handleRequestComplete
     * calls this again after a play answer sets the URL.
     */
    private static void detectFragmentationType(HSSDownload download) {
        String url = download.getMainUrl();
        if(url != null) {
            if(url.contains(".m3u8")) {
                download.setFragmentationType(1);
            } else if(url.contains(".ism/")) {
                download.setFragmentationType(2);
            } else if(url.contains(".mpd")) {
                download.setFragmentationType(4);
            } else if(!download.hasProperty(2L)) {
                download.setFragmentationType(3);
            } else {
                download.setProperty(16L);
            }
        }
    }

    /**
     * Set a handler to retrieve external download urls
     * 
     * @param handler
     */
    public void setExternalDownloadHandler(HSSExternalDownloadHandler handler) {
        externalHandler = handler;
    }

    /**
     * Queues a full launchDownloads pass on the executor; scheduleLaunch, by contrast, queues one
     * launchStep for a single download.
     */
    private void submitLaunch() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                launchDownloads();
            }
        });
    }

    /**
     * Get download by ID
     * 
     * @param id
     * @return
     */
    public HSSDownload getDownload(long id) {
        return downloadsById.get(id);
    }

    /**
     * Get slice file path for a given download
     * 
     * @param download
     * @return
     */
    private String getSlicePath(HSSDownload download) {
        // Slice and main file live as 's' and 'm' inside the download's own folder, so both paths
        // are derived on demand rather than stored.
        return joinPath(getDownloadDirectory(download), "s");
    }

    /**
     * Get full video enc path for a given download
     * 
     * @param download
     * @return
     */
    final String getMainFilePath(HSSDownload download) {
        return joinPath(getDownloadDirectory(download), "m");
    }

    /**
     * Get piece data for a download
     * 
     * @return
     */
    private byte[] getPieceDataForDownloadAtPath(String path) {
        // Finds the sliced download (bit 2) whose main file path matches, ignoring case, and
        // returns its decrypted slice; null when no download matches or the slice cannot be read.
        byte[] pieceData = null;
        ArrayList<HSSDownload> downloads = getAllDownloads();
        HSSLog.d("HSSDownloadManager", "in get piece data for download at path : " + (path == null ? "no path" : path));
        for (HSSDownload d : downloads) {
            if (d.hasProperty(2L) && path.equalsIgnoreCase(getMainFilePath(d))) {
                HSSLog.d("HSSDownloadManager", "found matching download");
                pieceData = readProtectedFile(getSlicePath(d));
                HSSLog.d("HSSDownloadManager", "download was sliced, do we have a piece ? " + (pieceData == null ? "no" : "yes"));
                return pieceData;
            }
        }
        return null;
    }

    /**
     * Decrypts a file with the two keys held by HSSSecurityManager; callers treat a null result as
     * missing or corrupt data.
     */
    private static byte[] readProtectedFile(String path) {
        return CUtils.decryptFile(HSSSecurityManager.getInstance().getKeyA(), HSSSecurityManager.getInstance().getKeyB(), path);
    }

    /**
     * Get file total size for a given file path
     * 
     * @param path
     * @return
     */
    private long getFileSizeForDownloadAtPath(String path) {
        // Copies the values under a lock and scans the copy, so getMainFilePath, which can create
        // folders, runs without holding the lock.
        ArrayList<HSSDownload> d = null;
        // we perform a copy to minimize lock ...
        synchronized (this) {
            d = new ArrayList<HSSDownload>(downloadsById.values());
        }
        for (HSSDownload download : d) {
            String filePath = getMainFilePath(download);
            if (filePath != null && filePath.equals(path)) {
                HSSLog.d("HSSDownloadManager", "getting size for download to play : " + download.getSize() + " and downloaded : " + download.getBytesDownloaded());
                // Size falls back in order: known total, then bytes downloaded so far, then the
                // file length on disk. For example size 0 with 30 MB downloaded returns 30 MB; a
                // path matching no download returns 0.
                long size = download.getSize() == 0 ? download.getBytesDownloaded() : download.getSize();
                if (size == 0) {
                    size = new File(filePath).length();
                }
                return size;
            }
        }
        return 0;
    }

    /**
     * Get all downloads
     * 
     * @return
     */
    public ArrayList<HSSDownload> getAllDownloads() {
        // Blocks until the saved downloads are loaded, then returns a sorted snapshot list;
        // changing the list does not affect the manager, though the download objects are shared.
        waitUntilLoaded();
        ArrayList<HSSDownload> list;
        synchronized (downloadsById) {
            list = new ArrayList<HSSDownload>(downloadsById.values());
        }

        Collections.sort(list, idComparator);

        return list;
    }

    /**
     * Waits until the saved downloads are loaded, except on the worker thread that loads them.
     */
    private void waitUntilLoaded() {
        // Polling once per second means a caller may wait up to a second past the load; the thread
        // check keeps the worker from blocking on work only it can finish.
        while (!loaded && Thread.currentThread() != workerThread) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get all currently downloading downloads
     * 
     * @return
     */
    public ArrayList<HSSDownload> getUnfinishedDownloads() {
        // Drops DONE, REMOVING and REMOVED, so PAUSED and WAITING downloads count as unfinished
        // for receiver, connection and launch decisions.
        ArrayList<HSSDownload> downloads = getAllDownloads();
        Iterator<HSSDownload> it = downloads.iterator();
        while (it.hasNext()) {
            HSSDownload d = it.next();
            HSSDownloadState ds = d.getState();
            if (ds == HSSDownloadState.DONE || ds == HSSDownloadState.REMOVED || ds == HSSDownloadState.REMOVING) {
                it.remove();
            }
        }

        return downloads;
    }

    /**
     * Get all download already downloaded
     * 
     * @return
     */
    public ArrayList<HSSDownload> getCompletedDownloads() {
        // Keeps only DONE downloads, in id order.
        ArrayList<HSSDownload> downloads = getAllDownloads();
        Iterator<HSSDownload> it = downloads.iterator();
        while (it.hasNext()) {
            HSSDownload d = it.next();
            HSSDownloadState ds = d.getState();
            if (ds != HSSDownloadState.DONE) {
                it.remove();
            }
        }

        return downloads;
    }

    /**
     * Get total number of downloads.
     * 
     * @return
     */
    public int getDownloadsCount() {
        // Counts downloads in every state, without waiting, filtering or sorting.
        synchronized (downloadsById) {
            return downloadsById.size();
        }
    }

    /**
     * Get number of downloads already downloaded.
     * 
     * @return
     */
    public int getCompletedDownloadsCount() {
        return getCompletedDownloads().size();
    }

    /**
     * Get number of currently downloading downloads
     * 
     * @return
     */
    public int getUnfinishedDownloadsCount() {
        return getUnfinishedDownloads().size();
    }

    /**
     * Register download listener
     * 
     * @param listener
     */
    public void registerDownloadListener(HSSDownloadListener listener) {
        // Registering the same listener again has no further effect because it is its own key.
        synchronized (downloadListeners) {
            downloadListeners.put(listener, listener);
        }
    }

    /**
     * Register download license listener
     * 
     * @param listener
     */
    public void registerDownloadLicenseListener(HSSDownloadLicenseListener listener) {
        synchronized (licenseListeners) {
            licenseListeners.put(listener, listener);
        }
    }

    /**
     * Unregister download listener
     * 
     * @param listener
     */
    public void unregisterDownloadListener(HSSDownloadListener listener) {
        synchronized (downloadListeners) {
            downloadListeners.remove(listener);
        }
    }

    /**
     * Unregister download license listener
     * 
     * @param listener
     */
    public void unregisterDownloadLicenseListener(HSSDownloadLicenseListener listener) {
        synchronized (licenseListeners) {
            licenseListeners.remove(listener);
        }
    }

    /**
     * Schedule a save of all downloads. The save is delayed by 1 second if the last one happened less than 2 seconds ago.
     */
    final void scheduleSave() {
        // Any pending save is removed first, so bursts of changes collapse into one queued save.
        // Example: three changes 100 ms apart shortly after a save give a single save one second
        // after the last change.
        if (saveTime + 2000 < System.currentTimeMillis()) {
            eventHandler.removeMessages(MSG_SAVE_DOWNLOADS);
            eventHandler.sendEmptyMessage(MSG_SAVE_DOWNLOADS);
        } else {
            eventHandler.removeMessages(MSG_SAVE_DOWNLOADS);
            eventHandler.sendEmptyMessageDelayed(MSG_SAVE_DOWNLOADS, 1000);
        }
    }

    /**
     * Save download. This function saves downloads immediately
     */
    final void saveDownloads() {
        // Skipped before loading, when the map is absent or incomplete and writing it would
        // replace the stored file. The map is written under its own lock, followed by
        // nextDownloadId; loadDownloads reads them back in the same order.
        if (!loaded) {
            return;
        }
        synchronized (this) {
            // skip
            if (saving) {
                return;
            }
            // The static flag lets one save run at a time; a save requested while another runs is
            // dropped, not queued.
            saving = true;
        }
        saveTime = System.currentTimeMillis();
        ObjectOutputStream os = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bos);

            synchronized (downloadsById) {
                os.writeObject(downloadsById);
            }
            os.writeLong(nextDownloadId);
            os.flush();
            byte[] buffer = bos.toByteArray();

            // Stored through CryptoManager under a fixed name, which loadDownloads checks for and
            // reads.
            CryptoManager.getInstance().saveFile(buffer, "hss_downloads_file");
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            saving = false;
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Load downloads
     */
    private synchronized void loadDownloads() {

        // Runs on the worker thread before loaded is set. Reads the map and then the id counter in
        // the order saveDownloads wrote them; if the first loadFile call returns nothing, it
        // retries with the flag set to true.
        CryptoManager cm = CryptoManager.getInstance();
        if (cm != null) {
            if (cm.hasEncryptedFile("hss_downloads_file")) {
                byte[] data = cm.loadFile("hss_downloads_file", false);
                if (data == null) {
                    data = cm.loadFile("hss_downloads_file", true);
                }
                if (data != null) {
                    ObjectInputStream ois = null;
                    try {
                        ois = new ObjectInputStream(new ByteArrayInputStream(data));
                        downloadsById = (HashMap<Long, HSSDownload>) ois.readObject();
                        nextDownloadId = ois.readLong();
                        ois.close();
                    } catch (Exception e) {
                        // A corrupt or incompatible file is reported to the security manager as
                        // error 3.
                        e.printStackTrace();
                        if (HSSSecurityManager.getInstance() != null) {
                            HSSSecurityManager.getInstance().reportError(3, "HSSDownloadManager could not load its downloads");
                        }
                    } finally {
                        if (ois != null) {
                            try {
                                ois.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // When no usable map was read, the manager starts empty with ids from 0.
            if (downloadsById == null) {
                downloadsById = new HashMap<Long, HSSDownload>();
                nextDownloadId = 0;
            }
        }
    }

    /**
     * Restore download. This makes sure that the data has no obsolete data (eg : running status, locked tasks, etc).
     */
    private synchronized void restoreDownloads() {
        // Nothing can be running right after a load, so in-progress bits and failure counts are
        // cleared and RUNNING downloads become WAITING, which lets a later launch pass pick them
        // up again.
        for (HSSDownload d : downloadsById.values()) {
            d.clearCurrents();
            d.clearFails();
            if (d.getState() == HSSDownloadState.RUNNING) {
                setDownloadState(d, HSSDownloadState.WAITING);
            }
        }
        // Expired protected downloads are removed only when the agent parameter asks for it.
        if (agent.getParams().autoDeleteExpired) {
            deleteExpiredDownloads();
        }
        resetAllDownloadErrors();
    }

    /**
     * Delete protected downloads whose rights have expired.
     */
    private synchronized void deleteExpiredDownloads() {
        // Ids are collected first and deleted in a second loop because deleteDownload can remove
        // entries from downloadsById, which must not happen while its values are being iterated.
        if (downloadsById != null) {
            ArrayList<Long> deleteList = new ArrayList<Long>();
            for (HSSDownload d : downloadsById.values()) {
                // Only protected downloads that have rights and whose rights are no longer valid;
                // downloads without rights are kept.
                if (d.isProtected() && d.getRights() != null && !d.getRights().isValid()) {
                    HSSLog.e("HSSDownloadManager", "deleting expired download : " + d.getId());
                    deleteList.add(d.getId());
                }
            }
            for (Long id : deleteList) {
                deleteDownload(id);
            }
        }
    }

    /**
     * Pause download.
     * 
     * @param id
     */
    public void pauseDownload(final long id) {
        // Ignored before loading. The change runs on the worker thread; DONE, REMOVING and already
        // paused downloads stay as they are, and a RUNNING one is interrupted by setDownloadState.
        if (!loaded) {
            return;
        }
        eventHandler.post(new Runnable() {

            @Override
            public void run() {
                HSSDownload download = getDownload(id);
                if (download == null) {
                    HSSLog.e("HSSDownloadManager", "trying to pause a download which does not exist");
                }
                if (download != null && download.getState() != HSSDownloadState.DONE && download.getState() != HSSDownloadState.REMOVING && download.getState() != HSSDownloadState.PAUSED) {
                    HSSLog.d("HSSDownloadManager", "will change download state to paused");
                    setDownloadState(download, HSSDownloadState.PAUSED);
                }
            }
        });
    }

    /**
     * Resume download
     * 
     * @param id
     */
    public void unpauseDownload(final long id) {
        // Ignored before loading; only a PAUSED download moves, to WAITING, and the launch pass
        // setDownloadState submits decides whether a slot is free.
        if (!loaded) {
            return;
        }
        eventHandler.post(new Runnable() {

            @Override
            public void run() {
                HSSDownload download = getDownload(id);
                if (download == null) {
                    HSSLog.e("HSSDownloadManager", "trying to unpause a download which does not exist");
                }
                if (download != null && download.getState() == HSSDownloadState.PAUSED) {
                    setDownloadState(download, HSSDownloadState.WAITING);
                }
            }
        });
    }

    /**
     * Toggle pause for a given download.
     * 
     * @param id
     */
    public void togglePauseForDownload(long id) {
        // Unknown ids fall through to pauseDownload, which logs and does nothing; a launch pass is
        // submitted in every case.
        HSSDownload download = getDownload(id);
        if (download == null) {
            HSSLog.e("HSSDownloadManager", "trying to toggle pause for download which does not exist");
        }
        if (download != null && download.getState() == HSSDownloadState.PAUSED) {
            unpauseDownload(download.getId());
        } else {
            pauseDownload(id);
        }
        submitLaunch();
    }

    /**
     * Delete download
     * 
     * @param id
     */
    public void deleteDownload(long id) {
        // Runs synchronously on the caller's thread; the files are removed later on the worker
        // thread through MSG_DELETE_DOWNLOAD.
        HSSDownload download = getDownload(id);
        if (download != null) {
            setDownloadState(download, HSSDownloadState.REMOVING);
        } else {
            HSSLog.w("HSSDownloadManager", "could not delete download " + id + ", download not found");
        }
    }

    /**
     * Delete all downloads
     */
    public void deleteAllDownloads() {
        // Posts one job that marks every download REMOVING, completed ones included; each goes
        // through the same delayed deletion.
        eventHandler.post(new Runnable() {

            @Override
            public void run() {

                ArrayList<HSSDownload> downloads = getAllDownloads();
                for (HSSDownload download : downloads) {
                    setDownloadState(download, HSSDownloadState.REMOVING);
                }
            }
        });
    }

    /**
     * A download's own constraints win when non-zero; 0 means use the manager default. For example
     * a download holding 0 with a default of 8 is checked against 8.
     */
    private int resolveConstraints(HSSDownload download) {
        if (download.getNetworkConstraints() != 0) {
            HSSLog.d("HSSDownloadManager", "download " + download.getId() + " specifies constraint " + download.getNetworkConstraints());
            return download.getNetworkConstraints();
        } else {
            HSSLog.d("HSSDownloadManager", "download " + download.getId() + " will use " + defaultConstraints + " as default constraints");
            return defaultConstraints;
        }
    }

    /**
     * Start download. Moves the oldest active download to waiting if the maximum of simultaneous downloads is reached.
     * 
     * @param id
     */
    public void startDownload(long id) {
        // Delegates with slot enforcement on, so the oldest active download may be demoted.
        startDownload(id, true);
    }

    /**
     * Start download immediatly
     * 
     * @param id
     * @param stopIfMaxReached
     */
    public void startDownload(long id, boolean stopIfMaxReached) {
        // Ignored before loading and for unknown ids; failing network constraints only log a
        // warning. A download already RUNNING is left alone, otherwise its failure counts and most
        // errors are cleared first so old retries do not block it.
        if (!loaded) {
            return;
        }
        final HSSDownload download = getDownload(id);
        HSSDownload wake;
        if (download != null) {
            if (HSSConstraintsChecker.checkConstraints(resolveConstraints(download))) {
                if (download.getState() != HSSDownloadState.RUNNING) {
                    clearDownloadFailure(download);
                    HSSLog.w("HSSDownloadManager", "starting download " + id + " now");
                    if (stopIfMaxReached) {
                        wake = null;
                        synchronized (activeDownloads) {
                            // With a positive limit already reached, the oldest active download
                            // gives up its slot. Example: limit 2, active [A, B], start C: C
                            // becomes RUNNING and A returns to WAITING, leaving [B, C]. A limit of
                            // 0 or less means no limit.
                            if (agent.getParams().maxSimultaneousDownloads > 0 && activeDownloads.size() >= agent.getParams().maxSimultaneousDownloads) {
                                if (activeDownloads.size() > 0) {
                                    try {
                                        wake = activeDownloads.get(0);
                                    } catch (Exception e) {
                                        wake = null;
                                    }
                                }
                            }
                        }
                    } else {
                        wake = null;
                    }
                    // The new download starts before the old one is demoted, so the active list
                    // briefly holds one more than the limit.
                    setDownloadState(download, HSSDownloadState.RUNNING);
                    if (wake != null) {
                        setDownloadState(wake, HSSDownloadState.WAITING);
                    }
                }
            } else {
                HSSLog.w("HSSDownloadManager", "cannot start download " + id + " now, wrong network");
            }
        }
    }

    /**
     * Snapshot of listeners taken under the lock; callers notify outside it.
     */
    private List<HSSDownloadListener> getDownloadListeners() {
        List<HSSDownloadListener> copy;
        synchronized (downloadListeners) {
            copy = new ArrayList<HSSDownloadListener>(downloadListeners.values());
        }
        return copy;
    }

    /**
     * Queues one launchStep for this download on the executor; used after each finished phase so
     * the next phase is chosen afresh.
     */
    private void scheduleLaunch(final HSSDownload download) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                launchStep(download);
            }
        });
    }

    /**
     * Central state transition: sets the state under the download's lock, applies side effects,
     * notifies listeners, saves and submits a launch pass. Repeating the current state is a no-op
     * except for REMOVING and REMOVED, which always pass so the delete path and its events can run
     * again.
     */
    private void setDownloadState(HSSDownload download, HSSDownloadState state) {
        if (download != null) {

            long time = System.currentTimeMillis();
            final HSSDownloadState previousState;
            synchronized (download) {
                if (state == download.getState() && state != HSSDownloadState.REMOVING && state != HSSDownloadState.REMOVED) {
                    return;
                }
                previousState = download.getState();
                download.setState(state);
            }
            HSSLog.d("HSSDownloadManager", "changing state of download " + download.getId() + " to " + state);
            switch (state) {
                // Becoming RUNNING adds the download to activeDownloads once, resets its ETA
                // history and remaining time, and queues its first launchStep.
                case RUNNING:
                    synchronized (activeDownloads) {
                        if (!activeDownloads.contains(download)) {
                            activeDownloads.add(download);
                        }
                    }
                    etaTool.initializeForId((int) download.getId());
                    download.setRemainingTime(-1);
                    HSSLog.d("HSSDownloadManager", "time to add to active : " + (System.currentTimeMillis() - time));
                    scheduleLaunch(download);
                    break;
                // PAUSED clears failures and then falls through into the cases below, so pausing
                // also stops a running transfer.
                case PAUSED:
                    clearDownloadFailure(download);
                case REMOVING:
                case REMOVED:
                case WAITING:
                    // Every non-running state schedules the two-second idle check; only a download
                    // that was RUNNING has requests and segment marks to release.
                    eventHandler.sendEmptyMessageDelayed(MSG_IS_PLAYING, 2000);
                    if (previousState == HSSDownloadState.RUNNING) {
                        interruptDownload(download);
                    }
                    break;
                // DONE reports the finished status and frees the slot without interrupting
                // anything.
                case DONE:
                    setDownloadStatus(download, HSSDownloadStatus.STATUS_FINISHED);
                    synchronized (activeDownloads) {
                        activeDownloads.remove(download);
                    }
                    break;
                default:
                    break;
            }

            // Removal updates receivers when nothing unfinished remains; once loaded it drops the
            // entry from the map at once and defers file and license cleanup by 300 ms to the
            // worker thread.
            if (state == HSSDownloadState.REMOVING) {
                if (getUnfinishedDownloadsCount() == 0) {
                    updateReceiversState();
                }
                if (loaded) {
                    HSSLog.d("HSSDownloadManager", "do delete download");
                    if (download != null) {
                        synchronized (downloadsById) {
                            // this will prevent any other resend
                            downloadsById.remove(download.getId());
                        }
                        Message msg = eventHandler.obtainMessage(MSG_DELETE_DOWNLOAD, 0, 0, download);
                        eventHandler.sendMessageDelayed(msg, 300l);
                    }
                }
            } else if (state == HSSDownloadState.DONE && getUnfinishedDownloadsCount() == 0) {
                updateReceiversState();
            }

            // Listeners are told after the side effects, then a save and a launch pass follow, the
            // latter filling any slot this change freed.
            for (HSSDownloadListener l : getDownloadListeners()) {
                l.onDownloadStateChanged(download, state);
            }
            HSSLog.d("HSSDownloadManager", "time to notify listeners : " + (System.currentTimeMillis() - time));
            scheduleSave();
            submitLaunch();
        }
    }

    /**
     * Status is a finer progress label than state; every change is pushed to listeners and saved.
     */
    private void setDownloadStatus(HSSDownload download, HSSDownloadStatus status) {
        download.setStatus(status);
        for (HSSDownloadListener l : getDownloadListeners()) {
            l.onDownloadStatusChanged(download, download.getStatus());
        }
        scheduleSave();
    }

    /**
     * Records a failed attempt of one phase. The type selects the in-progress bit to clear so
     * launchStep may retry: 0 slice (bit 2), 4 main file (4), 8 license (64), 12 play request (1),
     * 16 manifest or size (16), 20 segments (32). Below three failures of that type the step is
     * rescheduled; the third sets an error built from errorType and ext.
     */
    private void addFailure(HSSDownload download, long type, int errorType, Object ext) {
        HSSLog.e("HSSDownloadManager", "add fail for download " + download.getId() + " of type " + type + " error " + errorType + " detail: " + ext);

        synchronized (download) {
            switch ((int) type) {
                case 0:
                    download.clearCurrent(2L);
                    break;
                case 4:
                    download.clearCurrent(4L);
                    break;
                case 8:
                    download.clearCurrent(64L);
                    break;
                case 12:
                    download.clearCurrent(1L);
                    break;
                case 16:
                    download.clearCurrent(16L);
                    break;
                case 20:
                    download.clearCurrent(32L);
                    break;
                default:
                    break;
            }
        }

        download.addFail(type);

        // Example: a slice fails twice and is relaunched each time; on the third failure
        // failedCount(0) reaches 3, the error is set and setDownloadError moves the download to
        // WAITING.
        if (download.failedCount(type) >= 3) {
            setDownloadError(download, new HSSDownloadError(errorType, ext));
        } else {
            scheduleLaunch(download);
        }
    }

    /**
     * A non-null error on a running or active download demotes it to WAITING, cancelling its
     * requests. launchDownloads skips downloads with an error, so clearing one (null) submits a
     * launch pass. Listeners are told in both cases.
     */
    private void setDownloadError(HSSDownload download, HSSDownloadError error) {
        download.setError(error);
        if (error != null && (download.getState() == HSSDownloadState.RUNNING || activeDownloads.contains(download))) {
            setDownloadState(download, HSSDownloadState.WAITING);
        } else if (error == null) {
            submitLaunch();
        }
        for (HSSDownloadListener l : getDownloadListeners()) {
            l.onDownloadErrorChanged(download, error);
        }
    }

    /**
     * Stops all work of one download. It leaves the active list first, so callbacks arriving
     * meanwhile reach launchStep and are refused, and its in-progress bits are cleared so the next
     * run restarts each phase.
     */
    private void interruptDownload(HSSDownload download) {
        long time = System.currentTimeMillis();
        synchronized (activeDownloads) {
            activeDownloads.remove(download);
        }
        download.clearCurrents();

        HSSLog.d("HSSDownloadManager", "interrupt 1: " + (System.currentTimeMillis() - time));

        // Maps are cloned under their locks and iterated without them, so cancelRequest runs while
        // no map lock of this class is held.
        HashMap<Integer, HSSDownloadRequest> clone;
        synchronized (downloadRequests) {
            clone = (HashMap<Integer, HSSDownloadRequest>) downloadRequests.clone();
        }

        for (Integer requestId : clone.keySet()) {
            HSSDownloadRequest r = clone.get(requestId);

            if (r != null) {

                if (r.download.equals(download)) {
                    synchronized (downloadRequests) {
                        downloadRequests.remove(requestId);
                    }
                    requestManager.cancelRequest(requestId, false, true);
                }
            }
        }

        HSSLog.d("HSSDownloadManager", "interrupt 2: " + (System.currentTimeMillis() - time));

        // Service requests are only forgotten, not cancelled, so a later answer finds no entry and
        // is dropped.
        synchronized (serviceRequests) {
            clone = (HashMap<Integer, HSSDownloadRequest>) serviceRequests.clone();
        }

        for (Integer requestId : clone.keySet()) {
            HSSDownloadRequest r = clone.get(requestId);

            if (r.download.equals(download)) {
                synchronized (serviceRequests) {
                    serviceRequests.remove(requestId);
                }
            }
        }

        HSSLog.d("HSSDownloadManager", "interrupt 3: " + (System.currentTimeMillis() - time));

        // Segments marked in progress are released so the kept queue requests them again when the
        // download runs next.
        synchronized (segmentQueues) {
            ArrayList<PendingSegment> queue = segmentQueues.get(download.getId());
            if (queue != null) {
                for (PendingSegment segment : queue) {
                    segment.inProgress = false;
                }
            }
        }

        HSSLog.d("HSSDownloadManager", "interrupt 4: " + (System.currentTimeMillis() - time));

        HSSLog.d("HSSDownloadManager", "interrupt 5: " + (System.currentTimeMillis() - time));
    }

    /**
     * Clears failure counts and every error except type 13 on each unfinished download; ignored
     * before loading, and exceptions are swallowed.
     */
    public void resetAllDownloadErrors() {
        if (!loaded) {
            return;
        }
        try {
            for (HSSDownload d : getUnfinishedDownloads()) {
                clearDownloadFailure(d);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sets error 3 on downloads whose folder is missing or unreadable, unless they are being
     * removed, and clears that error once the folder is readable again. Downloads with no folder
     * assigned yet are skipped.
     */
    public void recheckFileErrors() {
        if (!loaded) {
            return;
        }
        HSSLog.d("HSSDownloadManager", "recheck file errors");
        try {
            for (HSSDownload d : getAllDownloads()) {
                if (d.getDownloadFolder() != null) {
                    File folder = new File(d.getDownloadFolder());
                    if (!folder.exists() || !folder.canRead()) {
                        if (d.getState() != HSSDownloadState.REMOVING && d.getState() != HSSDownloadState.REMOVED) {
                            setDownloadError(d, new HSSDownloadError(3, d.getDownloadFolder()));
                        }
                    } else {
                        if (d.getError() != null && d.getError().type == 3) {
                            setDownloadError(d, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Failure counts are always reset; an existing error is cleared unless it is type 13, the code
     * used when a license was invalid right after installation.
     */
    private void clearDownloadFailure(HSSDownload download) {
        download.clearFails();
        if (download.getError() != null) {
            switch (download.getError().type) {
                case 13:
                    // keep error
                    break;
                default:
                    setDownloadError(download, null);
                    break;
            }
        }
    }

    /**
     * Snapshot of the active list, taken under its lock.
     */
    private List<HSSDownload> getActiveDownloads() {
        List<HSSDownload> copy;
        synchronized (activeDownloads) {
            copy = new ArrayList<HSSDownload>(activeDownloads);
        }

        return copy;
    }

    /**
     * Demotes every active download to WAITING and then submits one launch pass that can start
     * them again. While activated is false, any launchDownloads that runs returns early, so the
     * demotions do not relaunch one another.
     */
    public void restartDownloads() {
        HSSLog.d("HSSDownloadManager", "restart downloads");
        activated = false;
        List<HSSDownload> active = getActiveDownloads();
        for (HSSDownload d : active) {
            setDownloadState(d, HSSDownloadState.WAITING);
        }
        activated = true;
        submitLaunch();
    }

    /**
     * Fills free download slots. It exits early when deactivated or when nothing is unfinished
     * (both release the connection), when not loaded, or when offline; the static launching flag
     * then keeps a second pass from running at the same time.
     */
    private void launchDownloads() {
        if (!activated) {
            HSSLog.e("HSSDownloadManager", "launch : download manager not activated");
            HSSConnectionManager.getInstance().release();
            return;
        }
        if (!loaded) {
            HSSLog.e("HSSDownloadManager", "launch : downloads not loaded");
            return;
        }
        if (getUnfinishedDownloadsCount() == 0) {
            HSSConnectionManager.getInstance().release();
            return;
        }

        if (!HSSConnectionManager.getInstance().isConnected()) {
            HSSLog.d("HSSDownloadManager", "launchdownloads: offline");
            return;
        }

        synchronized (this) {
            if (launching) {
                return;
            }
            launching = true;
        }

        // A limit of 0 or less means no limit.
        int maxSim = agent.getParams().maxSimultaneousDownloads;

        List<HSSDownload> active;
        synchronized (activeDownloads) {
            active = new ArrayList<HSSDownload>(activeDownloads);
        }
        int count = active.size();

        HSSLog.d("HSSDownloadManager", "launchDownloads: " + count + " active downloads and max is " + maxSim);

        // Candidates come in id order, so older downloads start first; each must not be active,
        // must meet its constraints, be WAITING and carry no error. Example: limit 3, one active,
        // ids 4 and 7 waiting and 5 paused: 4 and 7 start and count reaches 3.
        for (HSSDownload download : getUnfinishedDownloads()) {
            if (maxSim <= 0 || count < maxSim) {
                if (!active.contains(download)) {
                    if (HSSConstraintsChecker.checkConstraints(resolveConstraints(download))) {
                        if (download.getState() == HSSDownloadState.WAITING) {
                            if (download.getError() == null) {
                                active.add(download);
                                HSSLog.d("HSSDownloadManager", "launching download " + download.getId());
                                setDownloadState(download, HSSDownloadState.RUNNING);
                                count++;
                            }
                        }
                    }
                }
            } else {
                break;
            }
        }

        // The application is told downloads are active whenever the live list is non-empty after
        // the pass.
        if (context instanceof HSSApplication) {
            if (activeDownloads.size() > 0) {
                ((HSSApplication) context).hintOnListeningToDownloads(true);
            }
        }
        // count includes downloads that were already active, so the connection is acquired
        // whenever anything runs.
        if (count > 0) {
            HSSConnectionManager.getInstance().acquire();
        }
        launching = false;
    }

    /**
     * Toggles the manifest-declared receivers: WifiStateReceiver only while unfinished downloads
     * exist, SDCardReceiver while any unfinished or completed download exists. DONT_KILL_APP keeps
     * the change from killing the app.
     */
    private void updateReceiversState() {
        PackageManager pm = context.getPackageManager();
        if (getUnfinishedDownloadsCount() == 0) {
            // disable receivers
            pm.setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            if (getCompletedDownloadsCount() == 0) {
                pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } else {
                pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            }
        } else {
            // enable receiver
            pm.setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Installs a license through a runtime found by reflection. It needs exactly one DRM header,
     * used as the content id, and a license URL; each missing piece is a license failure with its
     * own code.
     */
    private void installMarlinLicense(HSSDownload download) {
        if (download.getDRMHeaders() == null) {
            addFailure(download, 8L, 18, "Missing KID for download");
            return;
        }
        if (download.getDRMHeaders().size() > 1) {
            addFailure(download, 8L, 18, "HSS does not support contents with multiple KID");
            return;
        }
        if (download.getLicenseUrl() == null || download.getLicenseUrl().length() == 0) {
            addFailure(download, 8L, 8, "Missing Marlin license for download");
            return;
        }
        byte[] kid = (byte[]) download.getDRMHeaders().get(0);
        // The header bytes become the content id string used for the license store lookup and kept
        // in the rights.
        String sKid = new String(kid);

        try {
            Class<?> runtimec = Class.forName("com.intertrust.wasabi.Runtime");
            runtimec.getMethod("initialize", String.class).invoke(null, context.getFilesDir().getAbsolutePath());
            boolean personalized = (Boolean) runtimec.getMethod("isPersonalized").invoke(null, null);
            if (!personalized) {
                HSSLog.d("HSSDownloadManager", "will personalize Marlin");
                runtimec.getMethod("personalize").invoke(null);
            }
            // The license URL field is handed to the runtime as the service token to process.
            runtimec.getMethod("processServiceToken", String.class).invoke(null, download.getLicenseUrl());

            Class<?> licenseStorec = Class.forName("com.intertrust.wasabi.licensestore.LicenseStore");
            Class<?> licensec = Class.forName("com.intertrust.wasabi.licensestore.License");

            Object[] objects = (Object[]) licenseStorec.getMethod("findLicensesByContentIds", String[].class).invoke(licenseStorec.newInstance(), new String[][] { {
                sKid
            } });
            if (objects == null || objects.length == 0) {
                addFailure(download, 8L, 12, "Installed license is not valid for content");
                return;
            }
            // Keeps the largest expiry among matching licenses, and a -1 ends the scan at once.
            // Example: values 3600 and 7200 give 7200, stored scaled by 1000 as 7,200,000.
            int duration = 0;
            Method m = licensec.getMethod("getExpirationData");
            for (Object o : objects) {
                // -1 means no expiration
                Integer vald = (Integer) m.invoke(o);
                if (vald == -1) {
                    duration = -1;
                    break;
                } else {
                    if (vald > duration) {
                        duration = vald;
                    }
                }
            }

            download.setRights(new HSSDownloadRights(-1, -1, duration == -1 ? duration : duration * 1000l, sKid, false));
            // Bit 8192 marks the license installed, ending the license phase; clearing bit 64 and
            // relaunching lets launchStep continue.
            download.setProperty(8192L);
            download.clearCurrent(64L);
            scheduleLaunch(download);

        } catch (Exception e) {
            e.printStackTrace();
            addFailure(download, 8L, 12, "Could not install Marlin license: " + e.getMessage());
        }
    }

    /**
     * Builds a license challenge and posts it. Without DRM certificates, the status handler is
     * registered and certificates requested instead; LibraryStatusHandler later relaunches or
     * fails the waiting downloads.
     */
    private void requestLicenseChallenge(HSSDownload download) {
        if (!libraryManager.isLoaded()) {
            HSSLog.d("HSSDownloadManager", "must get certificates");
            // schedule launch on cert install/fail
            libraryManager.addStatusListener(libraryStatusHandler);
            libraryManager.requestCertificates();
            return;
        }

        // Bit 4096 asks for a fresh license URL: token downloads send one replay request at a
        // time, others take the URL from the external handler. For token downloads the challenge
        // is still built with the current URL in this same call.
        if (download.hasProperty(4096L) && download.getLicenseUrl() != null) {
            if (download.getToken() != null) {
                if (download.hasCurrent(1L)) {
                    HSSLog.d("HSSDownloadManager", "replay request already in progress");
                    return;
                }
                sendReplayRequest(download);
            } else if (externalHandler != null) {
                download.setLicenseUrl(externalHandler.getLicenseUrl(download.getId()));
                download.clearProperty(4096L);
            }
        }

        // Bit 64 marks a license request in progress; processLicenseResponse or a type-8 failure
        // clears it.
        download.setCurrent(64L);

        // Picks the data holding the DRM header: the decrypted slice for sliced downloads; else,
        // for whole-file downloads, the first min(512,000, bytes downloaded) bytes of the main
        // file, e.g. 100,000 bytes when only that much exists; fragmented downloads use their
        // first stored header, overriding both.
        byte[] sliceData = null;
        if (download.hasProperty(2L)) {
            sliceData = readProtectedFile(getSlicePath(download));
        }
        if (sliceData == null && download.hasProperty(16L)) {
            FileInputStream fos = null;
            // look for KID at the beginning of main file
            try {
                fos = new FileInputStream(getMainFilePath(download));
                sliceData = new byte[Math.min(512 * 1000, (int) download.getBytesDownloaded())];
                fos.read(sliceData);
                fos.close();
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (download.hasProperty(128L)) {
            // just take the first one
            sliceData = (byte[]) download.getDRMHeaders().get(0);
        }

        HSSLog.d("HSSDownloadManager", "got data ? " + (sliceData == null ? "no" : ("yes, of length " + sliceData.length)));

        // Without an initialized DRM handler no challenge can be made; this counts as a license
        // failure with code 14.
        if (!LgyDRMHandler.getInstance().isInitialized()) {
            addFailure(download, 8L, 14, "could not init DRM agent");
            return;
        }

        try {
            StringBuffer sTryAgain = new StringBuffer();
            String challenge = agent.getDrmHandler().getChallenge(sliceData, download.getLicenseCustomData() != null ? download.getLicenseCustomData().getBytes() : null, sTryAgain);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "text/xml; charset=utf-8");
            headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");

            String licenseUrl = download.getLicenseUrl();
            // When the download has no license URL, the one getChallenge wrote into sTryAgain is
            // used.
            licenseUrl = null == licenseUrl ? sTryAgain.toString() : licenseUrl;

            HSSLog.d("HSSDownloadManager", "challenge is: " + challenge);

            // The entry is put under the downloadRequests lock in the same block as addRequest, so
            // a fast completion callback, which needs that lock to look the id up, always finds
            // it.
            HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypeLicense, download, null);
            synchronized (downloadRequests) {
                int reqId = requestManager.addRequest("license", licenseUrl, 1, challenge.getBytes(), 0, headers);
                downloadRequests.put(reqId, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            addFailure(download, 8L, 11, "could not generate challenge: " + e.getMessage());
        }
    }

    /**
     * Reports the finished download to the service with its token; no answer is tracked.
     */
    private void sendPlayAck(HSSDownload download) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "play");
        params.put("m", "play-ack");
        params.put("t", download.getToken());

        hssRequestManager.addServiceRequest("play_ack", "play/tsr", HSSSecurityManager.getInstance().getAccessToken().getBytes(), params, null, null);
    }

    /**
     * Asks the service again for fresh URLs; the answer is handled like a play answer and clears
     * bits 32, 8 or 4096 as new URLs arrive. Current bit 1 stays set until that answer or a
     * type-12 failure, so other phases never send a second replay.
     */
    private void sendReplayRequest(HSSDownload download) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "play");
        params.put("m", "replay");
        if (download.getToken() != null) {
            params.put("t", download.getToken());
        }
        if (download.getExternalId() != null) {
            params.put("f", download.getFID());
        }
        params.put("delivery", "DOWNLOAD");

        HashMap<String, String> extraHeaders = new HashMap<String, String>();

        download.setCurrent(1L);
        HSSDownloadRequest r = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlay, download, null);
        synchronized (serviceRequests) {
            int reqId = hssRequestManager.addServiceRequest("replay", "play/tsr", HSSSecurityManager.getInstance().getAccessToken().getBytes(), params, extraHeaders, null);
            serviceRequests.put(reqId, r);
        }
    }

    /**
     * Requests the DASH manifest, making playlist 0 the manifest itself (path only) so
     * parseDashManifest can hash it and append parsed streams after it. Bit 16 marks the manifest
     * request in progress.
     */
    private void requestDashManifest(HSSDownload download) {
        download.setCurrent(16L);
        HSSLog.d("HSSDownloadManager", "will download Dash manifest for download " + download.getId());
        HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypePlaylist, download, 0);
        download.setPlaylists(null);

        String manifestPath = null;
        try {
            // Only the path of the main URL is stored in the playlist; the full URL, query
            // included, is what gets requested.
            Uri uri = Uri.parse(download.getMainUrl());
            manifestPath = uri.getPath();
            HSSLog.d("HSSDownloadManager", "url of manifest for serialization is " + manifestPath + " and full url is " + download.getMainUrl());
        } catch (Exception e) {
            addFailure(download, 16L, 8, "Manifest URL is malformed or unsupported format");
            return;
        }

        if (download.getPlaylists() == null || download.getPlaylists().size() == 0) {
            HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
            playlist.url = manifestPath;
            playlist.bitrate = 0;
            playlist.download = true;
            download.addPlaylist(playlist);
        }
        download.setCurPlaylist(0);

        // No destination folder is given; the completion handler parses the returned data
        // directly.
        HSSDownloadRequestSettings settings = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, null, true, false, true);

        synchronized (downloadRequests) {
            int reqId = requestManager.addRequest("manifest_request", download.getMainUrl(), 0, null, 2, settings, true, null);
            downloadRequests.put(reqId, r);
        }
    }

    /**
     * Same as requestDashManifest for fragmentation type 2; the completion is routed to
     * parseSmoothManifest by that type.
     */
    private void requestSmoothManifest(HSSDownload download) {
        download.setCurrent(16L);
        HSSLog.d("HSSDownloadManager", "will download SSM manifest for download " + download.getId());
        HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypePlaylist, download, 0);
        download.setPlaylists(null);

        String manifestPath = null;
        try {
            Uri uri = Uri.parse(download.getMainUrl());
            manifestPath = uri.getPath();
            HSSLog.d("HSSDownloadManager", "url of manifest for serialization is " + manifestPath + " and full url is " + download.getMainUrl());
        } catch (Exception e) {
            addFailure(download, 16L, 8, "Manifest URL is malformed or unsupported format");
            return;
        }

        if (download.getPlaylists() == null || download.getPlaylists().size() == 0) {
            HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
            playlist.url = manifestPath;
            playlist.bitrate = 0;
            playlist.download = true;
            download.addPlaylist(playlist);
        }
        download.setCurPlaylist(0);

        HSSDownloadRequestSettings settings = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, null, true, false, true);

        synchronized (downloadRequests) {
            int reqId = requestManager.addRequest("manifest_request", download.getMainUrl(), 0, null, 2, settings, true, null);
            downloadRequests.put(reqId, r);
        }
    }

    /**
     * Keeps up to maxPendingSegments segment requests in flight for one download and updates its
     * progress. The launchingPendingSegment flag makes concurrent calls, from launchStep and from
     * segment completions, return at once, so one caller scans the queue at a time.
     */
    private void launchPendingSegments(HSSDownload download) {
        synchronized (download) {
            if (download.launchingPendingSegment) {
                return;
            }
            download.launchingPendingSegment = true;
        }
        try {
            ArrayList<PendingSegment> pendingSegments = null;
            synchronized (segmentQueues) {
                pendingSegments = segmentQueues.get(download.getId());
            }

            String path = getDownloadDirectory(download);

            HSSLog.d("HSSDownloadManager", "launch pending segments for download " + download.getId() + " queue size is " + pendingSegments.size());

            int position = 0;
            int pendingCount = 0;
            // A 'seek' file in the download folder names a segment file; the queue is reordered to
            // start at that segment's index and the file is deleted, so it acts only once.
            if (FileUtils.exists(joinPath(path, "seek"))) {
                HSSLog.d("HSSDownloadManager", "(seek) player requested to start from a different origin");
                try {
                    byte[] data = FileUtils.getFile(joinPath(path, "seek"));
                    String seekFile = new String(data);
                    HSSLog.d("HSSDownloadManager", "(seek) looking for pending request: " + seekFile);
                    for (PendingSegment pend : pendingSegments) {
                        if (pend.fileName != null && pend.fileName.equals(seekFile)) {
                            HSSLog.d("HSSDownloadManager", "(seek)should download from segment index " + pend.index);
                            sortSegmentsFrom(pendingSegments, pend.index);
                            break;
                        }
                    }
                    FileUtils.deleteFile(joinPath(path, "seek"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Walks the queue from the front: in-progress entries count toward the limit, missing
            // files get a request, and files already on disk leave the queue and add to progress.
            // Example with a limit of 6: three in progress and four not started yield three new
            // requests.
            while (pendingCount < maxPendingSegments && position < pendingSegments.size() && download.launchingPendingSegment) {
                PendingSegment segment = pendingSegments.get(position++);
                if (segment.inProgress) {
                    pendingCount++;
                } else {
                    File downloaded = new File(joinPath(path, segment.fileName));
                    if (!downloaded.exists()) {
                        HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypeSegment, download, segment);
                        HSSLog.d("HSSDownloadManager", "download segment " + segment.url + " for download " + download.getId() + "(" + position + ")");

                        HashMap<String, String> headers = new HashMap<String, String>();
                        // Range segments send an inclusive Range header, e.g. bytes=0-2097151 for
                        // a first 2 MiB chunk.
                        if (segment.rangeStart >= 0) {
                            headers.put("Range", "bytes=" + segment.rangeStart + "-" + segment.rangeEnd);
                        }

                        HSSDownloadRequestSettings settings;
                        synchronized (requestSettings) {
                            settings = requestSettings.get(download.getId());
                            if (settings == null) {
                                settings = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, path, true, false, false);
                                requestSettings.put(download.getId(), settings);
                            }
                        }

                        // Marked before the request is added so a concurrent scan does not request
                        // it twice; the file arrives under the temporary name 'tmp_' plus its
                        // final name and is renamed on completion.
                        segment.inProgress = true;
                        synchronized (downloadRequests) {
                            int reqId = requestManager.addRequest("tmp_" + segment.fileName, segment.url, 0, null, 2, settings, true, headers);
                            downloadRequests.put(reqId, r);
                        }
                        pendingCount++;
                    } else {
                        // The cursor steps back because the current entry is removed. Progress is
                        // recomputed from counts: 30 of 120 segments gives 25 percent, and 45 MB
                        // on disk then gives a size estimate of 45 × 100 / 25 = 180 MB.
                        position--;
                        pendingSegments.remove(position);
                        download.setDownloadedSegments(download.getDownloadedSegments() + 1);
                        download.setDownloaded(download.getBytesDownloaded() + downloaded.length());
                        download.setPercentComplete(100 * ((double) download.getDownloadedSegments()) / download.getTotalSegments());
                        long size = (long) (download.getBytesDownloaded() * 100L / download.getPercentComplete());
                        download.setSize(size);
                    }
                }
            }

            // The ETA is fed the new totals on every scan, not only when a segment completes.
            etaTool.addEntryForId((int) download.getId(), download.getBytesDownloaded(), download.getSize());
            download.setRemainingTime(etaTool.getETAForId((int) download.getId()));

            // notify progress at most every 500 ms, otherwise delay the notification
            if (download.lastProgressUpdate + 500 < System.currentTimeMillis()) {
                eventHandler.removeMessages(MSG_NOTIFY_PROGRESS, download);
                download.lastProgressUpdate = System.currentTimeMillis();

                for (HSSDownloadListener l : getDownloadListeners()) {
                    l.onDownloadProgressChanged(download, download.getBytesDownloaded(), download.getSize(), download.getPercentComplete());
                }
            } else {
                eventHandler.removeMessages(MSG_NOTIFY_PROGRESS, download);
                eventHandler.sendMessageDelayed(eventHandler.obtainMessage(MSG_NOTIFY_PROGRESS, download), 500);
            }

            // An empty queue means every segment is on disk: size becomes the exact byte count,
            // bit 512 ends the segment phase, current bit 32 is cleared and launchStep runs again
            // to finish.
            if (pendingSegments.size() == 0) {
                HSSLog.d("HSSDownloadManager", "completed download of segments for download " + download.getId());
                download.setSize(download.getBytesDownloaded());
                download.setPercentComplete(100);
                download.setProperty(512L);
                download.clearCurrent(32L);
                scheduleLaunch(download);
            }
        } finally {
            // Released in finally so an exception does not lock the download out of later scans.
            download.launchingPendingSegment = false;
        }
    }

    /**
     * Runs the next phase of one download. Each phase issues at most one request and returns, and
     * the completion calls scheduleLaunch to come back here. Downloads missing from
     * activeDownloads are ignored, so late callbacks after a pause or removal do nothing.
     */
    private void launchStep(HSSDownload download) {
        HSSLog.d("HSSDownloadManager", "launch step for download " + download.getId());
        synchronized (activeDownloads) {
            if (!activeDownloads.contains(download)) {
                HSSLog.w("HSSDownloadManager", "download " + download.getId() + " is not active");
                return;
            }
        }

        // If the network no longer meets the constraints, the download is sent back to WAITING.
        if (HSSConstraintsChecker.checkConstraints(resolveConstraints(download))) {

            // launchingStep allows one step per download at a time; a concurrent call returns
            // instead of issuing duplicate requests.
            synchronized (download) {
                if (download.launchingStep) {
                    return;
                }
                download.launchingStep = true;
            }

            String path;

            try {
                // Bit 1 means the URLs are known, from addDownload with a URL or from a successful
                // play answer; without it the else branch near the end sends the play request.
                if (download.hasProperty(1L)) {
                    setDownloadStatus(download, HSSDownloadStatus.STATUS_DOWNLOADING);
                    boolean done = true;

                    // Fragmented downloads (bit 128) pass three phases in order: fragment list
                    // (bit 256), license when protected (bit 2048 without 8192), and segments (bit
                    // 512).
                    if (download.hasProperty(128L)) {
                        HSSLog.d("HSSDownloadManager", "download " + download.getId() + " is fragmented");
                        if (!download.hasProperty(256L)) {
                            HSSLog.d("HSSDownloadManager", "should retrieve fragment list for download " + download.getId());
                            // The list is fetched only when no list request is in flight and fewer
                            // than three failed; after sending it the step returns, and parsing
                            // the answer triggers the next step.
                            if (!download.hasCurrent(16L) && download.failedCount(16L) < 3) {
                                HSSLog.d("HSSDownloadManager", "launch FragmentListForDownload " + download.getId());
                                // Bit 32 asks for a fresh main URL first: token downloads send a
                                // replay request, others ask the external handler; the list
                                // request below still uses the current URL.
                                if (download.hasProperty(32L)) {
                                    if (download.getToken() != null) {
                                        if (download.hasCurrent(1L)) {
                                            HSSLog.d("HSSDownloadManager", "launch frag list: replay request already in progress");
                                            return;
                                        }
                                        sendReplayRequest(download);
                                    } else if (externalHandler != null) {
                                        String url = externalHandler.getDownloadUrl(download.getId());
                                        if (url != null) {
                                            download.clearProperty(32L);
                                            download.setMainUrl(url);
                                        }
                                    }
                                }

                                // Type 1 throws, which the catch below turns into error 5; the
                                // answer to type 3 goes to createSegmentsFromHeaders.
                                switch (download.getFragmentationType()) {
                                    case 1:
                                        throw new UnsupportedOperationException("HLS not supported yet");
                                    case 2:
                                        requestSmoothManifest(download);
                                        break;
                                    case 3:
                                        // request the file headers to retrieve its size
                                        download.setCurrent(16L);
                                        HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypePlaylist, download, null);
                                        synchronized (downloadRequests) {
                                            int reqId = requestManager.addRequest("touch", download.getMainUrl(), 2, null);
                                            downloadRequests.put(reqId, r);
                                        }
                                        break;
                                    case 4:
                                        requestDashManifest(download);
                                        break;
                                    default:
                                        throw new AssertionError("Download not SSM nor HLS");
                                }
                            }
                            return;
                        }
                        List<HSSDownloadPlaylist> playlists = download.getPlaylists();

                        // When no playlists are in memory they are read back from the 'pls' file
                        // that savePlaylists wrote, playlists first and DRM headers second.
                        if (playlists == null) {
                            // look in file system
                            path = joinPath(download.getDownloadFolder(), "pls");
                            byte[] data;
                            try {
                                data = FileUtils.getFile(path);
                            } catch (IOException e) {
                                e.printStackTrace();
                                data = null;
                            }
                            if (data != null) {
                                ObjectInputStream ois = null;
                                try {
                                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                                    // resolveClass rejects every class name isPlaylistClass
                                    // refuses, so the file can only rebuild objects of those
                                    // packages and primitive arrays.
                                    ois = new ObjectInputStream(bis) {

                                        @Override
                                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                            if (!isPlaylistClass(desc.getName())) {
                                                throw new InvalidClassException(desc.getName(), "unexpected class in playlist file");
                                            }
                                            return super.resolveClass(desc);
                                        }
                                    };
                                    playlists = (List<HSSDownloadPlaylist>) ois.readObject();
                                    List<byte[]> drmHeaders = (List<byte[]>) ois.readObject();
                                    download.setPlaylists(playlists);
                                    download.setDRMHeaders(drmHeaders);
                                    ois.close();
                                } catch (Exception e) {
                                    // the saved file is corrupt
                                    e.printStackTrace();
                                    // A failed read is reported as error 3, and the step goes on
                                    // with no playlists.
                                    if (HSSSecurityManager.getInstance() != null) {
                                        HSSSecurityManager.getInstance().reportError(3, "HSSDownloadManager could not load its downloads");
                                    }
                                } finally {
                                    if (ois != null) {
                                        try {
                                            ois.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // License phase for a protected download without an installed license. A
                        // required fingerprint is sent first and a blocked device fails the phase;
                        // the protection type then picks the method, type 3 doing nothing here.
                        if (download.hasProperty(2048L) && !download.hasProperty(8192L)) {
                            HSSLog.d("HSSDownloadManager", "should retrieve a license for download " + download.getId());
                            done = false;
                            if (!download.hasCurrent(64L) && download.failedCount(8L) < 3) {
                                if (HSSSecurityManager.getInstance().isFingerprintRequired()) {
                                    HSSLog.d("HSSDownloadManager", "must send fingerprint");
                                    HSSSecurityManager.getInstance().sendFingerprint();
                                    return;
                                } else if (HSSSecurityManager.getInstance().isDeviceBlocked()) {
                                    addFailure(download, 8L, 19, "device blocked");
                                    return;
                                }
                                switch(download.getProtectionType()) {
                                    case 2:
                                        requestLicenseChallenge(download);
                                        break;
                                    case 3:
                                        break;
                                    case 4:
                                        installMarlinLicense(download);
                                        break;
                                    default:
                                        addFailure(download, 8L, 18, "Download marked as protected but protection type not handled");
                                        return;
                                }
                            }
                        }
                        // Segment phase: runs only with no segment work in flight and fewer than
                        // three segment failures. The longest playlist bounds the interleaving
                        // loop in computeSegmentList; with no playlists it is 1.
                        if (!download.hasProperty(512L)) {
                            HSSLog.d("HSSDownloadManager", "download " + download.getId() + " still has segments to download");
                            if (!download.hasCurrent(32L) && download.failedCount(20L) < 3) {

                                download.setCurPlaylist(-1);
                                download.setCurSegment(0);

                                if (download.getPlaylists() != null) {
                                    for (HSSDownloadPlaylist p : download.getPlaylists()) {
                                        if (p.segments != null && p.segments.size() > download.getMaxSegmentsPerPlaylist()) {
                                            download.setMaxSegmentsPerPlaylist(p.segments.size());
                                        }
                                    }
                                } else {
                                    download.setMaxSegmentsPerPlaylist(1);
                                }
                                HSSLog.d("HSSDownloadManager", "will launch download of segments for download " + download.getId());
                                computeSegmentList(download);
                            }
                            done = false;
                        }
                    } else {
                        // download slice first if any
                        sliceStep:
                        if (download.hasProperty(2L) && !download.hasProperty(4L)) {
                            // Slice phase of non-fragmented downloads (bit 2 set, 4 not yet). The
                            // labeled block lets 'break sliceStep' abandon only this phase and
                            // carry on with the main-file phase.
                            done = false;
                            if (!download.hasCurrent(2L) && download.failedCount(0L) < 3) {
                                HSSLog.d("HSSDownloadManager", "will launch slice download");
                                // is the slice url consumed ?
                                boolean needToken = download.hasProperty(8L);

                                path = getDownloadDirectory(download);

                                if (path == null) {
                                    HSSLog.e("HSSDownloadManager", "dest path is null");
                                    setDownloadError(download, new HSSDownloadError(3, "cannot get path for download"));
                                    break sliceStep;
                                }

                                // When the slice URL has been used (bit 8), a replay or the
                                // external handler supplies a new one; the request still goes out
                                // in this step with whatever URL is current.
                                if (needToken) {
                                    HSSLog.w("HSSDownloadManager", "slice url consummed, try to retrieve new one");
                                    if (download.getToken() != null) {
                                        if (download.hasCurrent(1L)) {
                                            break sliceStep;
                                        }
                                        sendReplayRequest(download);
                                    } else if (externalHandler != null) {
                                        String url = externalHandler.getSliceUrl(download.getId());
                                        if (url != null) {
                                            download.setSliceUrl(url);
                                            download.clearProperty(8L);
                                        }
                                    }
                                }

                                // Current bit 2 marks the slice request in flight until the
                                // completion handler or a type-0 failure clears it.
                                download.setCurrent(2L);

                                // The slice is saved as 's' in the download folder; the three
                                // headers identify the caller and are left out if building them
                                // throws.
                                HSSDownloadRequestSettings srs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, path, true, false, false);
                                HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypeSlice, download, null);
                                synchronized (downloadRequests) {
                                    HashMap<String, String> extraHeaders = new HashMap<String, String>();
                                    try {
                                        extraHeaders.put("X-Lgy-Hss-A", HSSAuthentManager.getInstance().getAuthHeader());
                                        extraHeaders.put("X-Lgy-Hss-Device-Id", HSSAuthentManager.getInstance().getDeviceId());
                                        extraHeaders.put("X-Lgy-Hss-Service-Id", HSSAgent.getServiceId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    HSSLog.d("HSSDownloadManager", "will download slice to " + path + "/s");

                                    int reqId = requestManager.addRequest("s", download.getSliceUrl(), 0, null, 2, srs, true, extraHeaders);
                                    downloadRequests.put(reqId, r);
                                    
                                    HSSLog.d("HSSDownloadManager", "slice request added with id " + reqId);
                                }
                            }
                        }
                        mainStep:
                        if (download.hasProperty(16L) && !download.hasProperty(64L)) {
                            // Main-file phase (bit 16 set, 64 not yet), same pattern as the slice
                            // phase: refresh a stale URL (bit 32), mark current bit 4, then
                            // request the whole file as 'm'.
                            done = false;
                            if (!download.hasCurrent(4L) && download.failedCount(4L) < 3) {

                                HSSLog.d("HSSDownloadManager", "will launch main download");

                                boolean needLicense = download.hasProperty(32L);

                                path = getDownloadDirectory(download);

                                if (path == null) {
                                    HSSLog.e("HSSDownloadManager", "dest path is null");
                                    setDownloadError(download, new HSSDownloadError(3, "cannot get path for download"));
                                    break mainStep;
                                }

                                if (needLicense) {
                                    if (download.getToken() != null) {
                                        if (download.hasCurrent(1L)) {
                                            break mainStep;
                                        }
                                        sendReplayRequest(download);
                                    } else if (externalHandler != null) {
                                        String url = externalHandler.getDownloadUrl(download.getId());
                                        if (url != null) {
                                            download.setMainUrl(url);
                                            download.clearProperty(32L);
                                        }
                                    }
                                }

                                download.setCurrent(4L);

                                HSSDownloadRequestSettings srs = new HSSDownloadRequestSettings(context, agent.getParams().certStoreResource, path, false, true, false);
                                HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypeMainFile, download, null);
                                synchronized (downloadRequests) {
                                    HashMap<String, String> extraHeaders = new HashMap<String, String>();
                                    try {
                                        extraHeaders.put("X-Lgy-Hss-A", HSSAuthentManager.getInstance().getAuthHeader());
                                        extraHeaders.put("X-Lgy-Hss-Device-Id", HSSAuthentManager.getInstance().getDeviceId());
                                        extraHeaders.put("X-Lgy-Hss-Service-Id", HSSAgent.getServiceId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    int reqId = requestManager.addRequest("m", download.getMainUrl(), 0, null, 2, srs, true, extraHeaders);
                                    downloadRequests.put(reqId, r);
                                }
                            }
                        }
                        // License phase of non-fragmented downloads; unlike the fragmented branch
                        // it always builds a challenge, whatever the protection type.
                        if (download.hasProperty(2048L) && !download.hasProperty(8192L)) {
                            if (HSSSecurityManager.getInstance().isFingerprintRequired()) {
                                HSSLog.d("HSSDownloadManager", "must send fingerprint");
                                HSSSecurityManager.getInstance().sendFingerprint();
                                return;
                            }
                            if (HSSSecurityManager.getInstance().isDeviceBlocked()) {
                                addFailure(download, 8L, 19, "device blocked");
                                return;
                            }
                            if (!download.hasCurrent(64L) && download.failedCount(8L) < 3) {
                                requestLicenseChallenge(download);
                            }
                            done = false;
                        }
                    }

                    // done stays true only when no phase above is still pending; the download then
                    // finishes, and token downloads also send a play acknowledgement.
                    if (done) {
                        setDownloadStatus(download, HSSDownloadStatus.STATUS_FINISHED);
                        setDownloadState(download, HSSDownloadState.DONE);
                        if (download.getToken() != null) {
                            sendPlayAck(download);
                        }
                    }
                } else {
                    // Init branch: token downloads need an access token. Without one,
                    // fingerprinting starts and FingerprintHandler relaunches downloads lacking
                    // bit 1 once the server key arrives; with one, a play request asks for the
                    // URLs. No token at all is error 8.
                    HSSLog.d("HSSDownloadManager", "should init download " + download.getId());
                    setDownloadStatus(download, HSSDownloadStatus.STATUS_RETRIEVING_INFOS);
                    if (!download.hasCurrent(1L) && download.failedCount(12L) < 3) {
                        if (!TextUtils.isEmpty(download.getToken())) {
                            if (HSSSecurityManager.getInstance().getAccessToken() == null) {
                                securityManager.addListener(fingerprintHandler);
                                securityManager.startFingerprint();
                            } else {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("e", "play");
                                params.put("m", "play");
                                if (download.getToken() != null) {
                                    params.put("t", download.getToken());
                                }
                                params.put("delivery", "DOWNLOAD");
                                if (download.getTokenMode() != null) {
                                    params.put("type", download.getTokenMode());
                                }
                                HashMap<String, String> headers = new HashMap<String, String>();
                                // Current bit 1 marks the play request in flight; the answer or a
                                // type-12 failure clears it.
                                download.setCurrent(1L);
                                HSSDownloadRequest r = new HSSDownloadRequest(RequestType.RequestTypePlay, download, null);
                                synchronized (serviceRequests) {
                                    int reqId = hssRequestManager.addServiceRequest("play", "play/tsr", HSSSecurityManager.getInstance().getAccessToken().getBytes(), params, headers, null);
                                    serviceRequests.put(reqId, r);
                                }
                            }
                        } else {
                            setDownloadError(download, new HSSDownloadError(8, "Missing parameter to init download"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in a step, unsupported fragmentation types included, becomes error
                // 5 and stops the download through setDownloadError.
                setDownloadError(download, new HSSDownloadError(5, "unhandled error: " + e.getMessage()));
            } finally {
                // Cleared in finally, so every return above, the early ones included, frees the
                // step for the next call.
                download.launchingStep = false;
            }
        } else {
            HSSLog.d("HSSDownloadManager", "stopping download " + download.getId() + ": wrong connection type");
            // stop download
            setDownloadState(download, HSSDownloadState.WAITING);
        }
    }

    public int getNetworkConstraints() {
        return defaultConstraints;
    }

    /**
     * Changing the default re-checks every unfinished download, demotes running ones that no
     * longer qualify, and runs a launch pass on the calling thread; setting the same value does
     * nothing.
     */
    public void setNetworkConstraints(int constraints) {
        if (defaultConstraints != constraints) {
            defaultConstraints = constraints;
            for (HSSDownload d : getUnfinishedDownloads()) {
                if (!HSSConstraintsChecker.checkConstraints(resolveConstraints(d))) {
                    if (d.getState() == HSSDownloadState.RUNNING) {
                        setDownloadState(d, HSSDownloadState.WAITING);
                    }
                }
            }
            launchDownloads();
        }
    }

    /**
     * Sort pending segments so that the ones from the given index come first.
     * 
     * @param pendingSegments
     * @param index
     */
    private void sortSegmentsFrom(ArrayList<PendingSegment> pendingSegments, int index) {
        // Moves segments whose index is at or above the threshold to the front in index order; the
        // rest keep their order because Collections.sort is stable. Example: indices 0 to 5 with
        // threshold 3 become 3, 4, 5, 0, 1, 2. A threshold outside 0 to size-1 leaves the list
        // unchanged.
        if (pendingSegments != null && index >= 0 && index < pendingSegments.size()) {
            final int threshold = index;
            Collections.sort(pendingSegments, new Comparator<PendingSegment>() {

                @Override
                public int compare(PendingSegment lhs, PendingSegment rhs) {
                    if (lhs.index >= threshold && rhs.index >= threshold) {
                        return lhs.index - rhs.index;
                    } else if (lhs.index >= threshold && rhs.index < threshold) {
                        return -1;
                    } else if (lhs.index < threshold && rhs.index >= threshold) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Builds the pending-segment queue once per download, then keeps feeding it through
     * launchPendingSegments.
     */
    private void computeSegmentList(HSSDownload download) {
        String path;
        path = getDownloadDirectory(download);

        Uri uri;
        // An unparsable main URL counts as a segment failure with code 8.
        try {
            uri = Uri.parse(download.getMainUrl());
        } catch (Exception e) {
            addFailure(download, 20L, 8, "the manifest/playlist url is invalid");
            return;
        }
        ArrayList<PendingSegment> pendingSegments;
        synchronized (segmentQueues) {
            pendingSegments = segmentQueues.get(download.getId());
        }

        // Before a queue exists, types 2 and 4 whose first playlist was redirected but not yet
        // rechecked fetch the manifest again, unless a manifest request is already running, and
        // stop here.
        if (pendingSegments == null) {
            if (download.getFragmentationType() == 2 && download.getPlaylists() != null && download.getPlaylists().size() > 0) {
                HSSDownloadPlaylist p = download.getPlaylists().get(0);
                if (p.redirectedUri != null && !p.redirectionChecked) {
                    if (!download.hasCurrent(16L)) {
                        download.clearProperty(256L);
                        requestSmoothManifest(download);
                    }
                    return;
                }
            }
            if (download.getFragmentationType() == 4 && download.getPlaylists() != null && download.getPlaylists().size() > 0) {
                HSSDownloadPlaylist p = download.getPlaylists().get(0);
                if (p.redirectedUri != null && !p.redirectionChecked) {
                    if (!download.hasCurrent(16L)) {
                        download.clearProperty(256L);
                        requestDashManifest(download);
                    }
                    return;
                }
            }
        }

        // Current bit 32 marks the segment phase in progress until the queue empties or a type-20
        // failure clears it.
        download.setCurrent(32L);
        if (pendingSegments == null) {
            int totalOk = 0;
            int totalSegments = 0;
            pendingSegments = new ArrayList<PendingSegment>();
            download.setDownloaded(0);
            // Segments are interleaved by position: first segment of every playlist, then the
            // second of each, and so on, so all selected streams advance together.
            for (int j = 0; j < download.getMaxSegmentsPerPlaylist(); j++) {
                for (int i = 0; i < download.getPlaylists().size(); i++) {
                    if (!download.launchingStep) {
                        HSSLog.w("HSSDownloadManager", "download " + download.getId() + " interrupted while computing segment list");
                        return;
                    }
                    HSSDownloadPlaylist playlist = download.getPlaylists().get(i);
                    if (playlist.download && playlist.segments != null && playlist.segments.size() > j) {
                        HSSDownloadSegment segment = playlist.segments.get(j);
                        if (segment.uri != null) {
                            ++totalSegments;
                            String fileName = null;
                            // File names are the MD5 of the segment URI, with the range appended
                            // for range segments, e.g. the hash of the URI followed by
                            // '0:2097151'. Existing files count as done and add their length to
                            // the downloaded bytes.
                            if (segment.rangeStart >= 0) {
                                fileName = CUtils.hash(segment.uri + segment.rangeStart + ":" + segment.rangeEnd, "UTF-8", "MD5");
                            } else {
                                fileName = CUtils.hash(segment.uri, "UTF-8", "MD5");
                            }
                            File fragment = new File(joinPath(path, fileName));
                            if (!fragment.exists()) {
                                // For redirected type-2 downloads the URL keeps the redirect's
                                // scheme and host, its path up to and including '.ism/', and the
                                // segment's text after its own '.ism/'; otherwise scheme and host
                                // come from the main URL.
                                if (playlist.redirectedUri != null && download.getFragmentationType() == 2) {
                                    Uri u =  Uri.parse(playlist.redirectedUri);
                                    String q = String.format("%s%s", u.getPath().substring(0, u.getPath().indexOf(".ism/") + 5), segment.uri.substring(segment.uri.indexOf(".ism/") + 5));
                                    pendingSegments.add(new PendingSegment(String.format("%s://%s%s", u.getScheme(), u.getHost(), q), fileName, segment.rangeStart, segment.rangeEnd, j));
                                } else {
                                    pendingSegments.add(new PendingSegment(String.format("%s://%s%s", uri.getScheme(), uri.getHost(), segment.uri), fileName, segment.rangeStart, segment.rangeEnd, j));
                                }
                            } else {
                                ++totalOk;
                                download.setDownloaded(download.getBytesDownloaded() + fragment.length());
                            }
                        }
                    }
                }
            }
            // With nothing on disk yet, positions from max-3 onward go first; with 100 segments
            // per playlist, positions 97 to 99 lead. The max(1, ...) keeps the threshold at least
            // 1 for short playlists.
            if (totalOk == 0) {
                sortSegmentsFrom(pendingSegments, Math.max(1, download.getMaxSegmentsPerPlaylist() - 3));
            }
            download.setDownloadedSegments(totalOk);
            download.setTotalSegments(totalSegments);
            synchronized (segmentQueues) {
                segmentQueues.put(download.getId(), pendingSegments);
            }
        }
        launchPendingSegments(download);
    }

    /**
     * Playable only when the download exists and is not being removed, its URLs are known (1),
     * protection was checked (1024), a protected one has its license (8192), and a fragmented one
     * has its fragment list (256).
     */
    public boolean canStartPlayingDownload(long downloadId) {
        HSSDownload d = getDownload(downloadId);
        if (d == null || d.getState() == HSSDownloadState.REMOVING || d.getState() == HSSDownloadState.REMOVED) {
            return false;
        }
        if (!d.hasProperty(1L) || !d.hasProperty(1024L)) {
            return false;
        }
        if (d.isProtected() && !d.hasProperty(8192L)) {
            return false;
        }
        if (d.hasProperty(128L)) {
            return d.hasProperty(256L);
        }
        return true;
    }

    /**
     * Re-reads rights from the DRM handler using the data holding the header: decrypted slice,
     * first 524,288 bytes of the main file, or the first stored header. It returns quietly when
     * the handler is not ready, and saves at once instead of through scheduleSave.
     */
    public void forceCheckRights(HSSDownload download) {
        try {
            if (download.hasProperty(2L)) {
                byte[] data = readProtectedFile(getSlicePath(download));
                if (!LgyDRMHandler.getInstance().isInitialized()) {
                    return;
                }
                download.setRights(LgyDRMHandler.getInstance().getDownloadRights(data));
            } else if (download.hasProperty(16L)) {
                byte[] data = HSSUtils.getDataAtPath(getMainFilePath(download), 1024 * 1024 / 2);
                if (!LgyDRMHandler.getInstance().isInitialized()) {
                    return;
                }
                download.setRights(LgyDRMHandler.getInstance().getDownloadRights(data));
            } else if (download.hasProperty(128L)) {
                if (download.getDRMHeaders() != null && download.getDRMHeaders().size() > 0) {
                    byte[] data = (byte[]) download.getDRMHeaders().get(0);
                    if (!LgyDRMHandler.getInstance().isInitialized()) {
                        return;
                    }
                    download.setRights(LgyDRMHandler.getInstance().getDownloadRights(data));
                }
            }
            saveDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recheck downloads when network conditions change
     * 
     * @param code
     */
    public void onConnectionChanged(int code) {
        // Demotes active downloads that no longer fit the new network, clears failure counts and
        // most errors at once, clears network errors again two seconds later on the worker, and
        // runs a launch pass on the calling thread.
        HSSLog.d("HSSDownloadManager", "onConnectionChanged to " + code);
        List<HSSDownload> active = getActiveDownloads();
        for (HSSDownload d : active) {
            if (!HSSConstraintsChecker.checkConstraints(resolveConstraints(d))) {
                setDownloadState(d, HSSDownloadState.WAITING);
            }
        }
        resetAllDownloadErrors();
        eventHandler.sendEmptyMessageDelayed(MSG_RESET_ERROR, 2000);

        launchDownloads();
    }

    /**
     * Queues a license result line with token and content id, using empty strings when either is
     * missing so the keys are always present.
     */
    private static void sendLicenseStats(HSSDownload download, boolean success, int code) {
        String cid = download != null ? download.getExternalObjectId() : null;
        String token = download != null ? download.getToken() : null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "player");
        params.put("m", "license");
        params.put("status", success ? "ok" : "ko");
        params.put("code", String.valueOf(code));
        params.put("v", "4.8.11(4829e5c)");
        if (!TextUtils.isEmpty(token)) {
            params.put("t", token);
        } else {
            params.put("t", "");
        }
        if (!TextUtils.isEmpty(cid)) {
            params.put("c", cid);
        } else {
            params.put("c", "");
        }
        HSSStatsManager.getInstance().addLineToStats(2, params);
    }

    /**
     * Returns the folder with the most free space, creating folders as needed so their space can
     * be read. Ties keep the earlier folder, a folder that throws is skipped, and null comes back
     * when none reports more than zero.
     */
    private static String chooseFolderWithSpace(List<String> folders) {
        if (folders == null) {
            return null;
        }
        long biggest = 0;
        int index = -1;
        for (int i = 0; i < folders.size(); i++) {
            String folder = folders.get(i);

            try {
                File f = new File(folder);
                if (!f.exists()) {
                    f.mkdirs();
                }
                long available = CUtils.getAvailable(folder);
                if (available > biggest) {
                    biggest = available;
                    index = i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return index >= 0 ? folders.get(index) : null;
    }

    /**
     * Prefers the app's external files directory named 'downloads', reached by reflection, and
     * falls back to a folder named after the service id on primary external storage.
     */
    public String getCurrentDownloadFolderPrimary() {
        try {
            Method m = context.getClass().getMethod("getExternalFilesDir", String.class);
            File dir = (File) m.invoke(context, "downloads");
            if (dir != null) {
                return dir.getAbsolutePath();
            }
        } catch (Exception e) {
            // ignore
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + HSSAgent.getServiceId() + "/downloads";
    }

    /**
     * Get folder where current downloads are stored.
     * 
     * @return
     */
    public String getCurrentDownloadFolder() {
        // Order of choice: a forced location, then the primary folder when automatic selection is
        // off, otherwise the candidate with the most free space.
        String path = null;
        if (agent.mParams.forcedSaveLocation != null) {
            path = agent.mParams.forcedSaveLocation + "/downloads";
        } else if (!agent.mParams.autoSelectSaveLocation) {
            path = getCurrentDownloadFolderPrimary();
        } else {
            List<String> folders = HSSUtils.getPossibleSaveLocations(context, "downloads");

            if (folders.size() == 0) {
                // no save location found, fall back to the primary external storage
                folders.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + HSSAgent.getServiceId() + "/downloads");
            }
            path = chooseFolderWithSpace(folders);
        }
        return path;
    }

    /**
     * The folder is chosen once and stored on the download, so later location changes apply only
     * to new downloads; the directory is created on each call if missing.
     */
    private String getDownloadDirectory(HSSDownload download) {
        if (download.getDownloadFolder() == null) {
            download.setDownloadFolder(getCurrentDownloadFolder() + "/" + download.getId());
        }
        try {
            File f = new File(download.getDownloadFolder());
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            // ignore
        }
        return download.getDownloadFolder();
    }

    /**
     * Adds a separator only when p1 lacks a trailing one: 'a' and 'b' or 'a/' and 'b' both give
     * 'a/b'; either part null yields null.
     */
    static String joinPath(String p1, String p2) {
        if (p1 != null && p2 != null) {
            return p1.charAt(p1.length() - 1) == '/' ? p1 + p2 : (p1 + '/' + p2);
        } else {
            return null;
        }
    }

    /**
     * Returns the first offset where what occurs in data, or -1; an empty pattern, or one longer
     * than data, gives -1. Example: searching {2,3} in {1,2,3} returns 1.
     */
    private static int indexOfBytes(byte[] data, byte[] what) {
        if (what.length == 0) {
            return -1;
        }
        int endi = data.length - what.length;
        for (int i = 0; i <= endi; i++) {
            for (int j = 0; j < what.length; j++) {
                if (what[j] != data[i + j]) {
                    break;
                }
                if (j == what.length - 1) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the bytes from the start marker through the end of the end marker, or null. Example:
     * begin at 100 and end marker at 900 with its 24 bytes gives an 824-byte header copied from
     * offset 100.
     */
    private static byte[] extractDrmHeader(byte[] data) {
        if (data != null) {
            // "<WRMHEADER" in UTF-16LE
            byte[] DRM_HEADER_BEGIN = new byte[] {
                    0x3C, 0x00, 0x57, 0x00, 0x52, 0x00, 0x4D, 0x00, 0x48, 0x00, 0x45, 0x00, 0x41, 0x00, 0x44, 0x00, 0x45, 0x00, 0x52, 0x00
            };
            // "</WRMHEADER>" in UTF-16LE
            byte[] DRM_HEADER_END = new byte[] {
                    0x3C, 0x00, 0x2F, 0x00, 0x57, 0x00, 0x52, 0x00, 0x4D, 0x00, 0x48, 0x00, 0x45, 0x00, 0x41, 0x00, 0x44, 0x00, 0x45, 0x00, 0x52, 0x00, 0x3e, 0x00
            };
            int begin = indexOfBytes(data, DRM_HEADER_BEGIN);
            if (begin >= 0) {
                HSSLog.d("HSSDownloadManager", "found beginning of DRM header");
                int end = indexOfBytes(data, DRM_HEADER_END);
                if (end >= 0) {
                    HSSLog.d("HSSDownloadManager", "found end of DRM header");
                    byte[] header = new byte[end + DRM_HEADER_END.length - begin];
                    System.arraycopy(data, begin, header, 0, end + DRM_HEADER_END.length - begin);
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * Turns a plain file into byte-range segments from the Content-Length header; a missing,
     * unparsable or non-positive length is a manifest failure with code 8.
     */
    private void createSegmentsFromHeaders(HSSDownload download, Header[] headers) {
        if (headers == null) {
            addFailure(download, 16L, 8, "no headers received from CDN");
        } else {
            long fullSize = -1;
            for (Header header : headers) {
                if (header.getName().equals("Content-Length")) {
                    try {
                        fullSize = Long.parseLong(header.getValue());
                    } catch (Exception e) {
                        addFailure(download, 16L, 8, "invalid content-length: " + header.getValue());
                        return;
                    }
                }
            }
            if (fullSize <= 0) {
                addFailure(download, 16L, 8, "invalid size for download: " + fullSize);
            } else {
                HSSLog.d("HSSDownloadManager", "download " + download.getId() + " has a size of " + fullSize);
                download.setSize(fullSize);
                FileOutputStream fos = null;
                long partialSize = 0;
                // split files in chunks of 1/500 at least 2 mB large
                long sizeOfEach = fullSize / 500;
                if (sizeOfEach < 1024 * 1024 * 2) {
                    sizeOfEach = 1024 * 1024 * 2;
                }
                // One playlist over the main URL path and query receives the segments, and the map
                // file 'r' gets each range as two little-endian longs, start then inclusive end.
                // Example: 1,610,612,736 bytes give 500 chunks of 3,221,225 bytes and a 501st of
                // 236; 10 MiB gives five 2 MiB chunks.
                HSSDownloadPlaylist pl = new HSSDownloadPlaylist();
                pl.url = download.getMainUrl();
                pl.download = true;
                download.setPlaylists(null);
                download.addPlaylist(pl);
                try {
                    int segmentNum = 0;
                    Uri uri = Uri.parse(download.getMainUrl());
                    String pathQuery = uri.getPath() + (uri.getQuery() == null ? "" : ("?" + uri.getQuery()));
                    fos = new FileOutputStream(joinPath(getDownloadDirectory(download), "r"));
                    while (fullSize > 0) {
                        writeLong(fos, partialSize);
                        long curSize = Math.min(fullSize, sizeOfEach);
                        HSSDownloadSegment segment = new HSSDownloadSegment(pathQuery, segmentNum++);
                        segment.rangeStart = partialSize;
                        partialSize += curSize;
                        segment.rangeEnd = partialSize - 1;
                        writeLong(fos, segment.rangeEnd);
                        fullSize -= curSize;
                        pl.addSegment(segment);
                    }

                    // Saving the playlists and setting bit 256 lets the next step go straight to
                    // the segment phase.
                    savePlaylists(download);
                    download.setProperty(256L);
                    download.clearCurrent(16L);
                    scheduleLaunch(download);
                } catch (Exception e) {
                    addFailure(download, 16L, 3, "could not write map file");

                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the raw manifest under the hash of playlist 0's path, parses it with external entities
     * off where the parser allows, and replaces every playlist after the first with the parsed
     * streams, which inherit the redirect state.
     */
    private void parseDashManifest(HSSDownload download, byte[] result) {

        try {
            HSSDownloadPlaylist pl = download.getPlaylists().get(0);
            String rd = pl.redirectedUri;
            String saveName = CUtils.hash(pl.url, "UTF-8", "MD5");
            String destFolder = getDownloadDirectory(download);

            if (result != null) {
                FileUtils.saveFile(joinPath(destFolder, saveName), result);
            }

            HSSLog.d("HSSDownloadManager", "will process dash manifest with url " + pl.url);

            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            try {
                saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }
            SAXParser saxParser = saxFactory.newSAXParser();
            DashManifestHandler handler = new DashManifestHandler(pl.url);
            saxParser.parse(new ByteArrayInputStream(result), handler);

            synchronized (download) {
                while (download.getPlaylists().size() > 1) {
                    download.getPlaylists().remove(download.getPlaylists().size() - 1);
                }
                for (HSSDownloadPlaylist streamPl : handler.playlists) {
                    streamPl.redirectedUri = rd;
                    streamPl.redirectionChecked = true;
                    download.addPlaylist(streamPl);
                }

                // Playlists are grouped by index. A video group downloads its highest bitrate
                // strictly below the cap, else its lowest: 500k, 1.5M and 3M with a 2M cap pick
                // 1.5M; with a 400k cap none fits and 500k is used. Other groups download their
                // first entry.
                HashMap<Object, ArrayList<HSSDownloadPlaylist>> pls = new HashMap<Object, ArrayList<HSSDownloadPlaylist>>();
                for (int i = 1; i < download.getPlaylists().size(); i++) {
                    HSSDownloadPlaylist plst = download.getPlaylists().get(i);
                    ArrayList<HSSDownloadPlaylist> plsts = pls.get(plst.index);
                    if (plsts == null) {
                        plsts = new ArrayList<HSSDownloadPlaylist>();
                        pls.put(plst.index, plsts);
                    }
                    plsts.add(plst);
                }

                for (ArrayList<HSSDownloadPlaylist> plsts : pls.values()) {
                    String type = plsts.get(0).type;

                    // choose the highest video bitrate below the maximum
                    int index = -1;
                    int defIndex = -1;
                    long bestBitrate = 0;
                    long defBitrate = Long.MAX_VALUE;
                    long maxBr = download.getMaxVideoBitrate() > 0 ? download.getMaxVideoBitrate() : Long.MAX_VALUE;
                    if (type.equalsIgnoreCase("VIDEO")) {
                        for (int i = 0; i < plsts.size(); i++) {
                            HSSDownloadPlaylist dp = plsts.get(i);
                            if (dp.bitrate < defBitrate) {
                                defBitrate = dp.bitrate;
                                defIndex = i;
                            }
                            if (dp.bitrate > bestBitrate && dp.bitrate < maxBr) {
                                index = i;
                                bestBitrate = dp.bitrate;
                            }
                        }
                        if (index >= 0) {
                            HSSLog.d("HSSDownloadManager", "selected index " + index + " for download " + download.getId());
                            download.setForcedVideoLevel(index);
                            plsts.get(index).download = true;
                        } else if (defIndex >= 0) {
                            HSSLog.d("HSSDownloadManager", "downloading min index " + defIndex + " for download " + download.getId());
                            download.setForcedVideoLevel(defIndex);
                            plsts.get(defIndex).download = true;
                        } else {
                            HSSLog.e("HSSDownloadManager", "no quality selected for a stream of download " + download.getId() + ", may cause playback issues");
                        }
                    } else {
                        plsts.get(0).download = true;
                    }
                }   
                
                // Of the listed DRM systems, types 2 and 4 count only when their native library
                // file exists and the agent allows them; the first usable one in the map's
                // iteration order sets protection type, headers and bit 2048. None usable fails
                // with code 18.
                if (handler.drm_headers.size() > 0) {
                    HSSLog.d("HSSDownloadManager", "dash manifest contains protection information");
                    List<Integer> supportedDRM = new ArrayList<>();
                    for (Integer drm : handler.drm_headers.keySet()) {
                        switch(drm) {
                            case 2:
                                HSSLog.d("HSSDownloadManager", "stream can be decoded with playready");
                                if (new File(context.getApplicationInfo().nativeLibraryDir + "/liblgymsdrm.so").exists() && HSSAgent.instance.isPlayreadyAllowed()) {
                                    supportedDRM.add(drm);
                                }
                                break;
                            case 4:
                                HSSLog.d("HSSDownloadManager", "stream can be decoded with Marlin");
                                if (new File(context.getApplicationInfo().nativeLibraryDir + "/libWasabiJni.so").exists() && HSSAgent.instance.isMarlinAllowed()) {
                                    supportedDRM.add(drm);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (supportedDRM.size() == 0){ 
                        HSSLog.e("HSSDownloadManager", "no supported DRM systems found");
                        addFailure(download, 16L, 18, "No DRM found supported by this SDK");
                        return;
                    }
                    int protectionType = supportedDRM.get(0);
                    HSSLog.e("HSSDownloadManager", "using protection " + protectionType);
                    download.setProtectionType(supportedDRM.get(0));
                    download.setDRMHeaders(handler.drm_headers.get(supportedDRM.get(0)));
                    HSSLog.d("HSSDownloadManager", "nb headers: " +download.getDRMHeaders().size());
                    download.setProperty(2048L);
                }
            }
            // Success marks the list known (256) and protection checked (1024), clears the
            // in-progress bit and relaunches; any exception is a manifest failure.
            savePlaylists(download);
            download.setProperty(256L);
            download.clearCurrent(16L);
            download.setProperty(1024L);
            pl.redirectionChecked = true;
            scheduleLaunch(download);
        } catch (Exception e) {
            e.printStackTrace();
            addFailure(download, 16L, 0, "Could not parse the Dash Streaming manifest: " + e.getMessage());
        }
    }
    
    /**
     * Same flow as parseDashManifest for type 2, except that protection comes from the manifest's
     * single DRM header and system id instead of a per-system map.
     */
    private void parseSmoothManifest(HSSDownload download, byte[] result) {
        try {
            HSSDownloadPlaylist pl = download.getPlaylists().get(0);
            String rd = pl.redirectedUri;
            String saveName = CUtils.hash(pl.url, "UTF-8", "MD5");
            String destFolder = getDownloadDirectory(download);

            if (result != null) {
                FileUtils.saveFile(joinPath(destFolder, saveName), result);
            }

            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            try {
                saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }
            SAXParser saxParser = saxFactory.newSAXParser();
            SSMManifestHandler handler = new SSMManifestHandler(pl.url);
            saxParser.parse(new ByteArrayInputStream(result), handler);

            synchronized (download) {
                // first remove any existing playlist except #0
                while (download.getPlaylists().size() > 1) {
                    download.getPlaylists().remove(download.getPlaylists().size() - 1);
                }
                for (HSSDownloadPlaylist streamPl : handler.playlists) {
                    streamPl.redirectedUri = rd;
                    streamPl.redirectionChecked = true;
                    download.addPlaylist(streamPl);
                }
                if (handler.drmHeader != null) {
                    download.addDRMHeader(handler.drmHeader);
                }
                if (handler.systemId != null) {
                    // The system id is compared after upper-casing and removing dashes, so dashed
                    // and plain spellings of the constant both set protection type 2.
                    if (handler.systemId.toUpperCase().replace("-", "").indexOf("9A04F07998404286AB92E65BE0885F95") >= 0) {
                        download.setProtectionType(2);
                        download.setProperty(2048L);
                    }
                }

                HashMap<Object, ArrayList<HSSDownloadPlaylist>> pls = new HashMap<Object, ArrayList<HSSDownloadPlaylist>>();
                for (int i = 1; i < download.getPlaylists().size(); i++) {
                    HSSDownloadPlaylist plst = download.getPlaylists().get(i);
                    ArrayList<HSSDownloadPlaylist> plsts = pls.get(plst.index);
                    if (plsts == null) {
                        plsts = new ArrayList<HSSDownloadPlaylist>();
                        pls.put(plst.index, plsts);
                    }
                    plsts.add(plst);
                }

                for (ArrayList<HSSDownloadPlaylist> plsts : pls.values()) {
                    String type = plsts.get(0).type;

                    // choose the highest video bitrate below the maximum
                    int index = -1;
                    int defIndex = -1;
                    long bestBitrate = 0;
                    long defBitrate = Long.MAX_VALUE;
                    long maxBr = download.getMaxVideoBitrate() > 0 ? download.getMaxVideoBitrate() : Long.MAX_VALUE;
                    if (type.equalsIgnoreCase("VIDEO")) {
                        for (int i = 0; i < plsts.size(); i++) {
                            HSSDownloadPlaylist dp = plsts.get(i);
                            if (dp.bitrate < defBitrate) {
                                defBitrate = dp.bitrate;
                                defIndex = i;
                            }
                            if (dp.bitrate > bestBitrate && dp.bitrate < maxBr) {
                                index = i;
                                bestBitrate = dp.bitrate;
                            }
                        }
                        if (index >= 0) {
                            HSSLog.d("HSSDownloadManager", "selected index " + index + " for download " + download.getId());
                            download.setForcedVideoLevel(index);
                            plsts.get(index).download = true;
                        } else if (defIndex >= 0) {
                            HSSLog.d("HSSDownloadManager", "downloading min index " + defIndex + " for download " + download.getId());
                            download.setForcedVideoLevel(defIndex);
                            plsts.get(defIndex).download = true;
                        } else {
                            HSSLog.e("HSSDownloadManager", "no quality selected for a stream of download " + download.getId() + ", may cause playback issues");
                        }
                    } else {
                        plsts.get(0).download = true;
                    }
                }
            }
            savePlaylists(download);
            download.setProperty(256L);
            download.clearCurrent(16L);
            download.setProperty(1024L);
            pl.redirectionChecked = true;
            scheduleLaunch(download);
        } catch (Exception e) {
            e.printStackTrace();
            addFailure(download, 16L, 0, "Could not parse the Smooth Streaming manifest: " + e.getMessage());
        }
    }

    /**
     * Accepts class names from this package, java.lang and java.util, and arrays of them or of
     * primitives. Example: '[Ljava.lang.String;' is stripped to 'java.lang.String' and accepted;
     * '[B' leaves 'B' and is accepted.
     */
    private static boolean isPlaylistClass(String name) {
        String n = name;
        boolean array = false;
        while (n.startsWith("[")) {
            n = n.substring(1);
            array = true;
        }
        if (array) {
            if (n.length() == 1) {
                return true;
            }
            if (n.startsWith("L") && n.endsWith(";")) {
                n = n.substring(1, n.length() - 1);
            }
        }
        return n.startsWith("com.cytavex.hss.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
    }

    /**
     * Writes playlists then DRM headers to 'pls' in the download folder, the order launchStep
     * reads them back in; errors are only logged.
     */
    private static void savePlaylists(HSSDownload download) {
        ObjectOutputStream os = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bos);
            os.writeObject(download.getPlaylists());
            os.writeObject(download.getDRMHeaders());
            os.flush();
            byte[] buffer = bos.toByteArray();
            FileUtils.saveFile(joinPath(download.getDownloadFolder(), "pls"), buffer);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the value as eight little-endian bytes, lowest first. Example: 2,097,151 (0x1FFFFF)
     * writes FF FF 1F 00 00 00 00 00.
     */
    private static void writeLong(FileOutputStream os, long value) throws IOException {
        os.write((int) value);
        os.write((int) (value >> 8));
        os.write((int) (value >> 16));
        os.write((int) (value >> 24));
        os.write((int) (value >> 32));
        os.write((int) (value >> 40));
        os.write((int) (value >> 48));
        os.write((int) (value >> 56));
    }

    /**
     * Installs the response and verifies it before telling anyone: 0 means installed, after which
     * rights are re-read, and rights that are missing or invalid count as a license failure with
     * code 13.
     */
    private void processLicenseResponse(HSSDownload download, byte[] response) {

        // install license before firing event/adding it to the manager
        int res = LgyDRMHandler.getInstance().installLicense(response);
        if (res == 0) {

            sendLicenseStats(download, true, 0);

            forceCheckRights(download);
            if (download.getRights() == null || !download.getRights().isValid()) {
                download.clearCurrent(64L);
                addFailure(download, 8L, 13, "license expired just after install");
            } else {
                download.setProperty(8192L);
                download.clearCurrent(64L);
                ArrayList<HSSDownloadLicenseListener> copy = null;
                synchronized (licenseListeners) {
                    copy = new ArrayList<HSSDownloadLicenseListener>(licenseListeners.values());
                }
                for (HSSDownloadLicenseListener l : copy) {
                    l.onDownloadLicenseInstalled(download, response);
                }
                scheduleLaunch(download);
            }
        } else {

            sendLicenseStats(download, false, res);
            // A rejected response marks the license URL for refresh (4096) and counts a license
            // failure, passing the response as detail.
            download.setProperty(4096L);
            addFailure(download, 8L, 12, response);
        }
    }

    /**
     * Demotes a running download that now breaks its constraints; otherwise submits a launch pass.
     */
    final void checkDownloadConstraints(HSSDownload download) {
        if (!HSSConstraintsChecker.checkConstraints(resolveConstraints(download))) {
            if (download.getState() == HSSDownloadState.RUNNING) {
                setDownloadState(download, HSSDownloadState.WAITING);
            }
        } else {
            submitLaunch();
        }
    }

    /**
     * Receives callbacks for requests issued through RequestManager; ids not found in
     * downloadRequests are ignored.
     */
    private final class RequestCallbacks implements IRequestProgressListener, IRequestRedirectionListener, IRequestStateChangeListener {

        @Override
        public int onProgressChanged(int reqId, final long downloaded, final long total) {
            // Only main-file requests are handled, and the work goes to the executor while the
            // lock covers just lookup and submission. The return is total / 1000, e.g. 50,000 for
            // 50,000,000 bytes, and 0 for every other request.
            int requestTimeout = 0;
            synchronized (downloadRequests) {
                final HSSDownloadRequest request = downloadRequests.get(reqId);
                if (request != null) {
                    if (request.requestType == RequestType.RequestTypeMainFile) {
                        executor.execute(new Runnable() {

                            @Override
                            public void run() {
                                final HSSDownload d = request.download;
                                if (request.requestType == RequestType.RequestTypeMainFile) {
                                    d.setDownloaded(downloaded);
                                    if (d.getSize() == 0) {
                                        d.setSize(total);
                                    }

                                    etaTool.addEntryForId((int) d.getId(), downloaded, total);
                                    d.setRemainingTime(etaTool.getETAForId((int) d.getId()));
                                    // Percent comes from the callback totals, e.g. 25,000,000 of
                                    // 100,000,000 bytes gives 25.0.
                                    d.setPercentComplete(100 * (double) downloaded / total);

                                    // Once over 500 KiB are on disk, a download without a slice
                                    // and with unchecked protection scans the first 500 KiB for a
                                    // DRM header; current bit 8 prevents a second scan and bit
                                    // 1024 records that it ran.
                                    boolean needCheck = false;
                                    synchronized (d) {
                                        if (!d.hasProperty(2L) && !d.hasProperty(1024L) && downloaded > 500 * 1024
                                                && !d.hasCurrent(8L)) {
                                            d.setCurrent(8L);
                                            needCheck = true;
                                        }
                                    }
                                    if (needCheck) {
                                        byte[] pc = HSSUtils.getDataAtPath(getMainFilePath(d), 500 * 1024);
                                        byte[] headBytes = extractDrmHeader(pc);
                                        if (headBytes != null) {
                                            d.setProtectionType(2);
                                            d.setProperty(2048L);
                                        }

                                        d.setProperty(1024L);
                                        d.clearCurrent(8L);
                                    }

                                    for (HSSDownloadListener l : getDownloadListeners()) {
                                        l.onDownloadProgressChanged(d, downloaded, total, 100 * (double) downloaded / total);
                                    }
                                }
                            }
                        });
                        requestTimeout = (int) (total / 1000);
                    }
                }
            }
            return requestTimeout;
        }

        @Override
        public void onRequestComplete(int reqId, final byte[] data, final String path, final Header[] headers) {
            // The entry is removed before processing, so a repeat callback for the id, or one
            // after interruptDownload removed it, does nothing.
            HSSLog.d("HSSDownloadManager", "onRequestComplete: " + reqId);
            final HSSDownloadRequest request;
            synchronized (downloadRequests) {
                request = downloadRequests.remove(reqId);
            }
            if (request != null) {
                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        handleRequestComplete(HSSDownloadManager.this, request, data, path, headers);
                    }

                });
            }
        }

        @Override
        public void onRequestError(int reqId, RequestErrors error, String message, byte[] data, Header[] headers) {
            // Cancelled requests are ignored. Others are wrapped with what 0 and the error's
            // ordinal in extra, which handleRequestError maps back to a detail code.
            HSSLog.d("HSSDownloadManager", "onRequestError: " + reqId);
            if (error == RequestErrors.CANCELLED) {
                return;
            }

            final HSSDownloadRequest r;
            synchronized (downloadRequests) {
                r = downloadRequests.remove(reqId);
            }
            if (r != null) {
                handleRequestError(HSSDownloadManager.this, r, new HSSError(0, error != null ? error.ordinal() : -1, "Network error"));
            }
        }

        @Override
        public void onRequestStarted(int reqId, final String path) {
            // Resets the ETA history when a main-file transfer starts.
            final HSSDownloadRequest request;
            synchronized (downloadRequests) {
                request = downloadRequests.get(reqId);
            }
            if (request != null) {
                if (request.requestType == RequestType.RequestTypeMainFile) {
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            HSSDownload d = request.download;
                            if (request.requestType == RequestType.RequestTypeMainFile) {
                                etaTool.initializeForId((int) d.getId());
                            }
                        }
                    });
                }
            }
        }

        @Override
        public boolean onRedirectionPossible(int requestId, int type, String url) {
            // For type-2 playlist requests the redirect target is stored on playlist 0, used later
            // for segment URLs and the manifest recheck; the redirect is always allowed.
            HSSLog.d("HSSDownloadManager", "on redirection possible for request " + requestId + " to url " + url);
            final HSSDownloadRequest request;
            synchronized (downloadRequests) {
                request = downloadRequests.get(requestId);
            }
            if (request != null) {
                HSSDownload download = request.download;
                if (request.requestType == RequestType.RequestTypePlaylist) {
                    if (download.getFragmentationType() == 2) {
                        download.getPlaylists().get(0).redirectedUri = url;
                        HSSLog.d("HSSDownloadManager", "playlist is redirected to " + url);
                    }
                }
            }

            return true;
        }
    }

    private final class LibraryStatusHandler implements FingerprintCallback {
        @Override
        public void onLibraryStatusChanged(int status, Object result) {
            // Status 3 relaunches active downloads of protection type 2, which were waiting for
            // certificates; status 4 counts a license failure with code 15 for each.
            if (status == 3) {
                List<HSSDownload> copy = getActiveDownloads();
                for (HSSDownload d : copy) {
                    if (d.isProtected() && d.getProtectionType() == 2) {
                        scheduleLaunch(d);
                    }
                }
            } else if (status == 4) {
                List<HSSDownload> copy = getActiveDownloads();
                for (HSSDownload d : copy) {
                    if (d.isProtected() && d.getProtectionType() == 2) {
                        addFailure(d, 8L, 15, "Could not get drm certificates");
                    }
                }
            }
        }
    }

    private final class FingerprintHandler implements FingerprintObserver {
        @Override
        public void onFingerprintCompleted(boolean success) {
            // Relaunches active protected downloads when the security manager reports the
            // fingerprint accepted, otherwise counts a license failure with code 16 for each.
            if (HSSSecurityManager.getInstance().isFingerprintAccepted()) {
                List<HSSDownload> copy = getActiveDownloads();
                for (HSSDownload d : copy) {
                    if (d.isProtected()) {
                        scheduleLaunch(d);
                    }
                }
            } else {
                List<HSSDownload> copy = getActiveDownloads();
                for (HSSDownload d : copy) {
                    if (d.isProtected()) {
                        addFailure(d, 8L, 16, "Could not send fingerprint or fingerprint not accepted");
                    }
                }
            }
        }

        @Override
        public void onServerPublicKeyCompleted(boolean success) {
            // Downloads still waiting for their play request (no bit 1) are relaunched when the
            // key arrived, or charged a play failure with code 17.
            List<HSSDownload> copy = getActiveDownloads();
            for (HSSDownload d : copy) {
                if (!d.hasProperty(1L)) {
                    if (success) {
                        scheduleLaunch(d);
                    } else {
                        addFailure(d, 12L, 17, "could not get server public key");
                    }
                }
            }
        }
    }

    /**
     * Same bookkeeping as RequestCallbacks for service requests: the entry is removed under the
     * lock and processed on the executor.
     */
    private final class ServiceRequestCallbacks implements HSSRequestListener {
        @Override
        public void onHSSRequestComplete(int reqId, final byte[] data, final String path) {
            synchronized (serviceRequests) {
                final HSSDownloadRequest r = serviceRequests.remove(reqId);
                if (r != null) {
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            handleRequestComplete(HSSDownloadManager.this, r, data, path, null);
                        }

                    });
                }
            }
        }

        @Override
        public void onHSSRequestError(int reqId, final HSSError error) {
            synchronized (serviceRequests) {
                final HSSDownloadRequest r = serviceRequests.remove(reqId);
                if (r != null) {
                    executor.execute(new Runnable() {

                        @Override
                        public void run() {
                            handleRequestError(HSSDownloadManager.this, r, error);
                        }

                    });
                }
            }
        }
    }

    /**
     * Handle completed requests
     * 
     * @param request
     */
    static void handleRequestComplete(HSSDownloadManager dm, HSSDownloadRequest request, byte[] data, String path, Header[] headers) {
        // Routes a finished request by its phase; each successful branch ends with scheduleLaunch
        // so the download proceeds, and problems go through addFailure.
        HSSLog.d("HSSDownloadManager", "handle request complete for download " + request.download.getId());
        HSSDownload d = request.download;
        switch (request.requestType) {
            case RequestTypePlaylist:
                switch(d.getFragmentationType()) {
                    case 2:
                        dm.parseSmoothManifest(d, data);
                        break;
                    case 3:
                        dm.createSegmentsFromHeaders(d, headers);
                        break;
                    case 4:
                        dm.parseDashManifest(d, data);
                        break;
                    default:
                        break;
                }
                break;
            case RequestTypePlay:
                HSSLog.d("HSSDownloadManager", "process play or replay");
                try {
                    String strResult = new String(data);
                    String[] params = strResult.split("\n");
                    if (params.length > 0 && "ok".equalsIgnoreCase(params[0])) {
                        if (params.length > 1) {
                            d.setMainUrl(params[1]);
                            if (!TextUtils.isEmpty(d.getMainUrl())) {
                                d.clearProperty(32L);
                            }
                        }
                        if (params.length > 2) {
                            d.setSliceUrl(params[2]);
                            if (!TextUtils.isEmpty(d.getSliceUrl())) {
                                d.clearProperty(8L);
                                d.setProperty(2L);
                            }
                        }
                        // Run again because the main URL may have just been set and bit 2 may now
                        // be set.
                        detectFragmentationType(d);
                        if (params.length > 4) {
                            d.setLicenseUrl(params[4]);
                            if (!TextUtils.isEmpty(d.getLicenseUrl())) {
                                d.clearProperty(4096L);
                            }
                        }
                        if (params.length > 5) {
                            d.setLicenseCustomData(params[5]);
                        }
                        if (params.length > 6) {
                            d.setCID(params[6]);
                        }
                        if (params.length > 7) {
                            d.setFID(params[7]);
                        }
                        if (params.length > 9) {
                            String sizes = params[9];
                            String[] szs = sizes.split(";");
                            if (szs != null && szs.length > 0) {
                                try {
                                    d.setSize(Long.parseLong(szs[0]));
                                } catch (Exception e) {
                                    // continue
                                }
                            }
                        }
                        // Bit 1 now marks the URLs known and the play request finished.
                        d.setProperty(1L);
                        d.clearCurrent(1L);
                        dm.scheduleLaunch(d);
                    } else {
                        if (params.length > 0) {
                            String error;
                            int code = 0;
                            if (params.length > 0) {
                                error = params[0];
                                // An 'E' answer keeps its number as detail: 'E42' becomes code 42,
                                // anything else 0, and both count as a play failure.
                                if (error.startsWith("E")) {
                                    try {
                                        code = Integer.parseInt(error.substring(1), 10);
                                    } catch (Exception e) {
                                        // continue anyway
                                    }
                                }
                                dm.addFailure(d, 12L, 6, code);
                            } else {
                                dm.addFailure(d, 12L, 7, "No response from server");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dm.addFailure(d, 12L, 7, "wrong format of play from server: " + e.getMessage());
                }
                break;
            case RequestTypeSlice:
                HSSLog.d("HSSDownloadManager", "process slice for download " + d.getId() + " at path " + path);
                // download is complete, file is already saved in the right place
                byte[] pc = readProtectedFile(path);
                if (pc != null) {
                    boolean mustCheck = false;
                    HSSLog.d("HSSDownloadManager", "will check if protection was checked : " + d.hasProperty(1024L) + " and current "
                            + d.hasCurrent(8L));
                    // The protection check runs once per download: under the lock, only a caller
                    // that finds bit 1024 and current bit 8 both clear claims it.
                    synchronized (d) {
                        if (!d.hasProperty(1024L) && !d.hasCurrent(8L)) {
                            d.setCurrent(8L);
                            mustCheck = true;
                        }
                    }
                    d.setProperty(4L);
                    d.clearCurrent(2L);
                    if (mustCheck) {
                        HSSLog.d("HSSDownloadManager", "check download " + d.getId() + " piece for DRM header");
                        byte[] headBytes = extractDrmHeader(pc);
                        if (headBytes != null) {
                            HSSLog.d("HSSDownloadManager", "download " + d.getId() + " is PlayReady protected");
                            d.setProtectionType(2);
                            d.setProperty(2048L);
                        }
                        d.setProperty(1024L);
                        d.clearCurrent(8L);
                    } else {
                        HSSLog.d("HSSDownloadManager", "don't need to check protection");
                    }

                    dm.scheduleLaunch(d);
                } else {
                    HSSLog.e("HSSDownloadManager", "could not get slice data at path " + path);
                    // file is corrupt, delete it
                    try {
                        new File(path).delete();
                    } catch (Exception e) {
                        // ignore
                    }
                    dm.addFailure(d, 0L, 9, "Invalid slice received");
                }

                break;
            case RequestTypeMainFile:
                // Skipped for sliced downloads, whose slice is checked instead, and when
                // onProgressChanged already ran the check.
                boolean mustCheck = false;
                synchronized (d) {
                    if (!d.hasProperty(1024L) && !d.hasCurrent(8L) && !d.hasProperty(2L)) {
                        d.setCurrent(8L);
                        mustCheck = true;
                    }

                    d.clearCurrent(4L);
                    d.setProperty(64L);
                }
                if (mustCheck) {
                    // check whether the file is encrypted
                    byte[] pieceOfFile = HSSUtils.getDataAtPath(dm.getMainFilePath(d), 1024 * 500);
                    byte[] headBytes = extractDrmHeader(pieceOfFile);
                    if (headBytes != null) {
                        d.setProtectionType(2);
                        d.setProperty(2048L);
                    }
                    d.setProperty(1024L);
                    d.clearCurrent(8L);
                }
                dm.scheduleLaunch(d);
                break;
            case RequestTypeSegment:
                final PendingSegment ps = (PendingSegment) request.extra;
                HSSLog.i("HSSDownloadManager", "received segment " + ps.url + " for download " + d.getId());
                // download is complete, move the temporary file to its destination
                try {
                    // The temporary file is renamed to its hashed name; only success releases the
                    // segment, while a failed rename counts a segment failure with code 3.
                    File src = new File(path);
                    File dst = new File(joinPath(dm.getDownloadDirectory(d), ps.fileName));
                    if (src.renameTo(dst)) {
                        synchronized (dm.segmentQueues) {
                            ps.inProgress = false;
                        }
                        // For plain files (type 3) the first segment's file is scanned once for a
                        // DRM header; a found header is saved with the playlists and a step is
                        // scheduled so the license phase runs.
                        boolean check = false;
                        synchronized (d) {
                            if (d.getFragmentationType() == 3) {
                                if (!d.hasProperty(1024L) && !d.hasCurrent(8L)) {
                                    d.setCurrent(8L);
                                    check = true;
                                }
                            }
                        }
                        if (check) {
                            HSSLog.d("HSSDownloadManager", "Will check protection for download " + d.getId());
                            try {
                                HSSDownloadSegment segment = d.getPlaylists().get(0).segments.get(0);
                                String segmentFile = segment.rangeStart >= 0 ? CUtils.hash(segment.uri + segment.rangeStart + ":" + segment.rangeEnd, "UTF-8", "MD5") : CUtils.hash(segment.uri,
                                        "UTF-8", "MD5");
                                byte[] headbuffer = FileUtils.getFile(joinPath(dm.getDownloadDirectory(d), segmentFile));
                                byte[] header = extractDrmHeader(headbuffer);
                                if (header != null) {
                                    d.setProtectionType(2);
                                    d.setProperty(2048L);
                                    d.addDRMHeader(header);
                                    savePlaylists(d);
                                    dm.scheduleLaunch(d);
                                }
                                d.setProperty(1024L);
                            } catch (Exception e) {
                                HSSLog.e("HSSDownloadManager", "error checking for protection of download " + d.getId());
                            } finally {
                                d.clearCurrent(8L);
                            }
                        }
                        boolean active;
                        synchronized (dm.activeDownloads) {
                            active = dm.activeDownloads.contains(d);
                        }
                        // Only an active download feeds its next segments; an interrupted one
                        // keeps its queue for later.
                        if (active) {
                            dm.launchPendingSegments(d);
                        }
                    } else {
                        throw new Exception("could not rename");
                    }
                } catch (Exception e) {
                    dm.addFailure(d, 20L, 3, "Could not move temporary file to destination folder");
                }

                break;
            case RequestTypeLicense:
                dm.processLicenseResponse(d, data);
                break;
            case RequestTypeHLSKey:
                ((Integer) request.extra).intValue();
                throw new UnsupportedOperationException();
            default:
                throw new AssertionError("not all cases were handled");
        }
    }

    /**
     * Maps the error to a detail code and charges the failure to the request's phase. A null error
     * or what != 0 gives 1; request errors map FILE_IO_ERROR to 3, NOT_ENOUGH_SPACE_ERROR to 2,
     * everything else to 1.
     */
    static void handleRequestError(HSSDownloadManager dm, HSSDownloadRequest request, HSSError error) {
        HSSLog.d("HSSDownloadManager", "handle request error for download " + request.download.getId());
        HSSDownload d = request.download;
        int info;
        if (error == null || error.what != 0) {
            info = 1;
        } else {
            try {
                RequestErrors e = RequestErrors.values()[error.extra];
                switch (e) {
                    case FILE_IO_ERROR:
                        info = 3;
                        break;
                    case NOT_ENOUGH_SPACE_ERROR:
                        info = 2;
                        break;
                    default:
                        info = 1;
                        break;
                }
            } catch (Exception e) {
                info = 1;
            }
        }

        switch (request.requestType) {
            case RequestTypePlaylist:
                dm.addFailure(d, 16L, info, error);
                break;
            case RequestTypePlay:
                dm.addFailure(d, 12L, info, error);
                break;
            case RequestTypeSlice:
                dm.addFailure(d, 0L, info, error);
                break;
            case RequestTypeMainFile:
                // a request that ran for more than 15 seconds resets the failure count
                if ((System.currentTimeMillis() - request.timestamp) > 15 * 1000) {
                    // Example: a main file failing after 20 s with two earlier failures ends at
                    // count 1 instead of 3, so it keeps retrying.
                    d.clearFail(4L);
                }
                dm.addFailure(d, 4L, info, error);
                break;
            case RequestTypeSegment:
                // The segment is released so a later scan requests it again; segment failures use
                // code 1 whatever the mapped value.
                synchronized (dm.segmentQueues) {
                    PendingSegment segment = (PendingSegment) request.extra;
                    segment.inProgress = false;
                }
                if ((System.currentTimeMillis() - request.timestamp) > 15 * 1000) {
                    d.clearFail(20L);
                }
                dm.addFailure(d, 20L, 1, error);
                break;
            case RequestTypeLicense:
            // License and key failures always use code 1.
            case RequestTypeHLSKey:
                dm.addFailure(d, 8L, 1, error);
                break;
            default:
                throw new AssertionError("Did not handle all error cases");
        }
    }
}
