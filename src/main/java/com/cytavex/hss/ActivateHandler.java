/*
 * SAX handler for an activation response: it reads the state attribute of the activation element
 * and builds one Device per device element. Each Device is created at its start tag and appended
 * to the list at its end tag, so both getters are meant to be read once parsing has finished.
 */
package com.cytavex.hss;

import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ActivateHandler extends ResponseStatusHandler {
	/**
	 * Stays -1 when the response has no activation element.
	 */
	private int activationState = -1;
	private List<Device> devices = null;
	private Device currentDevice = null;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attr) throws SAXException {
		super.startElement(uri, localName, qName, attr);
		if (localName.equals("activation")) {
			activationState = Integer.parseInt(attr.getValue("state"));
		} else if (localName.equals("devices")) {
			// The list is null until a devices element opens, so getDevices returns null for a
			// response without one. A second devices element replaces the list.
			devices = new ArrayList<Device>();
		} else if (localName.equals("device")) {
			// A missing activationDate attribute gives 0.
			long activationDate = attr.getValue("activationDate") != null ? Long.valueOf(attr.getValue("activationDate")) : 0;
			currentDevice = new Device(attr.getValue("id"), attr.getValue("name"), activationDate);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("device")) {
			devices.add(currentDevice);
		}
	}

	public int getActivationState() {
		return activationState;
	}

	public List<Device> getDevices() {
		return devices;
	}
	
}
