/*
 * Holds a Context and a timeout and answers, through overridable getters, where a request's body
 * is stored, whether an error body is passed on and how an existing file is treated. Every default
 * keeps data in memory, drops error bodies and overwrites files, so a subclass overrides only the
 * getters whose behaviour it changes.
 */
package com.cytavex.tools.requests.handlers;

import android.content.Context;

/**
 * Settings of a RequestManager request: where its reply body goes and what is passed on when it
 * fails. The defaults keep the body in memory; subclasses override the getters to write it to
 * getDataDirPath() + "/" + the request's name.
 */
public class DefaultRequestSettingsHandler {

	protected final Context context;
	protected final int timeout;

	/**
	 * @param timeout connect and read timeout in seconds, used when addRequest is given 0
	 */
	public DefaultRequestSettingsHandler(Context context, int timeout) {
		this.context = context;
		this.timeout = timeout;
	}

	/** Folder of the files written when keepDataInMemory() is false. */
	public String getDataDirPath() {
		// Uses the app-private files folder of the given context, so the path is absolute and lies
		// inside the app's own storage.
		return context.getFilesDir().getAbsolutePath();
	}

	/** true: the body is handed to onRequestComplete; false: it is written to a file. */
	public boolean keepDataInMemory() {
		return true;
	}

	/** Whether the body of an error reply is handed to onRequestError. */
	public boolean getContentOnError() {
		return false;
	}

	/** What happens to a file already at the destination path. */
	public RequestFilePolicies getExistingFilePolicy() {
		return RequestFilePolicies.OVERRIDE;
	}

	/** Connect and read timeout in seconds (0: the engine's default). */
	public int getTimeout() {
		return timeout;
	}
}
