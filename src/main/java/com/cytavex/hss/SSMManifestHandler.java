/*
 * SAX handler that turns a segmented streaming manifest into download playlists. A StreamIndex
 * start resets the URL template, pending playlists and chunk times. Each QualityLevel inside it
 * adds a playlist with its bitrate filled in, and each c element adds chunk start times. When the
 * StreamIndex closes, every pending playlist gets one segment per chunk time and joins playlists.
 * The ProtectionHeader's SystemID and decoded Base64 text end up in systemId and drmHeader.
 */
package com.cytavex.hss;

import android.net.Uri;

import com.cytavex.tools.security.utils.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SSMManifestHandler extends DefaultHandler {

	private StringBuilder textBuffer = new StringBuilder();
	private long currentTime = 0L;
	private String streamUrl = null, streamType = null, urlTemplate = null;
	private ArrayList<Long> chunkTimes = null;
	private ArrayList<HSSDownloadPlaylist> pendingPlaylists = null;
	private String basePath = null;
	private int streamIndex = 0;
	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
	public byte[] drmHeader = null;
	public String systemId = null;
	
	
	/**
	 * Keeps the manifest path up to and including ".ism/" as the base for stream URLs, e.g.
	 * /v/a.ism/Manifest gives /v/a.ism/; a path without it throws AssertionError.
	 */
	public SSMManifestHandler(String manifestUrl) {
		this.basePath = Uri.parse(manifestUrl).getPath();
		if(basePath.indexOf(".ism/") < 0) {
			throw new AssertionError("Manifest must have a .ism in URL");
		}
		basePath = basePath.substring(0, basePath.indexOf(".ism/") + 5);
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Text is collected per element; clearing it here leaves endElement with only the text
		// read since the latest start tag.
		textBuffer.delete(0, textBuffer.length());
		if(localName.equalsIgnoreCase("c")) {
			//<c d="80000000" t="0" r="78"/>
			
			long numSegments = 0;
			long segmentTime = 0;
			long segmentDuration = 0;
			
			// Chunks start at t when it is given and nonzero, else where the previous chunk ended,
			// and step by d. With t=1000, d=100 and r=3 the loop adds 1000, 1100 and 1200 and
			// leaves currentTime at 1300; a following c with no t or r adds 1300.
			if(attributes.getValue("r") != null)
				numSegments = Long.parseLong(attributes.getValue("r"));
			
			if(attributes.getValue("t") != null)
				segmentTime = Long.parseLong(attributes.getValue("t"));
			
			if(attributes.getValue("d") != null)
				segmentDuration = Long.parseLong(attributes.getValue("d"));
			
			// at least one chunk is added, even without a repeat count
			do {
			
				if(segmentTime  != 0L) {
					currentTime = segmentTime;
				}
				this.chunkTimes.add(currentTime);
			
				// anyway, we still update the current time for next segment
				currentTime += segmentDuration;
				numSegments--;
				
				// only the first chunk uses the explicit start time
				segmentTime = 0;
			} while(numSegments > 0);
		} else if(localName.equalsIgnoreCase("StreamIndex")) {
			streamUrl = null;
			streamType = null;
			streamUrl = attributes.getValue("Url");
			streamType = attributes.getValue("Type");
			
			// Spaces in Url become %20, which is why the start-time placeholder is later matched
			// as {start%20time}.
			this.urlTemplate = String.format("%s%s", basePath, streamUrl.replace(" ", "%20"));
			
			this.pendingPlaylists = new ArrayList<HSSDownloadPlaylist>();
			this.chunkTimes = new ArrayList<Long>();
			this.currentTime = 0L;
		} else if(localName.equalsIgnoreCase("QualityLevel")) {
			//<QualityLevel Bitrate="4400000" Index="0" FourCC="AVC1" MaxWidth="1280" MaxHeight="534" CodecPrivateData="00000001674DC01F965601406FB960440000030004000003006 4E0E5E9D00000000168FEE9072" NALUnitLengthField="4" />
			String bitrate = attributes.getValue("Bitrate");
			
			// Bitrate is required: it fills {bitrate} and is parsed as the playlist's bitrate.
			String url = this.urlTemplate.replace("{bitrate}", bitrate);

			HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
			playlist.bitrate = Long.parseLong(bitrate);
			playlist.url = url;

			// Position of the enclosing StreamIndex in the manifest, counted from 0.
			playlist.index = this.streamIndex;
			playlist.type = streamType;
			this.pendingPlaylists.add(playlist);
		} else if(localName.equalsIgnoreCase("ProtectionHeader")) {
			systemId = attributes.getValue("SystemID");
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
				throws SAXException {
			textBuffer.append(ch, start, length);
		}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {


		
		if(localName.equalsIgnoreCase("StreamIndex")) {
			// Counted up on close, so playlists of the next StreamIndex get the next index.
			this.streamIndex++;
			if(pendingPlaylists != null && chunkTimes != null) {
				for(HSSDownloadPlaylist playlist : pendingPlaylists) {
					int segIndex = 0;
					// Segment indexes restart at 0 for each playlist, and all playlists of one
					// stream share the same chunk times.
					for(Long segTime : this.chunkTimes) {
						String url = playlist.url.replace("{start%20time}", String.valueOf(segTime));
						playlist.addSegment(new HSSDownloadSegment(url, segIndex));
						segIndex++;
					}
				}
				playlists.addAll(pendingPlaylists);
			}
		} else if(localName.equalsIgnoreCase("ProtectionHeader")) {
			
			try {
				// A decoding failure is printed and drmHeader keeps its earlier value.
				this.drmHeader = Base64.decode(textBuffer.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
