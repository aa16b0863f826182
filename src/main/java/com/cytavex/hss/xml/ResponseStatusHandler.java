package com.cytavex.hss.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX base of the HSS XML reply handlers. It gathers the text of the current element in mSb
 * (cleared at each start tag, so a subclass reads it in endElement after calling super) and reads
 * the reply's status, {@code <status code="0" subCode="0">message</status>}, where code 0 means
 * success.
 */
public class ResponseStatusHandler extends DefaultHandler {

	/**
	 * Text met since the last start tag.
	 */
	protected StringBuilder mSb = new StringBuilder();

	/**
	 * Stays -1 when the reply carries no status element. A non-numeric code makes parseInt throw,
	 * which aborts the parse.
	 */
	private int responseStatus = -1;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		mSb.setLength(0);
		if (localName.equals("status")) {
			responseStatus = Integer.parseInt(attr.getValue("code"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mSb.append(ch, start, length);
	}

	/**
	 * @return the status code of the reply, 0 when the request succeeded
	 */
	public int getResponseStatus() {
		return responseStatus;
	}
}
