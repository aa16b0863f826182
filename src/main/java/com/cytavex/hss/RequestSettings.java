/*
 * Adapts the base request handler for this package: data goes to a lib folder under the app files
 * directory and is not kept in memory, getContentOnError returns true, and existing files use the
 * OVERRIDE policy.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

final class RequestSettings extends DefaultRequestSettingsHandler {

	private Context context;
	
	public RequestSettings(Context context, int timeout) {
		super(context, timeout);
		
		// The application context outlives any single Activity, so holding it here does not keep a
		// passed Activity alive.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public final String getDataDirPath() { 
		return context.getFilesDir().getAbsolutePath() + "/lib";
	}
	
	@Override
	public final boolean keepDataInMemory() { 
		return false; 
	}
	
	@Override
	public final boolean getContentOnError() {
		return true;
	}
	
	@Override
	public final RequestFilePolicies getExistingFilePolicy() {
		return RequestFilePolicies.OVERRIDE;
	}

}
