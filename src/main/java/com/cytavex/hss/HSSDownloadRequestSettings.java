/*
 * Subclass of DefaultRequestSettingsHandler whose four overridden answers are fixed at
 * construction: where the reply is written, whether it stays in memory, whether an error body is
 * kept, and whether an existing file is resumed or overwritten.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

/**
 * Settings of a download's requests: the reply goes to the download folder under the request's
 * name (or stays in memory, for a manifest), and a main file goes on from the part already there.
 */
final class HSSDownloadRequestSettings extends DefaultRequestSettingsHandler {

	private final String destPath;
	private final boolean contentOnError;
	private final boolean resume;
	private final boolean inMemory;

	/**
	 * @param certStoreResource HSSParams.certStoreResource; the requests use the platform's trust,
	 *            so it is not read here
	 * @param destPath the folder the reply is written to, null when it stays in memory
	 * @param contentOnError whether the body of an error reply is handed on
	 * @param resume whether a file already there is taken as the first part of the reply
	 * @param inMemory whether the reply stays in memory
	 */
	public HSSDownloadRequestSettings(Context context, int certStoreResource, String destPath, boolean contentOnError, boolean resume, boolean inMemory) {
		// The superclass always receives 0 for its second argument, whatever certStoreResource is
		// passed.
		super(context, 0);
		this.destPath = destPath;
		this.contentOnError = contentOnError;
		this.resume = resume;
		this.inMemory = inMemory;
	}

	/**
	 * Null when the reply stays in memory, since the constructor stores destPath unchanged.
	 */
	@Override
	public String getDataDirPath() {
		return destPath;
	}

	@Override
	public boolean keepDataInMemory() {
		return inMemory;
	}

	@Override
	public boolean getContentOnError() {
		return contentOnError;
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		// With resume false, an existing file is handled by the OVERRIDE policy. Only resume true
		// selects RESUME.
		return resume ? RequestFilePolicies.RESUME : RequestFilePolicies.OVERRIDE;
	}
}
