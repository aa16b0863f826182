/*
 * Downloads a plain file, a Smooth Streaming manifest and two DASH manifests by URL through the
 * manager that HSSAgent started, and checks the files kept in each download folder. startServer
 * writes, once for the class, every file the chosen levels will request, listed by ssmSegments and
 * dashSegments, so those lists are both the server's content and the expected result. Stored files
 * are named by the MD5 of the URL path, plus a byte range for plain files, and each folder gets a
 * pls file. Other tests cover lists and counts by state, deletion, the save location from
 * HSSParams, and DASH segment counts parsed directly.
 */
package com.cytavex.hss.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cytavex.hss.DashManifestHandler;
import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.HSSDownloadSegment;
import com.cytavex.hss.HSSParams;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.hss.StandInHssServer;
import testsupport.StandIn;

/** Downloads added by URL, through the download manager that the app's HSSAgent started, from the stand-in CDN. */
@RunWith(RobolectricTestRunner.class)
public class DownloadByUrlTest {
	private static final byte[] PLAIN = Downloads.bytes(3000, 1);
	private static File data;
	private static StandInHssServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("download-url").toFile();
		StandIn.write(data, "content/plain.bin", PLAIN);
		// Video has two levels, Bitrates 1000 and 2000, with two 20000000-long chunks; the second
		// c has no t and starts where the first ends. Audio has one level whose chunk repeats with
		// r="2".
		StandIn.write(data, "content/v.ism/Manifest", "<?xml version=\"1.0\"?>\n<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\">\n"
				+ "<StreamIndex Type=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
				+ "<QualityLevel Index=\"0\" Bitrate=\"1000\"/><QualityLevel Index=\"1\" Bitrate=\"2000\"/>\n"
				+ "<c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/></StreamIndex>\n"
				+ "<StreamIndex Type=\"audio\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
				+ "<QualityLevel Index=\"0\" Bitrate=\"64000\"/><c t=\"0\" d=\"20000000\" r=\"2\"/></StreamIndex>\n</SmoothStreamingMedia>\n");
		// substring(1) drops the leading slash to give the path under data.
		for (String s : ssmSegments()) StandIn.write(data, s.substring(1), Downloads.bytes(500, s.length()));
		StandIn.write(data, "content/d/clip.mpd", "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" "
				+ "profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" mediaPresentationDuration=\"PT12.5S\"><Period>\n"
				+ rep("v1", "avc1.4d401e") + rep("a1", "mp4a.40.2") + "</Period></MPD>\n");
		// Marlin, which this SDK cannot use without its library
		StandIn.write(data, "content/d/marlin.mpd", "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:mas=\"urn:marlin:mas:1-0:services:schemas:mpd\" "
				+ "profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" mediaPresentationDuration=\"PT8S\"><Period>\n"
				+ rep("v1", "avc1.4d401e").replace("<AdaptationSet>", "<AdaptationSet><ContentProtection schemeIdUri=\"urn:uuid:5e629af5-38da-4063-8977-97ffbd9902d4\">"
						+ "<mas:MarlinContentIds><mas:MarlinContentId>urn:marlin:kid:01</mas:MarlinContentId></mas:MarlinContentIds></ContentProtection>")
				+ "</Period></MPD>\n");
		for (String s : dashSegments()) StandIn.write(data, s.substring(1), Downloads.bytes(400, s.length()));
		server = StandIn.start(data);
	}

	/**
	 * Builds one AdaptationSet with a SegmentTemplate: 4000 at timescale 1000 is a 4 s segment,
	 * numbering starts at 5, and $Number$ in the media pattern becomes each number.
	 */
	private static String rep(String id, String codecs) {
		return "<AdaptationSet><Representation id=\"" + id + "\" bandwidth=\"64000\" codecs=\"" + codecs + "\">"
				+ "<SegmentTemplate initialization=\"" + id + "/init.mp4\" media=\"" + id + "/seg-$Number$.m4s\" startNumber=\"5\""
				+ " timescale=\"1000\" duration=\"4000\"/></Representation></AdaptationSet>\n";
	}

	/** The segments the code chooses: the best video level and the audio one, two chunks each. */
	private static List<String> ssmSegments() {
		// Only Bitrate 2000 of the two video levels appears: the higher level, index 1, as the
		// test checks with getForcedVideoLevel.
		return Arrays.asList("/content/v.ism/QualityLevels(2000)/Fragments(video=0)", "/content/v.ism/QualityLevels(2000)/Fragments(video=20000000)",
				"/content/v.ism/QualityLevels(64000)/Fragments(audio=0)", "/content/v.ism/QualityLevels(64000)/Fragments(audio=20000000)");
	}

	/** 12.5 s in 4 s segments from number 5: an init segment, then 5 to 8 (the last one half filled). */
	private static List<String> dashSegments() {
		// Worked case: 12.5 / 4 = 3.125 segments, counted as 4 and numbered 5 to 8, after the init
		// segment, for v1 and then a1.
		List<String> l = new ArrayList<>();
		for (String id : new String[] { "v1", "a1" })
			for (String n : new String[] { "init.mp4", "seg-5.m4s", "seg-6.m4s", "seg-7.m4s", "seg-8.m4s" }) l.add("/content/d/" + id + "/" + n);
		return l;
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void assertSegmentsOnDisk(HSSDownload d, List<String> uris) throws Exception {
		for (String uri : uris) {
			// Each file is found under the MD5 of its URL path and compared byte for byte with
			// what the server holds for that path.
			File f = new File(d.getDownloadFolder(), CUtils.hash(uri, "UTF-8", "MD5"));
			assertArrayEquals(uri, Files.readAllBytes(new File(data, uri.substring(1)).toPath()), Files.readAllBytes(f.toPath()));
		}
		assertTrue(new File(d.getDownloadFolder(), "pls").isFile());
	}

	@Test
	public void plainSmoothAndDashDownloadsRunToDoneWithTheirFilesOnDiskAndArePlayable() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		Downloads.Recorder rec = new Downloads.Recorder();
		dm.registerDownloadListener(rec);
		// Three downloads added in a row share the app's one slot and run in turn; each must reach
		// DONE and 100 percent.
		long plain = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, false);
		long ssm = dm.addDownload(server.httpsBase() + "/content/v.ism/Manifest", null, null, null, 0, false);
		long dash = dm.addDownload(server.httpsBase() + "/content/d/clip.mpd", null, null, null, 0, false);
		for (long id : new long[] { plain, ssm, dash }) {
			Downloads.until("DONE of " + id + " heard", () -> rec.of(id).contains("DONE"));
			Downloads.until("progress of " + id + " at 100", () -> Double.valueOf(100).equals(rec.percent.get(id)));
			// After distinct collapses repeats, however many progress events came, each download's
			// events follow this one order.
			assertEquals(Arrays.asList("STATUS_INIT", "RUNNING", "STATUS_DOWNLOADING", "STATUS_FINISHED", "DONE"), distinct(rec.of(id)));
			assertNull(dm.getDownload(id).getError());
			assertTrue("playable " + id, dm.canStartPlayingDownload(id));
		}
		// the plain file in one byte range, and its map of ranges
		HSSDownload p = dm.getDownload(plain);
		assertEquals(PLAIN.length, p.getSize());
		// Path plus "0:2999": the whole 3000-byte file as a single range from 0 to 2999 inclusive.
		assertArrayEquals(PLAIN, Files.readAllBytes(new File(p.getDownloadFolder(), CUtils.hash("/content/plain.bin0:2999", "UTF-8", "MD5")).toPath()));
		// The range map holding that one range is 16 bytes long.
		assertEquals(16, new File(p.getDownloadFolder(), "r").length());
		// the manifests kept under the hash of their path, the chosen levels' segments under theirs
		HSSDownload s = dm.getDownload(ssm);
		assertTrue(new File(s.getDownloadFolder(), CUtils.hash("/content/v.ism/Manifest", "UTF-8", "MD5")).isFile());
		assertSegmentsOnDisk(s, ssmSegments());
		// Level 1 is the Bitrate 2000 video level.
		assertEquals(1, s.getForcedVideoLevel());
		assertSegmentsOnDisk(dm.getDownload(dash), dashSegments());
	}

	@Test
	public void aProtectedDashDownloadWhoseDrmCannotBeUsedEndsInItsErrorAndFreesTheSlot() {
		HSSDownloadManager dm = Downloads.manager();
		long marlin = dm.addDownload(server.httpsBase() + "/content/d/marlin.mpd", null, null, null, 0, false);
		Downloads.until("the DRM error", () -> dm.getDownload(marlin).getError() != null);
		// The Marlin protection ends the download with error type 18.
		assertEquals(18, dm.getDownload(marlin).getError().type);
		// the app's only download slot is free again
		long plain = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, false);
		// Reaching DONE shows that the failed download no longer holds the slot.
		Downloads.awaitState(dm, plain, HSSDownloadState.DONE);
	}

	@Test
	public void dashSegmentCountsRoundWholeSecondDurationsUp() throws Exception {
		// PT10S over 4 s segments is 2.5, counted as 3 and numbered from 3; PT12S is exactly 3,
		// numbered 1 to 3, with no extra segment.
		assertEquals(Arrays.asList("init.mp4", "seg-3.m4s", "seg-4.m4s", "seg-5.m4s"), parsedSegments("PT10S", 3));
		assertEquals(Arrays.asList("init.mp4", "seg-1.m4s", "seg-2.m4s", "seg-3.m4s"), parsedSegments("PT12S", 1));
	}

	private static List<String> parsedSegments(String duration, int startNumber) throws Exception {
		DashManifestHandler h = new DashManifestHandler("https://localhost/content/d/clip.mpd");
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		// This MPD has no namespace and a short profiles value, unlike the served files; the
		// segment count still follows the duration.
		f.newSAXParser().parse(new ByteArrayInputStream(("<MPD profiles=\"isoff-live\" mediaPresentationDuration=\"" + duration + "\"><Period>"
				+ rep("v1", "avc1").replace("startNumber=\"5\"", "startNumber=\"" + startNumber + "\"") + "</Period></MPD>").getBytes()), h);
		List<String> l = new ArrayList<>();
		// Each segment URI is the manifest's directory plus the representation id; cutting that
		// prefix leaves init.mp4 and seg-N.m4s.
		for (HSSDownloadSegment seg : h.playlists.get(0).segments) l.add(seg.uri.substring("/content/d/v1/".length()));
		return l;
	}

	private static List<String> distinct(List<String> events) {
		List<String> l = new ArrayList<>();
		// Keeps an event only when it differs from the one before: [a, a, b, a] gives [a, b, a],
		// so order and returns to an earlier event are kept.
		for (String e : events) if (l.isEmpty() || !l.get(l.size() - 1).equals(e)) l.add(e);
		return l;
	}

	@Test
	public void listsAndCountsFollowTheStates() {
		HSSDownloadManager dm = Downloads.manager();
		long done = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, false);
		// Added with paused true, so it is never started while the first one runs.
		long paused = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, true);
		Downloads.awaitState(dm, done, HSSDownloadState.DONE);
		assertEquals(HSSDownloadState.PAUSED, dm.getDownload(paused).getState());
		// getAllDownloads keeps the order of adding: the two added here are its last two, with
		// whatever earlier tests left before them.
		assertSame(dm.getDownload(done), dm.getAllDownloads().get(dm.getAllDownloads().size() - 2));
		assertEquals(paused, dm.getAllDownloads().get(dm.getAllDownloads().size() - 1).getId());
		assertTrue(dm.getCompletedDownloads().contains(dm.getDownload(done)));
		assertFalse(dm.getCompletedDownloads().contains(dm.getDownload(paused)));
		assertTrue(dm.getUnfinishedDownloads().contains(dm.getDownload(paused)));
		assertFalse(dm.getUnfinishedDownloads().contains(dm.getDownload(done)));
		// Every download is either completed or unfinished, so the two counts add up to the total.
		assertEquals(dm.getDownloadsCount(), dm.getCompletedDownloadsCount() + dm.getUnfinishedDownloadsCount());
		assertEquals(dm.getUnfinishedDownloads().size(), dm.getUnfinishedDownloadsCount());
	}

	@Test
	public void deleteRemovesTheDownloadAndItsFolderAndDeleteAllEmptiesTheList() {
		HSSDownloadManager dm = Downloads.manager();
		Downloads.Recorder rec = new Downloads.Recorder();
		dm.registerDownloadListener(rec);
		long a = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, false);
		long b = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, true);
		Downloads.awaitState(dm, a, HSSDownloadState.DONE);
		// Read before the delete, since getDownload returns null afterwards.
		File folder = new File(dm.getDownload(a).getDownloadFolder());
		assertTrue(folder.isDirectory());
		dm.deleteDownload(a);
		Downloads.until("removed", () -> rec.of(a).contains("REMOVED"));
		// The events from REMOVING on are exactly REMOVING then REMOVED.
		assertEquals(Arrays.asList("REMOVING", "REMOVED"), rec.of(a).subList(rec.of(a).indexOf("REMOVING"), rec.of(a).size()));
		assertNull(dm.getDownload(a));
		assertFalse(folder.exists());
		dm.deleteAllDownloads();
		// deleteAllDownloads also removes b, which was paused, and any downloads earlier tests
		// left, until the count is 0.
		Downloads.until("all removed", () -> rec.of(b).contains("REMOVED") && dm.getDownloadsCount() == 0);
		assertEquals(0, dm.getAllDownloads().size());
	}

	@Test
	public void downloadFolderFollowsTheSaveLocationParams() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		HSSParams params = HSSAgent.getInstance().getParams();
		// the app lets the SDK choose among the mounted storages: here the only one, the primary
		assertTrue(params.autoSelectSaveLocation);
		File external = RuntimeEnvironment.getApplication().getExternalFilesDir("downloads");
		// Marks the app's external downloads folder as mounted so it can be chosen automatically.
		ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
		assertEquals(external.getAbsolutePath(), dm.getCurrentDownloadFolder());
		File forced = Files.createTempDirectory("download-forced").toFile();
		// A forced location takes the place of the automatically chosen one for downloads added
		// after it is set.
		params.forcedSaveLocation = forced.getAbsolutePath();
		try {
			long id = dm.addDownload(server.httpsBase() + "/content/plain.bin", null, null, null, 0, false);
			Downloads.awaitState(dm, id, HSSDownloadState.DONE);
			// The folder is downloads/ plus the download id under the forced location.
			File folder = new File(forced, "downloads/" + id);
			assertEquals(folder.getAbsolutePath(), dm.getDownload(id).getDownloadFolder());
			assertTrue(new File(folder, "pls").isFile());
		} finally {
			// HSSParams belongs to the shared agent, so the forced location is cleared for the
			// other tests.
			params.forcedSaveLocation = null;
		}
	}
}
