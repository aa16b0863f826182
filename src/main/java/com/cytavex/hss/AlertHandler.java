/*
 * Parses an alert element into an HSSAlert. Button attributes are read at their start tags, and
 * title and message text at their end tags. The HSSAlert is built when the alert element closes.
 * The inAlert flag restricts title, message and button handling to elements inside an alert, so
 * elements with the same names elsewhere are ignored.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSAlert;
import com.cytavex.hss.xml.ResponseStatusHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AlertHandler extends ResponseStatusHandler {
		
	private String title, message, button1Name, button2Name;
	private int button1Type, button2Type;
	
	/**
	 * Stays null until an alert element closes; when there are several alerts, the last one wins.
	 */
	private HSSAlert alert = null; // alert to parse from XML
	private boolean inAlert = false;
	
	@Override
	public void startElement(String uri, String localName, String qName,
                             Attributes attr) throws SAXException {
		super.startElement(uri, localName, qName, attr);
		if (localName.equals("alert")) {
			inAlert = true;
			// Reset at each alert start so values from an earlier alert do not carry over. A
			// button without a type attribute keeps -1.
			title = null;message = null;button1Name= null;button2Name= null;
			button1Type= -1;button2Type= -1;
			
		} else if (inAlert && localName.equals("button1")) {
			if (attr.getValue("type") != null)
				button1Type = Integer.parseInt(attr.getValue("type"));
						
			button1Name = attr.getValue("name");
		} else if (inAlert && localName.equals("button2")) {
			if (attr.getValue("type") != null)
				button2Type = Integer.parseInt(attr.getValue("type"));
						
			button2Name = attr.getValue("name");		
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (inAlert && localName.equals("title")) {
			// Text is trimmed, so surrounding whitespace and newlines inside the element are
			// dropped.
			title = mSb.toString().trim();
		} else if (inAlert && localName.equals("message")) {
			message = mSb.toString().trim();
		} else if (localName.equals("alert")) {
			inAlert = false;
			alert = new HSSAlert(title, message, button1Name, button2Name, button1Type, button2Type);
		}
	}

	public HSSAlert getAlert() {
		return alert;
	}
	
}
