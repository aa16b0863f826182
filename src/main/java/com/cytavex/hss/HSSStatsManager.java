/*
 * Buffers stat entries as URL-encoded lines, keeps a copy in the hss_logs file of the app's files
 * directory, and uploads them through RequestManager from its own looper thread. addLineToStats
 * filters each entry by level, appends it to logBuffer (or to pendingBuffer while an upload is in
 * flight), saves the file and queues a flush. flushStats sends all of logBuffer as one request and
 * starts an empty pendingBuffer. The request callbacks settle the upload: after an "ok" reply
 * pendingBuffer becomes the new logBuffer; otherwise its entries are appended back onto logBuffer.
 * The buffers and statsRequestId are shared between threads and guarded by the instance lock.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is a Singleton to keep a single buffered file append for stats collected
 * It will send the logs to the server asynchronously in a second thread.
 * 
 */
public class HSSStatsManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener {

	/**
	 * Set once by initialize(); getInstance() returns null until then.
	 */
	protected static HSSStatsManager sInstance = null;
	
	/**
	 * Unsent entries, separated by newlines; its whole content is the body of the next upload.
	 */
	private StringBuffer logBuffer = null;
	/**
	 * Created when an upload starts and nulled when it settles; holds entries added meanwhile so
	 * they are neither lost nor sent twice.
	 */
	private StringBuffer pendingBuffer = null;
	HSSConnectionManager connectionManager = HSSConnectionManager.getInstance();
	private Thread statsThread = null;
	private Handler statsHandler = null;
	private long lastSaveTime = 0, lastSuccessTime = 0;
	
	private final static int MSG_FLUSH = 0x1b2;
	/**
	 * -1 while no upload is in flight; otherwise the RequestManager sequence number that the
	 * callbacks compare against.
	 */
	private int statsRequestId = -1;
	private int defaultLogLevel = HSSAgent.getStatsLevel();
	/**
	 * The level in force is the greater of this and defaultLogLevel, so an override can raise the
	 * threshold but never lower it.
	 */
	private int logLevel = -1; // only used for override
	private String statsUrl = null;
	private Context context = null;
	private RequestManager requestManager = RequestManager.getInstance();
	private HSSAgent agent = null;
	
	
	protected HSSStatsManager(Context context, HSSAgent agent) {
		
		statsRequestId = -1;
		this.context = context;
		this.agent = agent;
		// The thread prepares a Looper and creates statsHandler on it, so every flush message runs
		// flushStats on this thread.
		statsThread = new Thread("HSSStatsThread") {
			
			@Override
			public final void run() {
				Looper.prepare();
				statsHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == MSG_FLUSH) {
							flushStats();
						}
						super.handleMessage(msg);
					}
				};
				
				// Wakes the constructor, which waits below, once statsHandler exists.
				synchronized (statsThread) {
					statsThread.notify();
				}
				
