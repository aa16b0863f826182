/*
 * Wraps a native media player that handles DRM-protected content. The constructor creates the
 * native player context and passes in this instance. Native code then calls the private callbacks
 * below: to ask whether a module may start, to pick one of the loaded modules, to open and close
 * module sessions, to read Verimatrix parameters and to obtain a PlayReady license URL and custom
 * data. Each callback defers to its optional handler when one is set and otherwise returns a fixed
 * default. License progress reported by native code is kept in mLicenseMessage and mLicenseEndDate
 * and forwarded to the info listener as INFO_* codes. release and finalize free the native
 * contexts.
 */
package com.cytavex.splayer;

import android.content.Context;
import android.util.Log;

import com.cytavex.player.CheckinManager;
import com.cytavex.player.LgyPlayer;

import java.io.File;
import java.util.HashMap;

/**
 * Player that plays and decrypts multi-DRM protected media through native DRM modules.
 * Module selection and license retrieval are delegated to the optional handlers.
 */
public class LgySDRMPlayer extends LgyPlayer {
	
	public static final int MODULE_PLAYREADY = 1;
	public static final int MODULE_VERIMATRIX = 2;
	public static final int MODULE_WIDEVINE = 3;
	public static final int MODULE_MARLIN = 4;
	
	/**
	 * Codes delivered through mInfoListener.onInfo by onPlayreadyLicenceInfo; the listener's extra
	 * argument is param1 for failures and valid licenses, and 0 otherwise.
	 */
	public static final int INFO_RETRIEVING_LICENSE_STARTED = 512;
	public static final int INFO_RETRIEVING_LICENSE_FAILED = 513;
	public static final int INFO_FOUND_VALID_LICENSE = 514;
	public static final int INFO_LICENSE_INSTALLED = 515;
	public static final int INFO_NO_VALID_LICENSE = 516;
	
	private static final String TAG = "LgySDRMPlayer";
	/**
	 * Set after the first load in retrieveDRMContext, so later calls skip loading the library
	 * again.
	 */
	private static boolean sMSDRMLoaded = false;
	
	private DRMCredentialsHandler mCredentialsHandler = null;
	private String mLicenseMessage = null;
	/**
	 * End of the last valid license in milliseconds; 0 means unknown, and it is reset on open and
	 * when license retrieval starts.
	 */
	private long mLicenseEndDate = 0;
	private SPlayerModuleInitHandler mModuleHandler = null;
	private SPlayerPlayreadyHandler mPlayreadyHandler = null;
	private SPlayerVerimatrixHandler mVerimatrixHandler = null;
	/**
	 * Read only by the PlayReady fallback in onPlayreadyLicenseNeeded, and only when no PlayReady
	 * handler is set.
	 */
	private byte[] mCustomData = null;
	private String mCustomUrl = null;
	private HashMap<String, String> mLicenseParams = null;
	protected int mSDRMContext; // native handle of the SDRM context
	
	/****************************************************************************************************
     * Native Methods Declaration
     ****************************************************************************************************/
	// native methods managing player and DRM modules
	private static native int initializePlayer(LgyPlayer jplayer, Context ctx, String workingDir, byte[] key);
	private static native int createSDRMContext(String workingDir, byte[] key, Context ctx);
    private static native int createDRMContext(int sdrmContext);
	private static native int uninitializePlayer(int playerCtx, int sdrmContext);
	public static native void setCustomDRMCredentialsHandler(int sdrmContext, DRMCredentialsHandler handler);
	public static native String getSDRMVersion();
	
	static {
		// Runs in the static initializer so the native methods resolve before any constructor
		// calls them.
		System.loadLibrary("lgysplayer");
	}
	
	public LgySDRMPlayer(Context ctx, String workingDir, byte[] initdata) {
		super(ctx, true);
		// The native player keeps this instance so it can invoke the private JNI callback methods
		// declared further down.
		mPlayerContext = initializePlayer(LgySDRMPlayer.this, ctx, workingDir, initdata);
		// Set data path
		try {
			// Any failure while preparing the folder is swallowed so construction still succeeds;
			// PARAM_DATA_FOLDER is then left unset.
			File dataPath = ctx.getFilesDir();
			if (!dataPath.exists())
				dataPath.mkdirs();
			setParam(mPlayerContext, PARAM_DATA_FOLDER, dataPath.getAbsolutePath() + "/");
		}
		catch(Exception e) {			
		}
	}
	
