/*
 * Feeds small XML replies through the SDK's SAX handlers and checks what each getter reads back.
 * parse wraps a body in an lgyresponse element with a status of 0, so every handler first meets
 * the common status element and then its own part. The Smooth Streaming manifest handler is given
 * a whole manifest instead, since it reads manifests rather than replies. Each test uses a fresh
 * handler, and the last one shows that a malformed number aborts the parse and the exception
 * reaches the caller.
 */
package com.cytavex.hss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.cytavex.hss.ActivateHandler;
import com.cytavex.hss.AlertHandler;
import com.cytavex.hss.AuthenticateHandler;
import com.cytavex.hss.GetLibsHandler;
import com.cytavex.hss.SSMManifestHandler;
import com.cytavex.hss.data.HSSAlert;
import com.cytavex.hss.xml.ResponseStatusHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * XML handlers used on replies and manifests as a caller would use them (with the namespace-aware parser the SDK
 * creates).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseParsersTest {

	/**
	 * Generic in H so each test gets its own handler type back and can call its getters without a
	 * cast; the handler is the SAX content handler and holds everything that was read.
	 */
	static <H extends ResponseStatusHandler> H parse(H h, String body) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace-aware, as the SDK's parser is, so the handlers see element names the way they
		// do in the app.
		spf.setNamespaceAware(true);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lgyresponse><status code=\"0\" subCode=\"0\">ok</status>"
				+ body + "</lgyresponse>";
		spf.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), h);
		return h;
	}

	@Test
	public void activationStateAndDevices() throws Exception {
		ActivateHandler h = parse(new ActivateHandler(), "<activation state=\"2\"/><devices>"
				+ "<device id=\"d1\" name=\"Phone\" activationDate=\"1700000000000\"/><device id=\"d2\" name=\"Tablet\"/></devices>");
		assertEquals(0, h.getResponseStatus());
		assertEquals(2, h.getActivationState());
		// The second device has no activationDate attribute; it is still listed, and its date
		// reads as 0 below instead of failing.
		assertEquals(2, h.getDevices().size());
		assertEquals("d1", h.getDevices().get(0).getId());
		assertEquals("Phone", h.getDevices().get(0).getName());
		assertEquals(1700000000000L, h.getDevices().get(0).getActivationDate());
		assertEquals("Tablet", h.getDevices().get(1).getName());
		assertEquals(0, h.getDevices().get(1).getActivationDate());
	}

	@Test
	public void alertWithItsButtons() throws Exception {
		AlertHandler h = parse(new AlertHandler(), "<alert><title> Update </title><message>A new version is out</message>"
				+ "<button1 type=\"1\" name=\"Install\"/><button2 name=\"Later\"/></alert>");
		HSSAlert a = h.getAlert();
		// The title is read with the spaces around it trimmed.
		assertEquals("Update", a.getTitle());
		assertEquals("A new version is out", a.getMessage());
		assertEquals("Install", a.getButton1Name());
		assertEquals(1, a.getButton1Type());
		assertEquals("Later", a.getButton2Name());
		// button2 has no type attribute, so its type reads as -1.
		assertEquals(-1, a.getButton2Type());
	}

	@Test
	public void itemsAndCuUrls() throws Exception {
		AuthenticateHandler h = parse(new AuthenticateHandler(), "<items><item name=\"plan\">gold</item><item name=\"region\">CY</item></items>"
				+ "<cu url=\"https://cu/a\" sUrl=\"https://cu/s\"/>"
				+ "<identifyCu url=\"https://id/a\" sUrl=\"https://id/s\" constraint=\"3\" sConstraint=\"\"/>");
		assertEquals("gold", h.getCustoms().get("plan"));
		assertEquals("CY", h.getCustoms().get("region"));
		assertEquals("https://cu/a", h.getCuUrl());
		assertEquals("https://cu/s", h.getCuSUrl());
		assertEquals("https://id/a", h.getCuIUrl());
		assertEquals("https://id/s", h.getCuISUrl());
		assertEquals(3, h.getCuIFlag());
		// An empty sConstraint reads as 0, unlike the empty activation state in the last test,
		// which throws: the two handlers treat an empty number differently.
		assertEquals(0, h.getCuISFlag());
	}

	@Test
	public void aLibWithoutANameIsNotAddedAgainAsTheOneBefore() throws Exception {
		GetLibsHandler h = parse(new GetLibsHandler(), "<libs><lib id=\"1\" name=\"liblgytest.so\" md5=\"ab\"/>"
				+ "<lib id=\"2\"/></libs>");
		// The second lib has no name, and the list keeps one entry, so the nameless element is not
		// added again as a copy of the first.
		assertEquals(1, h.getLibs().size());
		assertEquals("liblgytest.so", h.getLibs().get(0).getName());
	}

	@Test
	public void eachQualityLevelNumbersItsSegmentsFromZero() throws Exception {
		SSMManifestHandler h = new SSMManifestHandler("https://localhost/content/film.ism/Manifest");
		String xml = "<SmoothStreamingMedia><StreamIndex Type=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
				+ "<QualityLevel Bitrate=\"800000\"/><QualityLevel Bitrate=\"400000\"/><c t=\"0\" d=\"20000000\" r=\"2\"/>"
				+ "</StreamIndex></SmoothStreamingMedia>";
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), h);
		// Two QualityLevels give two playlists; r="2" repeats the 20000000-long chunk, so each
		// playlist has segments 0 and 1.
		assertEquals(2, h.playlists.size());
		for (int i = 0; i < 2; i++) {
			List<Integer> indices = h.playlists.get(i).segments.stream().map(s -> s.index).collect(Collectors.toList());
			assertEquals(List.of(0, 1), indices);
		}
		// Worked case: playlist 1 is Bitrate 400000, and its segment 1 starts at 0 + 20000000;
		// these fill {bitrate} and {start time} in the Url template, and the result is placed
		// under the manifest's directory /content/film.ism/.
		assertEquals("/content/film.ism/QualityLevels(400000)/Fragments(video=20000000)", h.playlists.get(1).segments.get(1).uri);
	}

	@Test
	public void malformedNumberAbortsTheParse() throws Exception {
		AlertHandler h = new AlertHandler();
		// "one" is not a number for button1's type, so parsing it throws out of the SAX callback
		// and the whole parse stops.
		assertThrows(NumberFormatException.class,
				() -> parse(h, "<alert><title>T</title><button1 type=\"one\" name=\"OK\"/></alert>"));
		// The alert stays null after the aborted parse, so a caller never gets the title that was
		// read before the failure.
		assertNull(h.getAlert());
		assertThrows(NumberFormatException.class, () -> parse(new ActivateHandler(), "<activation state=\"\"/>"));
	}
}
