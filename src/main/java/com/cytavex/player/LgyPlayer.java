/*
 * Wraps a native media player, reached through the integer handle in mPlayerContext, behind an API
 * shaped like MediaPlayer's. The constructor creates the handle. A typical caller then runs open,
 * setDisplay and start, and finally calls release, which sets the handle to 0. After that, every
 * method that calls checkPlayerContext throws IllegalStateException. Events passed to onEvent are
 * queued on a Handler and translated in handleEvent into calls on the registered MediaPlayer-style
 * and custom listeners. As a SurfaceHolder.Callback, it tracks the active surface and can draw one
 * of four ARGB bitmap buffers onto it, redrawing the last one when the surface changes.
 */
package com.cytavex.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the callback of the holder given to setDisplay, so surface create, change
 * and destroy events reach the methods at the end of the class.
 */
public class LgyPlayer implements SurfaceHolder.Callback
{
	/**
	 * Keys for setParam(key, val), which forwards the pair to the native player; every value is
	 * passed as a String.
	 */
	public static final String PARAM_CACHE_FOLDER = "cache_folder";
	public static final String PARAM_PIXELS_LIMIT = "pixels_limit";
	public static final String PARAM_LGYSLICE_IV = "slice_IV";
	public static final String PARAM_LGYSLICE_KEY = "slice_key";
	public static final String PARAM_START_LOW_QUALITY = "start_low_profile";
	public static final String PARAM_START_QUALITY = "max_initial_bitrate";
	public static final String PARAM_FORCE_VIDEO_LEVEL = "force_video_level";
	public static final String PARAM_FORCE_AUDIO_LEVEL = "force_audio_level";
	public static final String PARAM_STREAMING_MAX_HEIGHT = "max_height";
	public static final String PARAM_STREAMING_MAX_WIDTH = "max_width";
	public static final String PARAM_STREAMING_BANDWIDTH_FRACTION = "bandwidth_fraction";
	public static final String PARAM_STREAMING_MAX_VIDEO_BITRATE = "max_video_bitrate";
	public static final String PARAM_USER_AGENT = "user_agent";
	
	/**
	 * The constructors set this to the app's files directory with a trailing slash.
	 */
	protected static final String PARAM_DATA_FOLDER = "data_path";
		
	
	/**
	 * Sent as the what argument of OnInfoListener.onInfo when a track change completes, with arg1
	 * as the extra.
	 */
	public static final int INFO_TRACK_CHANGE_COMPLETED = 0x300;
	
	/**
	 * setPosition(long) counts only a native result of 0, the same value as RESULT_OK, as success.
	 */
	public static final int RESULT_OK = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_FILE_IO = 2;
	public static final int ERROR_FORMAT_UNKNOWN = 3;
	public static final int ERROR_CODEC_UNKNOWN = 4;
	public static final int ERROR_NOT_INITIALIZED = 5;
	public static final int ERROR_NOT_PREPARED = 6;
	public static final int ERROR_NOT_PLAYING = 7;
	public static final int ERROR_DRM = 8;

	private static final String EXCEPTION_NOT_INITIALIZED = "Player is not initialized";
	
	/**
	 * Values of the what argument to onEvent. handleEvent maps most of them to listener calls.
	 * onEvent handles DISPLAY_SUBTITLE itself and puts SET_SURFACE_SIZE at the front of the queue.
	 */
	protected static final int EVENT_TYPE_ERROR = 1;
	protected static final int EVENT_TYPE_OPEN_COMPLETE = 2;
	protected static final int EVENT_TYPE_END_OF_STREAM = 3;
	protected static final int EVENT_TYPE_BUFFERING_START = 4;
	protected static final int EVENT_TYPE_BUFFERING_END = 5;
	protected static final int EVENT_TYPE_BUFFERING_UPDATE = 6;
	protected static final int EVENT_TYPE_VIDEO_SIZE_CHANGED = 7;
	protected static final int EVENT_TYPE_DISPLAY_SUBTITLE = 8;
	protected static final int EVENT_TYPE_HIDE_SUBTITLE = 9;
	protected static final int EVENT_TYPE_AUDIO_LEVEL_CHANGED = 10;
	protected static final int EVENT_TYPE_VIDEO_LEVEL_CHANGED = 11;
	protected static final int EVENT_TYPE_TRACK_CHANGE_COMPLETED = 12;
	protected static final int EVENT_TYPE_INFO = 15;
	protected static final int EVENT_TYPE_SET_SURFACE_SIZE = -123;
	
