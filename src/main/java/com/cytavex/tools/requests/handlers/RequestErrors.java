package com.cytavex.tools.requests.handlers;

/**
 * Why a request failed, as given to IRequestStateChangeListener.onRequestError. Callers store the
 * ordinal and decode it with values(), so new values go at the end.
 */
public enum RequestErrors {
	/** no usable reply: bad URL, connection refused or broken, unknown host, TLS failure */
	NETWORK_ERROR,
	/** the server answered with a status other than 2xx */
	HTTP_ERROR,
	/** the request ran past its time limit or a read timed out */
	TIMEOUT_ERROR,
	/** cancelled through RequestManager.cancelRequest */
	CANCELLED,
	/** the destination file could not be created or written */
	FILE_IO_ERROR,
	/** the destination volume has no room for the reply body */
	NOT_ENOUGH_SPACE_ERROR
}