				Looper.loop();
			}
		};
		statsThread.setDaemon(true);

		// start() and wait() run under the lock the new thread needs before it can notify, so the
		// notify cannot come before the wait; loadLogs and scheduleFlush need statsHandler to be
		// set.
		synchronized (statsThread) {
			statsThread.start();
			
			try {
				statsThread.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		loadLogs();
		ConnectionChangeReceiver.getInstance().registerListener(this);
	}
	
	
	static HSSStatsManager getInstance() {
		return sInstance;
	}
	
	/**
	 * Only the first call creates the instance; later calls keep the first context and agent.
	 */
	static void initialize(Context context, HSSAgent agent) {
		if(sInstance == null) {
			sInstance = new HSSStatsManager(context, agent);
		}
	}
	
	/**
	 * Appends the saved file to logBuffer using the platform default charset; a read failure is
	 * printed and the buffer keeps what it had.
	 */
	private synchronized void loadLogs() {
		
		String pathToLogFile = context.getFilesDir().getAbsolutePath() + "/hss_logs";
		if(logBuffer == null)
			logBuffer = new StringBuffer();
		
		try {
			if(FileUtils.exists(pathToLogFile)) {
				byte[] data = FileUtils.getFile(pathToLogFile);
				logBuffer.append(new String(data));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		scheduleFlush();
	}
	
	/**
	 * Writes logBuffer followed by pendingBuffer, so entries added during an upload are also on
	 * disk.
	 */
	final synchronized void saveLogs() {
		try {
			String pathToLogFile = context.getFilesDir().getAbsolutePath() + "/hss_logs";
			StringBuffer toSave = new StringBuffer(logBuffer.toString());
			if(pendingBuffer != null) {
				toSave.append(pendingBuffer);
			}
			
			FileUtils.saveFile(pathToLogFile, toSave.toString().getBytes());
			lastSaveTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns statsUrl when it is set; otherwise it puts the host of HSSAgent.getHssUrl() and the
	 * service id into an https URL, e.g. host h and service id 42 give path /stat/clear on h with
	 * s=42. Any failure, such as a malformed base URL, returns null, and flushStats then retries
	 * later.
	 */
	private String buildStatsUrl() {
		
		String r = null;
		
		if(!TextUtils.isEmpty(statsUrl))
			return statsUrl;
		
		try {
			String baseStatsEndpointPath = "/stat/clear?e=stat&m=set&s=%s";
			
			String domain = new URL(HSSAgent.getHssUrl()).getHost();
			r = String.format("https://%s" + baseStatsEndpointPath, domain, HSSAgent.getHssServiceId());
		} catch (Exception e) {
			return null;
		}
		
		return r;
	}
	
	
	/**
	 * Does nothing while logBuffer is empty, and the next append queues a new flush. It starts an
	 * upload when none is in flight and a URL can be built. Otherwise it re-arms the flush two
	 * seconds later, so a busy upload or a missing URL is polled until it clears.
	 */
	final synchronized void flushStats() {
				
		// perform and sync the stats
		if(logBuffer == null || logBuffer.length() == 0)
			;
		else if(statsRequestId < 0 && buildStatsUrl() != null) {
						
			// Entries arriving from now on go here, because logBuffer's content is what is being
			// sent.
			pendingBuffer = new StringBuffer();
			
			requestManager.registerStateChangeListener(this);
			
			Map<String, String> defaultHeaders = new HashMap<String, String>();
			defaultHeaders.put("X-Lgy-Hss-Sdk-Version", "4.8.11(4829e5c)");
			
			int statsRequestTimeout = 0;
			// The returned id marks the upload as in flight, and addLineToStats then writes to
			// pendingBuffer.
			statsRequestId = requestManager.addRequest("stats", buildStatsUrl(), 1, logBuffer.toString().getBytes(), statsRequestTimeout, defaultHeaders);
		} else {
			// a request is in progress or no url is available: retry later
			statsHandler.removeMessages(MSG_FLUSH);
			// Removing first keeps at most one flush queued.
			statsHandler.sendEmptyMessageDelayed(MSG_FLUSH, 2 * 1000);
		}
	}
	
	/**
	 * Replaces any queued flush, including a delayed retry, with one that runs as soon as the
	 * stats thread is free.
	 */
	private void scheduleFlush() {
		statsHandler.removeMessages(MSG_FLUSH);
		statsHandler.sendEmptyMessage(MSG_FLUSH);
	}

	/**
	 * Null or empty lines are skipped, and a newline goes in front only when the buffer already
	 * holds text: appending "a" and then "b" to an empty buffer gives "a\nb".
	 */
	private static void appendLine(StringBuffer buffer, String line) {
		if(!TextUtils.isEmpty(line)) {
			if(buffer.length() > 0) {
				buffer.append('\n');
			}
			buffer.append(line);
		}
	}
	
	/**
	 * Method used to add a single log entry line to the local buffer
	 * @param level the level to save (entries with a level greater than the stats level will NOT be saved)
	 * @param nameValuePairs all parameters to save in the entry
	 */
	public void addLineToStats(int level, Map<String, String> nameValuePairs) {
		try {

			String entry = null;
			// Without pairs or without an HSSAuthentManager instance, entry stays null and
			// appendLine later drops it.
			if(nameValuePairs != null && nameValuePairs.size() != 0 && HSSAuthentManager.getInstance() != null) {
				StringBuffer lineBuffer = new StringBuffer();
				// Copied so the fields added below do not change the caller's map.
				Map<String, String> requestPairs = new HashMap<String, String>(nameValuePairs);			
				requestPairs.put("lgy-level", String.valueOf(level));
				// HSSAgent.getTime() divided by 1000, e.g. 1500000 becomes 1500.
				requestPairs.put("lgy-timestamp", String.valueOf(HSSAgent.getTime() / 1000));
				if(null != HSSAgent.getRomId())
					requestPairs.put("rom-id", HSSAuthentManager.getInstance().getRomId());
				if(null != HSSAuthentManager.getInstance() && null != HSSAuthentManager.getInstance().getStoredDeviceUuid())
					requestPairs.put("device-a", HSSAuthentManager.getInstance().getStoredDeviceUuid());
				if (!TextUtils.isEmpty(HSSAgent.getHssServiceId())) {
					requestPairs.put("s", HSSAgent.getHssServiceId());
				}
				requestPairs.put("v", "4.8.11(4829e5c)");
				
				// Joins URL-encoded key=value pairs with '&' in HashMap order, which is not fixed;
				// a value "x y" under key a becomes a=x+y.
				for(String key : requestPairs.keySet()) {
					
					if(lineBuffer.length() > 0) 
						lineBuffer.append('&');
					lineBuffer.append(URLEncoder.encode(key));
					lineBuffer.append('=');
					lineBuffer.append(URLEncoder.encode(requestPairs.get(key)));	
				}
				entry = lineBuffer.toString();
			}
			
			// Kept when level <= max(logLevel, defaultLogLevel): with defaultLogLevel 2 and no
			// override, levels up to 2 are kept and 3 is dropped.
			boolean isCurrentLevelOk = level <= (logLevel > defaultLogLevel ? logLevel : defaultLogLevel);
			if(!isCurrentLevelOk) {
				// don't save it with this agent's stats level
				HSSLog.w("HSSStatsManager", "ignoring line of stat : " + entry);
			} else {
				HSSLog.d("HSSStatsManager", "adding line of stat : " + entry);
				
				// either change the pendingBuffer or the main logBuffer
				
				synchronized (this) {
					StringBuffer toUse = null;
					// The content of an upload in flight must not change, so new entries go to
					// pendingBuffer.
					if(statsRequestId >= 0) {
						toUse = pendingBuffer;
					} else {
						toUse = logBuffer;
					}
					
					if(toUse == null) {
						HSSLog.e("HSSStatsManager", "toUse is null !!");
						return;
					}
					
					appendLine(toUse, entry);
				}
				
				// The file is written before a send is attempted, so the entry survives a process
				// exit; the flush is then queued.
				saveLogs();
				scheduleFlush();
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any connection change queues an immediate flush, so entries held while offline get sent.
	 */
	@Override
	public void onNewBearerCode(int bearerCode) {
		// we got a connection, try to send logs now
		scheduleFlush();
	}

	@Override
	public void onRequestStarted(int seqNumber, String requestName) {
		
	}

	/**
	 * Ignores results of other requests on the shared RequestManager. A first line equal to "ok",
	 * ignoring case, means the whole sent logBuffer was accepted; any other reply or an exception
	 * puts the entries added during the upload back behind the ones that were sent.
	 */
	@Override
	public synchronized void onRequestComplete(int seqNumber, byte[] responseData, String requestName,
			Header[] headers) {
		
		if(seqNumber == statsRequestId) {
			// this is the answer to our stats request
			
			try {
				String resString = new String(responseData);
				String[] resSplit = resString.split("\n");
				if(resSplit.length > 0 && resSplit[0].equalsIgnoreCase("ok")) {
					HSSLog.d("HSSStatsManager", "request stat success");
					
					
					synchronized (this) {
						// The sent content is dropped; only entries added during the upload
						// remain.
						logBuffer = pendingBuffer;
						pendingBuffer = null;
					}
				
					saveLogs();
					
					lastSuccessTime = System.currentTimeMillis();
					
				} else {
					HSSLog.e("HSSStatsManager", "request stat error");
					
					synchronized (this) {
						// Keeps the order: sent entries first, then the ones added during the
						// upload.
						appendLine(logBuffer, pendingBuffer.toString());
						pendingBuffer = null;
					}
					
					saveLogs();
				}
			} catch (Exception e) {
				e.printStackTrace();

				synchronized (this) {
					appendLine(logBuffer, pendingBuffer.toString());
					pendingBuffer = null;
				}
				
				saveLogs();
			}
			
			// Clearing the id lets flushStats start the next upload and sends new entries to
			// logBuffer again.
			statsRequestId = -1;
		}
	}

	/**
	 * Same handling as a rejected reply: the entries added during the upload go back behind
	 * logBuffer for the next attempt.
	 */
	@Override
	public synchronized void onRequestError(int seqNumber, RequestErrors reason,
			String message, byte[] response, Header[] headers) {

		if(seqNumber == statsRequestId) {
			// our log failed to be sent, keep using the current buffer
			HSSLog.e("HSSStatsManager", "request stat in error");
			
			synchronized (this) {
				appendLine(logBuffer, pendingBuffer.toString());
				pendingBuffer = null;
			}
			
			statsRequestId = -1;
			saveLogs();
		}
	}
	
}
