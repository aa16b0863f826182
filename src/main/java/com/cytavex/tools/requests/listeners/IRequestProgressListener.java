package com.cytavex.tools.requests.listeners;

/**
 * Told of the progress of every request that RequestManager runs, on the request's worker thread.
 */
public interface IRequestProgressListener {

	/**
	 * @param requestId the id addRequest returned
	 * @param downloaded bytes of the reply body received so far (a resumed file counts its existing part)
	 * @param total full size of the reply body, or -1 when the server did not give it
	 * @return a time limit in seconds for the whole request, counted from its start; 0 leaves the
	 *         limit as it is. The request fails with RequestErrors.TIMEOUT_ERROR when it runs longer.
	 */
	int onProgressChanged(int requestId, long downloaded, long total);
}
