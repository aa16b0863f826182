/*
 * Builds the UTF-8 XML bodies for the HSS requests. Each public method fills two maps, plain
 * params written as value attributes and secret or free-text params written as CDATA, and passes
 * them to buildRequest. buildRequest wraps them in one action element inside an lgyrequest root.
 * For example, getLibsRequest yields only the XML declaration, the root and an empty getLibs
 * action.
 */
package com.cytavex.hss;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class XmlRequestBuilder
{
	public XmlRequestBuilder() {}

	// escapes a value placed inside an XML attribute
	private static String escapeAttribute( String value ) {
		// A null value stays null, and String.format then writes it as the text "null".
		if ( value == null )
			return null;
		// The ampersand is replaced first; otherwise the ampersands in the entities added
		// afterwards would be escaped again.
		return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" ).replace( "'", "&apos;" );
	}

	private static byte[] buildRequest( String actionName, HashMap<String, String> params, HashMap<String, String> cdataParams ) {
		StringBuffer request = new StringBuffer();
		request.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lgyrequest module=\"CM/HSS\">" );
		request.append( String.format( "\n\t<action name=\"%1$s\">", actionName ) );
		
		if ( params != null ) {
			// HashMap iteration order is not insertion order, so the order of param elements in
			// the output is unspecified.
			for ( Map.Entry<String, String> e : params.entrySet() )
				request.append( String.format("\n\t\t<param name=\"%1$s\" value=\"%2$s\"/>", e.getKey(), escapeAttribute( e.getValue() )) );
		}
		if ( cdataParams != null ) {
			for ( Map.Entry<String, String> e : cdataParams.entrySet() ) {
				// a "]]>" inside the value would close the CDATA section early
				String value = e.getValue() == null ? null : e.getValue().replace( "]]>", "]]]]><![CDATA[>" );
				request.append( String.format("\n\t\t<param name=\"%1$s\"><![CDATA[%2$s]]></param>", e.getKey(), value) );
			}
		}
		
		request.append( "\n\t</action>" );
		request.append( "\n</lgyrequest>" );
		// Encoding the text as UTF-8 bytes matches the encoding named in the XML declaration.
		return request.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	public static byte[] getLibsRequest() {
		return buildRequest( "getLibs", null, null );
	}
	
	public static byte[] getLibUrlRequest( int id, String name, String key ) {
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> cdataParams = new HashMap<String, String>();
	
		
		params.put( "id", String.valueOf(id) );
		params.put( "name", name );
		// The key goes into CDATA, while id and name become escaped attributes.
		cdataParams.put( "key", key );
		
		return buildRequest( "getLibUrl", params, cdataParams );
	}
	
	public static byte[] isAuthorizedNetworkRequest() {
		return buildRequest( "isAuthorizedNetwork", null, null );
	}
	
	public static byte[] loginRequest( String login, String password ) {
		HashMap<String, String> cdataParams = new HashMap<String, String>();
		cdataParams.put( "login", login );
		cdataParams.put( "password", password );
		return buildRequest( "login", null, cdataParams );
	}
}
