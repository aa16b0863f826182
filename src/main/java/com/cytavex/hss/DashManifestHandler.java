/*
 * Reads a DASH MPD manifest and turns each Representation into an HSSDownloadPlaylist made of an
 * init segment plus media segments. The number of media segments comes from the presentation
 * duration and the SegmentTemplate duration. The MPD start tag sets mediaDuration, which that
 * count depends on, and each SegmentTemplate adds segments to the most recently started
 * Representation. Segment URLs are resolved against the directory of the manifest URL path. Marlin
 * content IDs are also gathered, without duplicates, under key 4 of drm_headers.
 */
package com.cytavex.hss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DashManifestHandler extends DefaultHandler {

	/**
	 * Cleared at every start tag and appended to by characters(), so at an end tag it holds the
	 * text read since the last start tag.
	 */
	private StringBuilder textBuffer = new StringBuilder();
	private HSSDownloadPlaylist currentPlaylist;
	private ArrayList<HSSDownloadPlaylist> pendingPlaylists = null;
	private String baseUrl = null;
	private int reserved = 0;
	// milliseconds
	private long mediaDuration = 0;
	/**
	 * Counts closed AdaptationSets, so each playlist's index is the zero-based position of the
	 * AdaptationSet it belongs to.
	 */
	private int adaptationIndex = 0;

	/**
	 * Filled in document order as each Representation closes.
	 */
	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
	// a map between the DRM System_ID and proprietary header
	public HashMap<Integer, ArrayList<byte[]>> drm_headers = new HashMap<Integer, ArrayList<byte[]>>();

    public DashManifestHandler (String manifestUrl) {
    	// Only the path is kept; the scheme, host and query are dropped.
    	baseUrl = Uri.parse(manifestUrl).getPath();
    	if (baseUrl.indexOf(".mpd") < 0) {
    		throw new IllegalArgumentException("Manifest must have a .mpd in URL");
    	}
    	// Keeps everything up to and including the last slash, e.g. "/a/b/movie.mpd" gives
    	// "/a/b/".
    	baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
    }
    
    /**
     * Returns milliseconds; years and months are ignored, e.g. "PT1H2M3.5S" gives
     * (3600 + 120 + 3.5) * 1000 = 3723500.
     */
    private static long parseIso8601Duration(String datetime) {
    	String str = datetime.trim();
    	if (str.charAt(0) != 'P') {
    		throw new IllegalArgumentException("Invalid Iso8601 duration");
    	}
    	str = str.substring(1);
    	double durationSeconds = 0;
    	boolean dateDone = false;
    	// Each outer pass reads one number, then consumes characters until it reaches a
    	// designator, which continues this loop.
    	numbers:
    	while (str.length() > 0) {
    		int index = 0;
    		double value = 0;
    		try {
		    	// Only digits and dots are taken, so signs are not read. If no digits are found,
		    	// parseDouble throws, the exception is caught and value stays 0.
		    	while (index < str.length() && (Character.isDigit(str.charAt(index)) || str.charAt(index) == '.')) {
		    		index++;
		    	}
		    	value  = Double.parseDouble(str.substring(0, index));
    		} catch (Exception e) {
    			// no number, just remove the specifier
    			HSSLog.w("DashManifestHandler", "could not parse : " + str);
    		}
	    	// Characters that are not designators are skipped.
	    	while (str.length() > 0) {
	    		char specifier = str.charAt(0);
	    		str = str.substring(1);
	    		switch (specifier) {
	    		case 'Y':
	    			// ignore years
	    			continue numbers;
	    		case 'T':
	    			dateDone = true;
	    			continue numbers;
	    		case 'D':
	    			// The (long) cast truncates fractions for D, H and M, so "PT1.5H" adds 3600
	    			// rather than 5400. Only S keeps the fraction.
	    			durationSeconds += (long) value * 3600 * 24;
	    			continue numbers;
	    		case 'H':
	    			durationSeconds += (long) value * 3600;
	    			continue numbers;
	    		case 'M':
	    			// minutes only after the time designator, months are ignored
	    			if (dateDone)
	    				durationSeconds += (long) value * 60;
	    			continue numbers;
	    		case 'S':
	    			durationSeconds += value;
	    			continue numbers;
	    		}
	    	} 
    	}
    	// Rounded to the nearest millisecond.
    	return Math.round(durationSeconds * 1000);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
    	textBuffer.delete(0, textBuffer.length());
    	if (localName.equalsIgnoreCase("MPD")) {
    		mediaDuration = parseIso8601Duration(attributes.getValue("mediaPresentationDuration"));
    		// Any profile other than isoff-live aborts the parse with this exception.
    		if (!attributes.getValue("profiles").contains("isoff-live")) {
    			throw new IllegalArgumentException("HSSDownloadManager only supports download of isoff-live profile for dash");
    		}
    	} else if (localName.equalsIgnoreCase("Representation")) {
            String bandwidthString = attributes.getValue("bandwidth");
            String codecs = attributes.getValue("codecs");
            currentPlaylist = new HSSDownloadPlaylist();
            currentPlaylist.bitrate = Long.parseLong(bandwidthString);
            currentPlaylist.index = adaptationIndex;
            // Codecs other than avc1 or mp4a leave type unset here.
            if (codecs != null) {
            	if (codecs.startsWith("avc1")) {
            		currentPlaylist.type = "video";
            	} else if (codecs.startsWith("mp4a")) {
            		currentPlaylist.type = "audio";
            	}
            }
        } else if (localName.equalsIgnoreCase("SegmentTemplate")) {
        	String initName = attributes.getValue("initialization");
        	String mediaName = attributes.getValue("media");
        	// startNumber, timescale and duration are all required; parseInt throws if any of them
        	// is missing.
        	int startNumber = Integer.parseInt(attributes.getValue("startNumber"));
        	int timeScale = Integer.parseInt(attributes.getValue("timescale"));
        	int segmentDuration = Integer.parseInt(attributes.getValue("duration"));
        	// Rounds up, e.g. 12.5 s at timescale 1000 with 4000-tick segments: 12500 / 4000 = 3
        	// remainder 500, so 4 (mediaDuration is in ms, so both sides are counted in 1/1000 tick).
        	int numberSegments = (int) (mediaDuration * timeScale / (1000L * segmentDuration))
            		+ ((mediaDuration*timeScale % (1000L * segmentDuration)) == 0 ? 0 : 1);

        	// The init segment gets index 0 and the media segments get 1 to numberSegments, e.g.
        	// startNumber 5 with 4 segments gives files 5 to 8 at indices 1 to 4.
        	currentPlaylist.addSegment(new HSSDownloadSegment(baseUrl + initName, 0));
        	// add numberSegments media segments, numbered from startNumber
        	int idx = 1;
        	for (int i = startNumber; i < startNumber + numberSegments; i++, idx++) {
        		// $Number$ is replaced by the plain decimal number, e.g. "seg-$Number$.m4s" with 7
        		// gives "seg-7.m4s".
        		currentPlaylist.addSegment(new HSSDownloadSegment(baseUrl + mediaName.replace("$Number$", String.format("%d", i)), idx));
        	}
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    	textBuffer.append(ch, start, length);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
    	if (localName.equals("Representation")) {
    		playlists.add(currentPlaylist);
    	} else if (localName.equals("AdaptationSet")) {
    		adaptationIndex++;
    	} else if (qName.equals("mas:MarlinContentId")) {
    		ArrayList<byte[]> array = drm_headers.get(4);
    		if (array == null) {
    			array = new ArrayList<byte[]>();
    			drm_headers.put(4, array);
    		}
    		int i = 0;
    		String cid = textBuffer.toString();
    		// Linear search comparing each stored ID, decoded with the default charset, to the new
    		// text without regard to case.
    		while (i < array.size()) {
    			if (new String(array.get(i)).equalsIgnoreCase(cid)) {
    				break;
    			}
    			i++;
    		}
    		// The search ran to the end without a match, so this ID is new.
    		if (i == array.size()) {
    			HSSLog.d("DashManifestHandler", "adding one CID: " + cid);
    			array.add(cid.getBytes());
    		}
    	}
    	
    }
    
}
