/*
 * Links the native SDRM player library to the app. isAvailable() loads the native libraries,
 * creates a standalone DRM context in the app's files/drm directory, registers this object as its
 * credentials handler and wraps the DRM handle in an MSDrmWrapper. process() calls isAvailable()
 * itself, but installLicense, setUrl and getDownloadRights use drmWrapper directly, so
 * isAvailable() must have succeeded before they are called. saveData, getData and getTime serve
 * the handler callbacks from CryptoManager storage and the server-corrected clock.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.drm.Constraints;
import com.cytavex.drm.MSDrmWrapper;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.splayer.DRMCredentialsHandler;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.File;

/**
 * Singleton class implementing DRMCredentialsHandler to manage certificates, licenses, and generate challenges
 *
 */
class LgyDRMHandler extends AbstractHssConnector implements DRMCredentialsHandler {

	private Context context = null;
	private String cachedToken = null;
	/**
	 * Set once by initialize(); null before that.
	 */
	private static LgyDRMHandler instance = null;

	/**
	 * 0 means no context yet; any other value makes isAvailable() return true at once.
	 */
	private int drmContextHandle = 0;
	private MSDrmWrapper drmWrapper = null;
	
	/**
	 * Loads the lgyhss native library as soon as the singleton is created.
	 */
	private LgyDRMHandler(Context context) {
		this.context = context;
		
		System.loadLibrary("lgyhss");
	}

	public static void initialize(Context context) {
		if(instance == null) {
			instance = new LgyDRMHandler(context);
		}
	}
	
	public static LgyDRMHandler getInstance() {
		return instance;
	}
	

	/**
	 * Returns at once when a context exists. Otherwise it loads the native dependencies, then
	 * creates the context keyed on the SHA-1 hash of the device id. If creation returns 0, it
	 * deletes sdrm.dat and tries exactly once more. Returns false when the device id is
	 * unavailable or both attempts give 0.
	 */
	@Override
	public boolean isAvailable() {
		// opening the context will do nothing if it's already loaded
		if(drmContextHandle != 0) {
			HSSLog.d("LgyDRMHandler ", "ensure agent ready : already loaded");
			return true;
		}

		HSSLog.d("LgyDRMHandler ", "ensure agent ready : will prepare splayer context");
		
		
		// i need to load SSL ...
		try {
			// The store directory must exist before the context is created in it.
			new File("/data/data/" + context.getPackageName() + "/files/drm").mkdirs();
			
			// need to load ssl, avcodec, etc etc just in case
			NativeLibraryLoader.loadLibraryIfVerified(context, "ssl");
			// Dependencies load before lgyplayer and lgysplayer, because a native library's
			// dependencies must already be loaded when it links.
			NativeLibraryLoader.loadLibraryIfVerified(context, "avutil");
			NativeLibraryLoader.loadLibraryIfVerified(context, "avcodec");
			NativeLibraryLoader.loadLibraryIfVerified(context, "avformat");
			NativeLibraryLoader.loadLibraryIfVerified(context, "swscale");
			NativeLibraryLoader.loadLibraryIfVerified(context, "swresample");
			NativeLibraryLoader.loadLibraryIfVerified(context, "avfilter");
			NativeLibraryLoader.loadLibraryIfVerified(context, "avdevice");

			NativeLibraryLoader.loadVerifiedLibrary(context, "lgyplayer");
			NativeLibraryLoader.loadVerifiedLibrary(context, "lgysplayer");
			
			// An unavailable device id throws DeviceIdUnavailableException, which ends the method
			// with false.
			drmContextHandle = LgySDRMPlayer.createStandaloneSDRMContext("/data/data/" + context.getPackageName() + "/files/drm", CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getDeviceId()), context);
		} catch (DeviceIdUnavailableException e) {
			e.printStackTrace();
			return false;
		}
		if(drmContextHandle != 0) {

			// Registers this object on the context, so credential files are read and written
			// through getData and saveData.
			LgySDRMPlayer.setCustomDRMCredentialsHandler(drmContextHandle, this);

			// drmWrapper is set only for a nonzero DRM handle; the return value depends on
			// drmContextHandle alone.
			int drmHandle = LgySDRMPlayer.retrieveDRMContext(drmContextHandle);
			if(drmHandle != 0) {
				drmWrapper = new MSDrmWrapper(drmHandle);
			}
			
		} else {
			
			// try to delete the store
			HSSLog.e("LgyDRMHandler ", "could not create SDRM context, try to delete store and retry");
			try {
				// Removes the store file, recreates the directory and repeats the creation; there
				// is no third attempt.
				FileUtils.deleteFile("/data/data/" + context.getPackageName() + "/files/drm/sdrm.dat");

				// prepare it again
				new File("/data/data/" + context.getPackageName() + "/files/drm").mkdirs();
				
				drmContextHandle = LgySDRMPlayer.createStandaloneSDRMContext("/data/data/" + context.getPackageName() + "/files/drm", CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getDeviceId()), context);
			} catch (DeviceIdUnavailableException e) {
				e.printStackTrace();
				return false;
			}
			
