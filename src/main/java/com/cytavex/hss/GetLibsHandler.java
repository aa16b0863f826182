/*
 * Builds a list of Lib entries from the lib elements of a response, and hands the text of a cert
 * element to HSSSecurityManager. Each named lib is created from its attributes at its start tag
 * and appended at its end tag. Its element text is taken as the URL when that text is not blank.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.data.Lib;
import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetLibsHandler extends ResponseStatusHandler {

	private List<Lib> libs = new ArrayList<Lib>();
	private Lib currentLib = null;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		super.startElement(uri, localName, qName, attr);
		if (localName.equals("libs")) {
			// A libs start tag replaces the list, discarding any entries added before it.
			libs = new ArrayList<Lib>();
		} else if (localName.equals("lib") && !TextUtils.isEmpty(attr.getValue("name"))) {
			// Starts from Lib(-1). Each attribute that is present is applied through its setter,
			// and absent ones keep what the constructor set.
			currentLib = new Lib(-1);
			if (attr.getValue("id") != null)
				currentLib.setId(Integer.parseInt(attr.getValue("id")));
			if (attr.getValue("type") != null)
				currentLib.setType(Integer.parseInt(attr.getValue("type")));
			if (attr.getValue("encrypted") != null)
				currentLib.setEncrypted(attr.getValue("encrypted").equals("true"));
			if (attr.getValue("name") != null)
				currentLib.setName(attr.getValue("name"));
			if (attr.getValue("md5") != null)
				currentLib.setMd5(attr.getValue("md5"));
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("lib") && currentLib != null) {
			// Blank text leaves the URL and the hasAlwaysSameUrl flag untouched.
			if (!TextUtils.isEmpty(mSb.toString().trim())) {
				currentLib.setUrl(mSb.toString().trim());
				currentLib.setHasAlwaysSameUrl(true);
			}
			libs.add(currentLib);
			// Cleared so that the end tag of a later nameless lib cannot add this entry again.
			currentLib = null;
		} else if (localName.equals("cert")) {
			// set the cert
			HSSSecurityManager.getInstance().setCert(mSb.toString());
		}
	}

	public List<Lib> getLibs() {
		return libs;
	}
}
