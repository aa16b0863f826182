/*
 * Support-library Loader that fetches a play token from the service and delivers it as a
 * PlayTokenResult. onForceLoad sends a play request, or a replay request when fid is set, and
 * listens on HSSAgent's request manager. The callback carrying the matching requestId parses the
 * reply into result, posts delivery to the handler, then unregisters. onStartLoading hands back a
 * cached success and requests again when there is no result, the last one failed, or the content
 * changed.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.HashMap;
import java.util.Map;

public class PlayTokenLoader extends Loader<PlayTokenResult> implements HSSRequestListener {

	/**
	 * Last parsed result, kept so a restart can deliver it without a new request.
	 */
	private PlayTokenResult result = null;
	private HSSRequestManager requestManager = HSSAgent.getRequestManager();
	/**
	 * Bound to the looper of the thread that constructs the loader; deliveries are posted there.
	 */
	private Handler handler = new Handler();
	private String token = null, deviceA = null, fid = null, romId = null;
	private Bundle arguments = null;
	
	/**
	 * -1 when no request is outstanding; callbacks with other ids are ignored.
	 */
	private int requestId = -1;
	
	public PlayTokenLoader(Context context, String token, String fid) {
		this(context, token, fid, null, null);
	}

	public PlayTokenLoader(Context context, String token, String fid, String deviceA, String deviceRomId) {
		super(context);
		
		this.token = token;
		this.fid = fid;
		this.deviceA = deviceA;
		this.romId = deviceRomId;
	}
	
	public Bundle getArguments() {
		return arguments;
	}
	
	/**
	 * After reset the cached result is dropped and nothing is delivered. While stopped but not
	 * reset, data is neither delivered nor dropped, so onStartLoading can deliver result later.
	 */
	@Override
	public void deliverResult(PlayTokenResult data) {

		if (isReset()) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			if (result != null) {
				result = null;
			}
		} else if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}
	}
	
	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		requestManager.registerListener(this);
		
		Map<String, String> requestPairs = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();
		// The header always carries HSSAuthentManager's ROM id; device-rom-id uses it too unless
		// romId was given.
		headers.put("X-Lgy-Hss-Rom-Id", HSSAuthentManager.getInstance().getRomId());

		requestPairs.put("delivery", "streaming");
		// A non-null fid makes this a replay request that carries f; otherwise it is a plain play
		// request.
		if(fid != null) {
			requestPairs.put("t", token);
			requestPairs.put("m", "replay");
			requestPairs.put("f", fid);
		} else {
			requestPairs.put("t", token);
			requestPairs.put("m", "play");
		}
		
		requestPairs.put("device-a", deviceA != null ? deviceA : HSSAuthentManager.getInstance().getStoredDeviceUuid());
		requestPairs.put("device-rom-id", romId != null ? romId : HSSAuthentManager.getInstance().getRomId());
		requestPairs.put("e", "play");
		// The returned id is what the callbacks compare against.
		requestId = requestManager.addServiceRequest("play", "play/tsr", null, requestPairs, headers, null);
	}
	
	/**
	 * Unregisters so a reply arriving after abandon or reset is not handled.
	 */
	@Override
	protected void onAbandon() {
		super.onAbandon();
		
		requestManager.unregisterListener(this);
	}
	
	@Override
	protected void onReset() {
		super.onReset();

		requestManager.unregisterListener(this);
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();

		// already present ?
		if(result != null && result.error == null) {
			deliverResult(result);
		}
		
		if(takeContentChanged() || result == null || result.error != null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}
	
	@Override
	public void onHSSRequestComplete(int completedRequestId, byte[] responseData, String path) {

		// The id is cleared first, so a repeated callback for the same request is ignored.
		if(completedRequestId == requestId) {
			requestId = -1;

			if(isReset())
				;
			else {
				final PlayTokenResult r = new PlayTokenResult();
				// parse the play token response
				
				try {
					
					String strLicenseUrl = null;
					String strCustomData = null;
					String url = null;
					String strLicenseId = null;
					String[] splitString = new String(responseData).split("\n");
					
					if(splitString.length > 0 && "ok".equalsIgnoreCase(splitString[0])) {
						url = splitString.length > 1 ? splitString[1] : null;
					} else {
						int errorCode = 0;
						// A first line "E123" gives code 123, while "E0" gives -1; a non-numeric
						// tail or a line without a leading E leaves 0.
						if(splitString.length > 0 && splitString[0].startsWith("E")) {

							try {
								int errorCode2 = Integer.parseInt(splitString[0].substring(1), 10);
								if(errorCode2 != 0)
									errorCode = errorCode2;
								else
									errorCode = -1;
							}
							catch (Exception e) {
							}
						}
						
						r.error = new HSSError(
							9, 
							errorCode,
							splitString.length > 0 ? splitString[0] : "empty response"
						);
					}
					// Read even when the reply is an error, so an error result may still carry
					// these fields.
					strLicenseUrl = splitString.length > 4 ? splitString[4] : null;
					strCustomData = splitString.length > 5 ? splitString[5] : null;
					strLicenseId = splitString.length > 7 ? splitString[7] : null;

					r.url = url;
					r.licenseUrl = strLicenseUrl;
					r.licenseCustomData = strCustomData;
					r.fid = strLicenseId;
					
				}
				catch (Exception e){
					// Any exception, e.g. from null responseData, replaces the error with a
					// generic parsing error.
					r.error = new HSSError(9, 0, "error parsing response");
				}
				
				// persist the response for later use
				result = r;
				
				// Posted so deliverResult runs on the thread that created the loader, whatever
				// thread the callback came on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliverResult(result);
					}
				});

				requestManager.unregisterListener(this);
			}
			
		}
	}

	@Override
	public void onHSSRequestError(int seqNumber, HSSError error) {

		// Same flow as a completed request, with the request manager's error as the result.
		if(seqNumber == requestId) {
			requestId = -1;
			
			if(isReset())
				;
			else {
				final PlayTokenResult r = new PlayTokenResult();
				r.error = error;
				
				result = r;
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliverResult(result);
					}
				});

				requestManager.unregisterListener(this);
			}
		}
		
	}

	
	
}
