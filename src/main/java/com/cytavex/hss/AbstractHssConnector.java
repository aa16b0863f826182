/*
 * Declares the connector contract: process XML with a signature (errors into errMsg), report
 * availability, set the URL.
 */
package com.cytavex.hss;

abstract class AbstractHssConnector
{
	public abstract String process( byte[] xml , byte[] sign , StringBuffer errMsg );
	public abstract boolean isAvailable();

	public abstract void setUrl( String host );
}
