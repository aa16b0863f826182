/*
 * Declares the three callbacks through which a request's lifecycle reaches its observers: a start
 * with its path, then either a completion with the body or file and the headers, or a failure with
 * a RequestErrors cause, a message and an optional body.
 */
package com.cytavex.tools.requests.listeners;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.tools.requests.handlers.RequestErrors;

/**
 * Told when any request that RequestManager runs starts, completes or fails, on the request's
 * worker thread. Exactly one of onRequestComplete and onRequestError ends each request.
 * <p>
 * path is the full path of the file the reply body is written to, or the request's name when the
 * body is kept in memory.
 */
public interface IRequestStateChangeListener {

	/**
	 * requestId is the value addRequest returned, so a caller can tie this start to the request it
	 * queued.
	 */
	void onRequestStarted(int requestId, String path);

	/**
	 * @param data the reply body when it is kept in memory, else null (it is in the file at path)
	 * @param headers the reply headers
	 */
	void onRequestComplete(int requestId, byte[] data, String path, Header[] headers);

	/**
	 * @param data the error reply's body when the settings ask for it (getContentOnError), else null
	 * @param headers the reply headers, or null when no reply was received
	 */
	void onRequestError(int requestId, RequestErrors error, String message, byte[] data, Header[] headers);
}
