package com.cytavex.tools.requests.handlers;

/**
 * What RequestManager does with a file already at a request's destination path.
 */
public enum RequestFilePolicies {
	/** the existing file is replaced by the reply body */
	OVERRIDE,
	/**
	 * the existing file is taken as the first part of the body: only the rest is asked for, with a
	 * Range request, and appended (a server that ignores the Range gets the file rewritten whole)
	 */
	RESUME
}
