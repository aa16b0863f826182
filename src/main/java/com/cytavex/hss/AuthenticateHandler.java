/*
 * Collects from an authentication response the cu and identifyCu URLs, the integer constraint
 * flags of identifyCu, and the text of each item element keyed by its name attribute. Everything
 * is read from attributes at start tags, except item text, which is stored when the item closes.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AuthenticateHandler extends ResponseStatusHandler {
	
	/**
	 * Each URL stays null when its element or attribute is absent; a repeated cu or identifyCu
	 * element overwrites the earlier values.
	 */
	private String itemName, cuUrl, cuSUrl, cuIUrl, cuISUrl;
	/**
	 * Both flags stay 0 when their attribute is missing or empty, because TextUtils.isEmpty guards
	 * each parseInt.
	 */
	private int cuIFlag, cuISFlag;
	private HashMap<String, String> customs = new HashMap<String, String>();
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		super.startElement(uri, localName, qName, attr);
		if (localName.equals("item")) {
			itemName = attr.getValue("name");
		} else if (localName.equals("cu")) {
			cuUrl = attr.getValue("url");
			cuSUrl = attr.getValue("sUrl");
		} else if (localName.equals("identifyCu")) {
			cuIUrl = attr.getValue("url");
			cuISUrl = attr.getValue("sUrl");
			if (!TextUtils.isEmpty(attr.getValue("constraint"))) {
				cuIFlag = Integer.parseInt(attr.getValue("constraint"));
			}
			if (!TextUtils.isEmpty(attr.getValue("sConstraint"))) {
				cuISFlag = Integer.parseInt(attr.getValue("sConstraint"));
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("item")) {
			// Item text is stored untrimmed. A repeated name replaces the earlier value, and an
			// item without a name attribute is stored under the null key, which HashMap accepts.
			customs.put(itemName, mSb.toString());
		} 
	}

	/**
	 * Returns the map itself, so changes made by the caller affect this handler's state.
	 */
	public HashMap<String, String> getCustoms() {
		return customs;
	}

	public String getCuUrl() {
		return cuUrl;
	}

	public String getCuSUrl() {
		return cuSUrl;
	}
	
	public String getCuIUrl() {
		return cuIUrl;
	}

	public String getCuISUrl() {
		return cuISUrl;
	}

	public int getCuIFlag() {
		return cuIFlag;
	}

	public int getCuISFlag() {
		return cuISFlag;
	}
}
