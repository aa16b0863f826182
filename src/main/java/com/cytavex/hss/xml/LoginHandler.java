package com.cytavex.hss.xml;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the reply to the login action: the user's external id, {@code <externalId>ID</externalId>},
 * and the keys, {@code <keys><item name="k">v</item>...</keys>}.
 */
public class LoginHandler extends ResponseStatusHandler {

	private String externalId = null;
	/**
	 * Null when the reply has no keys element.
	 */
	private HashMap<String, String> keys = null;
	private String itemName = null;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		super.startElement(uri, localName, qName, attr);
		if (localName.equals("keys")) {
			keys = new HashMap<String, String>();
		} else if (keys != null && localName.equals("item")) {
			itemName = attr.getValue("name");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("externalId")) {
			externalId = mSb.toString();
		} else if (keys != null && localName.equals("item")) {
			keys.put(itemName, mSb.toString());
		}
	}

	public HashMap<String, String> getKeys() {
		return keys;
	}

	/**
	 * Null when the reply has no externalId element.
	 */
	public String getExternalId() {
		return externalId;
	}
}