	public void setModuleHandler(SPlayerModuleInitHandler moduleHandler) {
		mModuleHandler = moduleHandler;
	}
	
	public void setPlayreadyHandler(SPlayerPlayreadyHandler playreadyHandler) {
		mPlayreadyHandler = playreadyHandler;
	}
	
	public void setVerimatrixHandler(SPlayerVerimatrixHandler vmxHandler) {
		mVerimatrixHandler = vmxHandler;
	}

    @Override
    public int open(String uri, boolean persist) {
    	// Cleared so a new media item does not report the previous license's end date.
    	mLicenseEndDate = 0;
        mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_SDRM_PLAYER, "2.2.2", "daf192a", null, true);
		return super.open(uri, persist);
	}

	public static int createStandaloneSDRMContext(String workingDir, byte[] initdata, Context ctx) {
		return createSDRMContext(workingDir, initdata, ctx);
	}
	
	public static void deleteStandaloneSDRMContext(int sdrmContext) {
		// Passing 0 as the player context frees only the SDRM context created by
		// createStandaloneSDRMContext.
		uninitializePlayer(0, sdrmContext);
	}
	
	public void setCustomDRMCredentialsHandler(DRMCredentialsHandler credentialsHandler) {
		// Uses the current mSDRMContext, which release resets to 0.
		setCustomDRMCredentialsHandler(mSDRMContext, credentialsHandler);
	}
	
	public static int retrieveDRMContext(int sdrmContext) {
        // The second native library must be loaded before createDRMContext is first called.
        if (!sMSDRMLoaded) {
            System.loadLibrary("lgymsdrm");
            sMSDRMLoaded = true;
        }
		return createDRMContext(sdrmContext);
	}

	/**
	 * Use this to specify the custom URL and custom data used to retrieve licenses.
	 */
	public void setCustomDataAndURLForLicenses(byte[] customData, String customUrl) {
		// Passing null params replaces any parameters set earlier.
		setCustomDataAndURLAndParamsForLicenses(customData, customUrl, null);
	}

	/**
	 * Use this to specify the custom URL, data and parameters used to retrieve licenses.
	 */
	public void setCustomDataAndURLAndParamsForLicenses(byte[] customData, String customUrl,
			HashMap<String, String> params) {
		mCustomUrl = customUrl;
		mCustomData = customData;
		mLicenseParams = params;
	}

    @Override
    public void release() {
        // A zero context marks the player as released, so a second call only logs and returns.
        if (mPlayerContext == 0) {
            Log.d(TAG, "Player already released");
            return;
        }
        uninitializePlayer(mPlayerContext, mSDRMContext);
        mPlayerContext = 0;
        mSDRMContext = 0;
    }

    public String getLicenseMessage() {
		return mLicenseMessage;
	}

	public long getLicenseEndDate() {
		return mLicenseEndDate;
	}

	@Override
    protected void finalize() throws Throwable {
        // Skipped after release has run, so the native contexts are not freed twice.
        if (mPlayerContext != 0)
            uninitializePlayer(mPlayerContext, mSDRMContext);
        super.finalize();
    }

	/********************************************************************************************************************************
     ************** JNI Listener - JNI CALLBACK METHODS ********************
     *******************************************************************************************************************************/
    /**
     * Code used by Native To know if the module may be initialized
     */
    private boolean initModule(int moduleToStart) {
        if (mModuleHandler != null) {
        	return mModuleHandler.canProceedWithModule(moduleToStart);
        }
        else {
        	// With no module handler, every module is allowed to start.
        	return true;
        }
    }

    /**
     * Code used by Native To select the module to use among the loaded ones
     */
    private int selectModule(int[] loadedModules) {
    	if (mModuleHandler != null) {
    		return mModuleHandler.getPreferedModule(loadedModules);
    	}
    	else {
    		// -1 is returned to native code when there is no handler to choose a module.
    		return -1;
    	}
    }

    /**
     * Code used by Native To open a module session
     */
    private int initModuleSession(int moduleToServe, byte[] psshBuff, int[] customResponseCode) {
    	// Session open and close both return -1 when no handler is set.
    	if (mModuleHandler!= null) {
    		return mModuleHandler.initModule(moduleToServe, psshBuff, customResponseCode);
    	}
    	else return -1;
    }

    /**
     * Code used by Native To close a module session
     */
    private int closeModuleSession(int moduleToStop, int instanceId) {
        if (mModuleHandler!= null) {
    		return mModuleHandler.closeModule(moduleToStop, instanceId);
    	}
    	else return -1;
    }
    
    /***********************************************
     * VERIMATRIX SPECIFIC CALLBACKS to get VMX specific params
     ************************************************/
    private boolean getVMXLogging() {
    	// Without a Verimatrix handler, logging is off and the parameter getters return null.
    	if (mVerimatrixHandler!= null) {
    		return mVerimatrixHandler.enableVMXLogs();
    	}
    	else return false;
    }

    private long[] getVMXHandshake() {
    	if (mVerimatrixHandler!= null) {
    		return mVerimatrixHandler.getVMXHandshake();
    	}
    	else return null;
    }
    
    private long[] getVMXDeviceID(long passwordOut) {
    	if (mVerimatrixHandler!= null) {
    		return mVerimatrixHandler.getDeviceIdentifier(passwordOut);
    	}
    	else return null;
    }
    
    private long[] getVMXVCASSettings() {
    	if (mVerimatrixHandler!= null) {
    		return mVerimatrixHandler.getVCASSettings();
    	}
    	else return null;
    }
    
    /***********************************************
     * PLAYREADY SPECIFIC CALLBACK
     ************************************************/
    // notify playready client that license is needed
    private int onPlayreadyLicenseNeeded(String drmHeader, StringBuffer customUrl, StringBuffer customData) {
    	if (mPlayreadyHandler != null) {
    		// The handler fills the URL and data buffers itself; true maps to 0 and false maps to
    		// -1 for native code.
    		return (mPlayreadyHandler.onPlayreadyLicenseNeeded(drmHeader, customUrl, customData)?0:-1);
    	} else {
    		// Fallback path: append the stored URL and data only when they are non-empty, leaving
    		// the buffers untouched otherwise, and always report 0.
    		if (mCustomUrl != null && mCustomUrl.length() > 0) {
    			customUrl.append(mCustomUrl);
    		}
    		if (mCustomData != null && mCustomData.length > 0) {
    			try {
					// The stored bytes are decoded with the platform default charset.
					customData.append(new String(mCustomData));
				} catch (Exception e) {
				}
    		}
    		return 0;
    	}
    }
    
    private void onPlayreadyLicenceInfo(int action, int param1, String param2) {
		// Native action codes are 0 started, 1 failed, 2 valid license found, 4 failed with
		// message, and 5 installed; any other code is ignored.
		switch (action) {
		// case 0 license retrieval started
		case 0:
			try {
				// A new retrieval clears the end date and message left by the previous license.
				mLicenseEndDate = 0;
				mLicenseMessage = null;
				if (mInfoListener != null)
					mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_STARTED, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// case 1 license retrieval failed
		case 1:
			try {
				if (mInfoListener != null) {
					mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_FAILED, param1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// case 2: found valid license, param2 holds its end date in seconds
		case 2:
			try {
				mLicenseMessage = null;
				if (param2 != null) {
					try {
						// param2 holds seconds and is stored in milliseconds, so "3600" becomes
						// 3600000; a value that is not a number keeps the previous end date.
						mLicenseEndDate = Long.valueOf(param2) * 1000;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				if (mInfoListener != null) {
					mInfoListener.onInfo(null, INFO_FOUND_VALID_LICENSE, param1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// case 4: license retrieval failed with a message
		case 4:
			try {
				if (param2 != null) {					
					// The message stays readable through getLicenseMessage until a new retrieval
					// starts or a valid license is found.
					mLicenseMessage = param2;
				}
				if (mInfoListener != null) {
					mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_FAILED, param1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// case 5: license installed
		case 5:
			try {
				if (mInfoListener != null) {
					mInfoListener.onInfo(null, INFO_LICENSE_INSTALLED, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
}