			if(drmContextHandle != 0) {

				LgySDRMPlayer.setCustomDRMCredentialsHandler(drmContextHandle, this);

				int drmHandle = LgySDRMPlayer.retrieveDRMContext(drmContextHandle);
				if(drmHandle != 0) {
					drmWrapper = new MSDrmWrapper(drmHandle);
				}
				
			} else {
				HSSLog.e("LgyDRMHandler ", "oups, we really corrupted, aren't we ?");
			}
		}
		
		return drmContextHandle != 0;
	}

	/**
	 * Returns what generateChallenge writes into contentUrl when it returns 0. Returns null when
	 * drmWrapper is null, open() rejects the keys info, or generation fails. The caller's url
	 * buffer is passed through when given; otherwise a throwaway buffer is used.
	 */
	@Override
	public String process(byte[] keysInfo, byte[] customData, StringBuffer url) {
		
		isAvailable();
		
		String resp = null;
		if(drmWrapper != null && drmWrapper.open(keysInfo) == 0) {
			
			// An empty array is passed on as null, so generateChallenge sees either data or none.
			if(customData != null && customData.length == 0) {
				HSSLog.w("LgyDRMHandler ", "fixing bug with empty custom data");
				customData = null;
			}
			
			StringBuffer contentUrl = new StringBuffer();
			StringBuffer toSoap = url == null ? new StringBuffer() : url;
			StringBuffer formedXml = new StringBuffer();
			int ret = drmWrapper.generateChallenge(customData, contentUrl, toSoap, formedXml);
			
			
			// Closed before ret is checked, so the wrapper is released on failure too.
			drmWrapper.close();
			
			if(ret == 0) {
				resp = contentUrl.toString();
			}
		}

		return resp;
	}


	/**
	 * Relies on drmWrapper set by isAvailable(); the URL buffer the wrapper fills is discarded,
	 * and the wrapper's status code is returned.
	 */
	public int installLicense(byte[] response) {
		
		StringBuffer urlBuffer = new StringBuffer();
		
		return drmWrapper.installLicense(response, urlBuffer);
	}
	
	/**
	 * Deletes the stored licences for the given content id and logs how many were deleted; null
	 * does nothing.
	 */
	@Override
	public void setUrl(String url) {
		if(url != null) {
			int deleted = drmWrapper.deleteLicenses(url);
			HSSLog.d("LgyDRMHandler ", "deleted " + deleted + " licenses for content " + url);
		}
	}
	
	/** Same as isAvailable(): opens the DRM agent when it is not yet open. */
	public boolean isInitialized() {
		return isAvailable();
	}

	/** Same as process(): the licence challenge for the header, with the URL to send it to in tryAgainUrl. */
	public String getChallenge(byte[] header, byte[] customData, StringBuffer tryAgainUrl) {
		return process(header, customData, tryAgainUrl);
	}

	/** Same as setUrl(): deletes the licences for the content (KID). */
	public void removeLicense(String contentId) {
		setUrl(contentId);
	}

	/**
	 * Opens the wrapper on the licence info and checks its rights. A nonzero checkRights result
	 * gives null; otherwise count, start, end, the KID and the change-after-first-play flag go
	 * into HSSDownloadRights.
	 */
	public HSSDownloadRights getDownloadRights(byte[] licenseInfo) {
		drmWrapper.open(licenseInfo);
		
		HSSDownloadRights infos = null;
		
		Constraints contraints = new Constraints();
		int rightsRes = drmWrapper.checkRights(contraints);
		
		if(rightsRes == 0) {
			infos =  new HSSDownloadRights(contraints.getCount(), contraints.getStart(), contraints.getEnd(), drmWrapper.getKID(), contraints.isChangeAfterFirstPlay());
		} else {
			infos = null;
		}

		return infos;
	}

	private native int jni_get_lib_callback();
	
	@Override
	public void saveData(String fileName, byte[] data) {
		
		CryptoManager.getInstance().saveFile(data, fileName);
	}

	/**
	 * Reads through CryptoManager. When that gives null and the name is bgroupcert.dat,
	 * devcerttemplate.dat, priv.dat or zgpriv.dat, it retries with .encr in place of .dat, so
	 * priv.dat falls back to priv.encr. Any other name is simply read a second time.
	 */
	@Override
	public byte[] getData(String fileName) {

		HSSLog.d("LgyDRMHandler ", "getting certs though HSS : " + fileName);
		
		byte[] r = CryptoManager.getInstance().loadFile(fileName, false);
		
		if(r == null) {
			
			// maybe the orig content was saved with a .encr extension ?
			HSSLog.d("LgyDRMHandler ", "trying with encr extension");
			String alternativeName = fileName;
			if(fileName.equals("bgroupcert.dat")) {
				alternativeName = fileName.replace(".dat", ".encr");
			} else if(fileName.equals("devcerttemplate.dat")) {
				alternativeName = fileName.replace(".dat", ".encr");
			} else if(fileName.equals("priv.dat")) {
				alternativeName = fileName.replace(".dat", ".encr");
			} else if(fileName.equals("zgpriv.dat")) {
				alternativeName = fileName.replace(".dat", ".encr");
			}

			r = CryptoManager.getInstance().loadFile(alternativeName, false);
		}

		return r;
	}
	
	/**
	 * Gives the DRM code the server-corrected clock instead of the device clock.
	 */
	@Override
	public long getTime() {
		return ServerClock.getInstance().getCorrectedTimeMillis();
	}
}