	/**
	 * Receives EVENT_TYPE_INFO events, with arg1 as what, arg2 as extra and the event object
	 * passed through unchanged.
	 */
	public interface ExtraInfoListener
	{
		public static final int EXTRA_INFO_IP_ADDRESS = 256;	// = 0x100
		public static final int EXTRA_INFO_FRAME_DROPPED = 512; // = 0x200
		public void onExtraInfo(int what, int extra, Object obj);
	}
	
	/**
	 * onShowSubtitle gets the subtitle fetched in onEvent; onHideSubtitle gets the event's arg1 as
	 * the id.
	 */
	public interface OnSubtitleEventListener
	{
		public void onShowSubtitle(LgySubtitle subtitle);
		public void onHideSubtitle(int id);
	}
	
	public interface OnSEIMetadataListener
	{
		public void onSEIUserDataReceived(byte[] uuid, byte[] data);
	}
	
	/**
	 * Both callbacks receive arg1 as stream and arg2 as level from the level-changed events.
	 */
	public interface AdaptiveStreamingListener
	{
		public void onNewVideoLevelSelected(int stream, int level);
		public void onNewAudioLevelSelected(int stream, int level);
	}
	
	/**
	 * Any of these may be null. handleEvent checks each one before calling it and passes null
	 * wherever a MediaPlayer argument is expected.
	 */
	protected MediaPlayer.OnPreparedListener mPreparedListener = null;
	protected MediaPlayer.OnErrorListener mErrorListener = null;
	protected MediaPlayer.OnCompletionListener mCompleteListener = null;
	protected MediaPlayer.OnBufferingUpdateListener mBufferingListener = null;
	protected MediaPlayer.OnVideoSizeChangedListener mVideoSizeChanged = null;
	protected MediaPlayer.OnInfoListener mInfoListener = null;
	protected ExtraInfoListener mExtraInfoListener = null;
	protected OnSubtitleEventListener mSubtitleListener = null;
	protected OnSEIMetadataListener mSEIListener = null;
	protected AdaptiveStreamingListener mAdaptiveListener = null;
	
