package com.cytavex.tools.requests.listeners;

/**
 * Asked by RequestManager before it follows an HTTP redirection of any request, on the request's
 * worker thread.
 */
public interface IRequestRedirectionListener {

	/**
	 * @param requestId the id addRequest returned
	 * @param type the HTTP status of the redirection (301, 302, 303, 307 or 308)
	 * @param url the absolute URL the request is redirected to
	 * @return true to follow it; when a listener answers false, the redirection reply is reported
	 *         as an HTTP error
	 */
	boolean onRedirectionPossible(int requestId, int type, String url);
}