	/**
	 * The current surface. setDisplay and surfaceCreated set it, and surfaceDestroyed clears it;
	 * renderBitmap draws into it.
	 */
	protected SurfaceHolder mHolder = null;
	/**
	 * Kept so that surfaceDestroyed can pass the same background color to the native side when it
	 * detaches the surface.
	 */
	private int mBackgroundColor = 0;
	private boolean mScreenOnWhilePlaying = true;
	
	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs this
	 * player, so every listener callback runs on that thread.
	 */
	private Handler mHandler = new Handler() 
	{
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		// surface size events are ignored while a surface is attached
    		if (msg.what != EVENT_TYPE_SET_SURFACE_SIZE || mHolder == null)
    			handleEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
    	}
    };
    
    /**
     * Native player handle. A value of 0 means the player was never initialized or has been
     * released.
     */
    protected int mPlayerContext = 0;
    
    /**
     * Four render slots indexed by bufferIndex; createBitmapWithSizeForIndex recycles a slot's old
     * bitmap before replacing it.
     */
    private Bitmap[] mRenderBitmaps = new Bitmap[4];
    
    protected CheckinManager mCheckinManager = null;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when drawBitmap scales it from mInRect to the
     * canvas-sized mOutRect.
     */
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Size of the last bitmap drawn, not of the canvas. renderBitmap compares each new bitmap
     * against it to decide whether to rebuild mInRect.
     */
    private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	private Rect mInRect = new Rect();
	private Rect mOutRect = new Rect();
	/**
	 * Slot of the last bitmap drawn, or -1 if none; surfaceChanged redraws only when this is 0 or
	 * more.
	 */
	private int mLastRenderedBitmap = -1;
    
	private static final String TAG = "LgyPlayer";
	/**
	 * VERSION and BUILD are sent with each usage report made in open.
	 */
	private static final String VERSION = "2.1.7";
	private static final String BUILD = "4c34669";
	@SuppressWarnings("unused")
	private static final String CLIENT = "Example_Client";
    
    static
    {
        // Runs once when the class is initialized; if the library cannot be loaded, this throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("lgyplayer");
    }
    
    public LgyPlayer(Context context)
    {
    	// Passes this instance and the context to the native side; the handle it returns is the
    	// first argument of every later native call.
    	mPlayerContext = initializePlayer(this, context);
    	
    	mCheckinManager = CheckinManager.getInstance(context);
    	
    	// Any exception in this setup is swallowed, so the player is still created, just without a
    	// data folder or pixel limit.
    	try
    	{
	    	File f = context.getFilesDir();
	    	if (!f.exists())
	    		f.mkdirs();
	    	
	    	String data = f.getAbsolutePath() + "/";
	    	setParam(mPlayerContext, PARAM_DATA_FOLDER, data);
	    	
	    	// set pixel limit
	    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    	// needs 4 bytes per pixel (rgba)
	    	long pixel_limit = (((long)dm.widthPixels * dm.heightPixels * 4));
	    	// Example: a 1080x1920 display gives 1080*1920*4 = 8,294,400. The cast makes the
	    	// multiplication run in 64 bits.
	    	setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf(pixel_limit));
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * With forFree set to true, no native player is created and mPlayerContext stays 0, so each
     * checked method throws until the field becomes nonzero. Neither branch sets a pixel limit.
     */
    protected LgyPlayer(Context context, boolean forFree)
    {
    	mCheckinManager = CheckinManager.getInstance(context);

    	if (!forFree)
    	{
    		mPlayerContext = initializePlayer(LgyPlayer.this, context);
			
			try
			{
		    	File f = context.getFilesDir();
		    	if (!f.exists())
		    		f.mkdirs();
		    	
		    	String data = f.getAbsolutePath() + "/";
		    	setParam(mPlayerContext, PARAM_DATA_FOLDER, data);
			}
	    	catch (Exception e)
	    	{
	    	}
    	}
    }
    
    /**
     * Can be called more than once: a second call only logs. Zeroing the handle makes
     * checkPlayerContext throw afterwards and keeps finalize from freeing it again.
     */
    public void release()
    {
    	if (mPlayerContext == 0)
    	{
    		Log.d(TAG, "Player already released");
    	}
    	else
    	{
    		uninit(mPlayerContext);
    		mPlayerContext = 0;
    	}
    }
    
    private void checkPlayerContext()
    {
    	if (mPlayerContext == 0)
			throw new IllegalStateException(EXCEPTION_NOT_INITIALIZED);
    }
    
    /**
     * Checked: forwards wrapperContext to the native player unchanged.
     */
    public void setIOCallback(int wrapperContext)
    {
    	checkPlayerContext();
    	
    	setIOCallback(mPlayerContext, wrapperContext);
    }
    
    public void setDRMCallback(int callback, int wrapperContext)
    {
    	checkPlayerContext();
    	
    	setDRMCallback(mPlayerContext, callback, wrapperContext);
    }
    
    public int setProtection(int protectionId)
    {
    	checkPlayerContext();
    	
    	return setProtection(mPlayerContext, protectionId);
    }
    
    // return the resource itself (not file://)
    private static String cleanPath(String filename)
    {
    	String path = filename;
    	try 
    	{
			if (filename.startsWith("file://"))
			{
				File f;
				f = new File(filename.replace("file://", ""));
				path = f.getCanonicalPath().replace("file://", "");
			}
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	return path;
    }
    
    public int open(String url, boolean assetMediaFile)
    {
    	checkPlayerContext();
		
    	// A usage report is made on every call to open, before the native open runs.
    	mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_PLAYER, VERSION, BUILD, null, false);
    	String path = LgyPlayer.cleanPath(url);
    	
    	return open(mPlayerContext, path, assetMediaFile);
    }
    
    /**
     * Removes this callback from the previous holder so that only one holder drives the surface
     * callbacks. Passing null detaches the display, while the color is still stored and sent to
     * the native side.
     */
    public void setDisplay(SurfaceHolder holder, int width, int height, int backgroundColor)
    {
		checkPlayerContext();
    	
		if (mHolder != null)
		{
			mHolder.removeCallback(this);
		}
		
		mHolder = holder;
		
		if (mHolder != null)
		{
			mHolder.addCallback(this);
			// Applies the current keep-screen-on setting to the new holder.
			mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
		}
		mBackgroundColor = backgroundColor;
    	
		if (mPlayerContext != 0)
			setSurface(mPlayerContext, holder, width, height, backgroundColor);
    }
    
    public int start()
    {
    	checkPlayerContext();
    	return start(mPlayerContext);
    }
    
    public int pause()
    {
    	checkPlayerContext();
		return pause(mPlayerContext);
    }
    
    public int stop()
    {
    	checkPlayerContext();
		return stop(mPlayerContext);
    }

    /**
     * Unlike start, pause and stop, these getters and setters skip checkPlayerContext, so after
     * release they pass handle 0 to the native side.
     */
    public int getVideoWidth() 
    {
    	return getVideoWidth(mPlayerContext);
    }
    
    public int getVideoHeight() 
    {
    	return getVideoHeight(mPlayerContext);
    }
    
    public double getPictureAspectRatio()
    {
    	return getPictureAspectRatio(mPlayerContext);
    }
    
    public double getSampleAspectRatio()
    {
    	return getSampleAspectRatio(mPlayerContext);
    }
    
    public long getPosition()
    {
    	return getPosition(mPlayerContext);
    }
    
    /**
     * Returns true only when the native call returns 0.
     */
    public boolean setPosition(long timestamp)
    {
    	return (setPosition(mPlayerContext, timestamp) == 0);
    }
    
    public boolean seekTo(long timestamp)
    {
    	return setPosition(timestamp);
    }
    
    public long getDuration()
    {
    	return getDuration(mPlayerContext);
    }
    
    public LgyTrack[] getTracks()
    {
    	return getTracks(mPlayerContext);
    }
    
    public boolean selectTrack(LgyTrack.TrackType trackType, int trackNumber)
    {
    	// The native side receives the enum ordinal, so its track-type numbers follow the
    	// declaration order of LgyTrack.TrackType.
    	return selectTrack(mPlayerContext, trackType.ordinal(), trackNumber);
    }
    
    public int getSelectedTrackIndex(LgyTrack.TrackType trackType)
    {
    	return getSelectedTrack(mPlayerContext, trackType.ordinal());
    }
    
    public boolean isPlaying()
    {
    	return isPlaying(mPlayerContext);
    }
    
    public int setParam(String key, String val)
    {
    	return setParam(mPlayerContext, key, val);
    }
    
    /**
     * Each listener setter replaces the stored listener, and null turns that callback off;
     * handleEvent reads the fields when a queued message is handled, not when it was posted.
     */
    public void setOnSubtitleEventListener(OnSubtitleEventListener listener)
    {
    	mSubtitleListener = listener;
    }
    
    public void setOnSEIMetadataListener(OnSEIMetadataListener listener)
    {
    	mSEIListener = listener;
    }
    
    public void setAdaptiveStreamingListener(AdaptiveStreamingListener listener)
    {
    	mAdaptiveListener = listener;
    }
    
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
	{
		mPreparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
	{
		mErrorListener = listener;
	}
	
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
	{
		mInfoListener = listener;
	}
    
    public void setExtraInfoListener(ExtraInfoListener listener)
    {
    	mExtraInfoListener = listener;
    }
    
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		mCompleteListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
	{
		mBufferingListener = listener;
	}

	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener)
	{
		mVideoSizeChanged = listener;
	}
    
    /**
     * Always returns 0. Except for subtitles, the work happens later on the Handler's thread, not
     * on the thread that calls onEvent.
     */
    protected int onEvent(int what, int arg1, int arg2, Object object)
    {
    	// convert LgyPlayer events to MediaPlayer events so that this class behaves like a MediaPlayer (see MediaPlayer doc)
    	Message msg = mHandler.obtainMessage(what, arg1, arg2, object);
    	// Goes to the front of the queue so that a surface resize is handled before events already
    	// waiting.
    	if (what == EVENT_TYPE_SET_SURFACE_SIZE)
    		mHandler.sendMessageAtFrontOfQueue(msg); // send this message ahead 
    	else if (what == EVENT_TYPE_DISPLAY_SUBTITLE)
    	{
    		// get subtitle now
    		if (mSubtitleListener != null)
    		{
    			// The subtitle is fetched on the calling thread with arg1 as its id, so it is read
    			// when the event arrives; when no listener is set, the event is dropped.
    			LgySubtitle subtitle = getCurrentSubtitle(mPlayerContext, arg1);
    			postSubtitle(subtitle);
    		}
    	}
    	else
    	{
    		// queue event normally
    		mHandler.sendMessage(msg);
    	}
		return 0;
    }
    
    /**
     * The listener is checked again inside run because it may be cleared between posting and
     * running.
     */
    private void postSubtitle(final LgySubtitle subtitle)
    {
    	mHandler.post(new Runnable()
		{
			
			@Override
			public void run()
			{
				if (mSubtitleListener != null)
	    				mSubtitleListener.onShowSubtitle(subtitle);
				
			}
		});
    }
    
    /**
     * An unknown what, and DISPLAY_SUBTITLE or SET_SURFACE_SIZE, which have no case here, produce
     * no callback.
     */
    private void handleEvent(int what, int arg1, int arg2, Object object)
    {
    	switch (what)
    	{
    		case EVENT_TYPE_ERROR:
    			if (mErrorListener != null)
    				mErrorListener.onError(null, arg1, arg2);
    			break;
    		case EVENT_TYPE_OPEN_COMPLETE:
    			if (mPreparedListener != null)
    				mPreparedListener.onPrepared(null);
    			break;
    		case EVENT_TYPE_END_OF_STREAM:
    			if (mCompleteListener != null)
    				mCompleteListener.onCompletion(null);
    			break;
    		case EVENT_TYPE_BUFFERING_START:
    			// Buffering start is reported as 0 percent and buffering end as 100;
    			// BUFFERING_UPDATE passes arg1 as the percentage.
    			if (mBufferingListener != null)
    				mBufferingListener.onBufferingUpdate(null, 0);
    			break;
    		case EVENT_TYPE_BUFFERING_END:
    			if (mBufferingListener != null)
    				mBufferingListener.onBufferingUpdate(null, 100);
    			break;
    		case EVENT_TYPE_BUFFERING_UPDATE:
    			if (mBufferingListener != null)
    				mBufferingListener.onBufferingUpdate(null, arg1);
    			break;
    		case EVENT_TYPE_VIDEO_SIZE_CHANGED:
    			if (mVideoSizeChanged != null)
    				mVideoSizeChanged.onVideoSizeChanged(null, arg1, arg2);
    			break;
    		case EVENT_TYPE_HIDE_SUBTITLE:
    			if (mSubtitleListener != null)
    				mSubtitleListener.onHideSubtitle(arg1);
    			break;
    		case EVENT_TYPE_VIDEO_LEVEL_CHANGED:
    			if (mAdaptiveListener != null)
    				mAdaptiveListener.onNewVideoLevelSelected(arg1, arg2);
    			break;
    		case EVENT_TYPE_AUDIO_LEVEL_CHANGED:
    			if (mAdaptiveListener != null)
    				mAdaptiveListener.onNewAudioLevelSelected(arg1, arg2);
    			break;
    		case EVENT_TYPE_TRACK_CHANGE_COMPLETED:
    			// translate into an INFO_TRACK_CHANGE_COMPLETED info event
    			if (mInfoListener != null)
    				mInfoListener.onInfo(null, INFO_TRACK_CHANGE_COMPLETED, arg1);
    			break;
    		case EVENT_TYPE_INFO:
    			if (mExtraInfoListener != null)
    				mExtraInfoListener.onExtraInfo(arg1, arg2, object);
    			break;
    	}
    }
    
    /**
     * bufferIndex must be 0 to 3. The new bitmap is ARGB_8888, so a 640x360 buffer takes 640*360*4
     * = 921,600 bytes.
     */
    private Bitmap createBitmapWithSizeForIndex(int bufferIndex, int width, int height)
    {
    	if (mRenderBitmaps[bufferIndex] != null)
    	{
    		mRenderBitmaps[bufferIndex].recycle();
    		mRenderBitmaps[bufferIndex] = null;
    	}
    	
    	mRenderBitmaps[bufferIndex] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	return mRenderBitmaps[bufferIndex];
    }
    
    /**
     * Synchronized on this, like the redraw in surfaceChanged, so the two never lock the canvas at
     * once. Exceptions, including a null mHolder or an empty slot, are caught and logged, so
     * nothing is drawn.
     */
    private void renderBitmap(int bufferIndex)
    {
    	synchronized (this)
    	{
    		Canvas c = null;
    		try
    		{
	    		// When the bitmap size differs from the last one, mInRect is reset to cover the
	    		// whole bitmap, for example 0,0 to 1280,720.
	    		if (mSurfaceWidth == 0 || mSurfaceHeight == 0 || mSurfaceWidth != mRenderBitmaps[bufferIndex].getWidth() || mSurfaceHeight != mRenderBitmaps[bufferIndex].getHeight())
	    		{
	    			mSurfaceWidth = mRenderBitmaps[bufferIndex].getWidth();
	    			mSurfaceHeight = mRenderBitmaps[bufferIndex].getHeight();
	    			mInRect.left = 0;
	    			mInRect.top = 0;
	    			mInRect.right = mSurfaceWidth;
	    			mInRect.bottom = mSurfaceHeight;
	    		}

	    		c = mHolder.lockCanvas();
	    		if (c != null)
	    		{
	    			// Recorded only when a canvas was obtained, so surfaceChanged redraws the last
	    			// frame that actually reached the surface.
	    			mLastRenderedBitmap = bufferIndex;
	    			// get the out Rect
		    		mOutRect.left = 0;
		    		mOutRect.right = 0;
		    		mOutRect.right = c.getWidth();
		    		mOutRect.bottom = c.getHeight();
		    		
		    		// erase canvas
		    		c.drawColor(Color.BLACK);
		    		// draw image
		    		c.drawBitmap(mRenderBitmaps[bufferIndex], mInRect, mOutRect, mPaint);
	    		}
    		}
    		catch (Exception e)
    		{
    			Log.e(TAG, "error in rendering bitmap");
    			e.printStackTrace();
    		}
    		finally
    		{
    			// unlockCanvasAndPost is called only for a canvas that was locked; calling it
    			// without a lock would throw.
    			if (c != null)
    			{
    				try
        			{
	    				mHolder.unlockCanvasAndPost(c);
        			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}
    			}
    		}
    	}
    }
    
    /**
     * Takes effect at once on the current holder and on any holder later set through setDisplay or
     * surfaceCreated.
     */
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
    	mScreenOnWhilePlaying = screenOn;
    	
    	if (mHolder != null)
			mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
    }
    
    /**
     * Captures mHolder at call time; posting at the front of the queue lets setFixedSize run
     * before events already waiting.
     */
    private void setSurfaceSize(int w, int h) 
    {
    	SetSurfaceSizeRunnable runnable = new SetSurfaceSizeRunnable(mHolder, w, h);
		mHandler.postAtFrontOfQueue(runnable);
	}
    
    /**
     * Holds its own copy of the holder, so a later change to mHolder does not redirect a resize
     * already posted.
     */
    private class SetSurfaceSizeRunnable implements Runnable 
    {
    	private int w, h;
    	private SurfaceHolder holder;
    	
    	public SetSurfaceSizeRunnable(SurfaceHolder holder, int width, int height) 
    	{
    		w = width;
    		h = height;
    		this.holder = holder;
		}
    	
		@Override
		public void run() 
		{
			holder.setFixedSize(w, h);
		}
    }
    
    // native methods
    private static native LgySubtitle getCurrentSubtitle(int context, int id);

	/**
	 * Each native method takes the handle from initializePlayer as its first argument; the public
	 * wrappers above pass mPlayerContext.
	 */
	private static native long getDuration(int context);

	private static native double getPictureAspectRatio(int context);

	private static native long getPosition(int context);

	private static native double getSampleAspectRatio(int context);
	
	private static native LgyTrack[] getTracks(int context);
	
	private static native boolean selectTrack(int context, int trackType, int trackNumber);
	
	private static native int getSelectedTrack(int context, int trackType);

	private static native int getVideoHeight(int context);

	private static native int getVideoWidth(int context);

	private static native int initializePlayer(LgyPlayer mediaPlayer, Context context);

	private static native boolean isPlaying(int context);

	private static native int open(int context, String path, boolean assetMediaFile);

	private static native int pause(int context);
	
	protected static native int setParam(int context, String key, String val);

	private native void setSurface(int context, SurfaceHolder holder, int width, int height, int backgroundColor);

	private static native int start(int context);

	private static native int stop(int context);

	private static native void uninit(int context);
	
	protected static native String get_client_name();
	
	public static native String getVersionName();
	
	public static native void setLogsEnabled(boolean enable);
	
	private static native void setLibCallback(int context);
	
	private static native int setPosition(int context, long pos);
	
	private static native void setIOCallback(int context, int wrapperContext);

	private static native void setDRMCallback(int context, int callback, int wrapperContext);

	private static native int setProtection(int context, int protectionId);

	/**
	 * Ignores holders other than the current one. It redraws the last frame scaled to the new
	 * canvas size without clearing the canvas first, reusing mInRect from the last render.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height)
	{
		if (mHolder == holder)
		{
			if (mLastRenderedBitmap >= 0 && mRenderBitmaps[mLastRenderedBitmap] != null)
			{
				// redraw image on surface
				synchronized (this)
		    	{
		    		Canvas c = null;
		    		try
		    		{
			    		c = mHolder.lockCanvas();
			    		if (c != null)
			    		{
			    			// get the out Rect
				    		mOutRect.right = c.getWidth();
				    		mOutRect.bottom = c.getHeight();
				    		
				    		// draw image
				    		c.drawBitmap(mRenderBitmaps[mLastRenderedBitmap], mInRect, mOutRect, mPaint);
			    		}
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    		finally
		    		{
		    			if (c != null)
		    			{
		    				try
		        			{
			    				mHolder.unlockCanvasAndPost(c);
		        			}
			    			catch (Exception e)
			    			{
			    				e.printStackTrace();
			    			}
		    			}
		    		}
		    	}
			}
		}
		
	}

	/**
	 * Adopts whatever holder is created, even if it is not the one given to setDisplay.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mHolder = holder;
		holder.setKeepScreenOn(mScreenOnWhilePlaying);
	}

	/**
	 * mHolder is cleared before the call, so the native side gets a null surface of size 0x0 with
	 * the stored background color. From then on, the Handler passes SET_SURFACE_SIZE events on to
	 * handleEvent.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mHolder = null;
		
		if (mPlayerContext != 0)
			setSurface(mPlayerContext, mHolder, 0, 0, mBackgroundColor);
	}
	
	/**
	 * Frees the native player if release was never called.
	 */
	@Override
    protected void finalize() throws Throwable 
    {
		if (mPlayerContext != 0)
			uninit(mPlayerContext);
    	super.finalize();
    }
}
