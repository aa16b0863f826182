/*
 * Adds downloads by token and by URL to the manager from Downloads.manager and waits for their end
 * states. startServer writes, once for the class, a catalog line mapping token tokS to a main file
 * and a slice, the two files, a file carrying a PlayReady header, and an empty library list. The
 * token test follows the download to DONE and checks how each of its files is stored; the other
 * two end in errors, which leave the download WAITING and not playable.
 */
package com.cytavex.hss.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.HSSSecurityManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hss.StandInHssServer;
import testsupport.StandIn;

/** Downloads added by token: play/tsr with the fingerprint's access token gives the URLs, the stand-in CDN the files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadByTokenTest {
	private static final byte[] MAIN = Downloads.bytes(4000, 2);
	private static final byte[] SLICE = Downloads.bytes(300, 3);
	private static File data;
	private static StandInHssServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("download-token").toFile();
		StandIn.write(data, "catalog.txt", "# token|main|slice|licence|custom data|cid|fid|size\n"
				+ "tokS|{https}/content/movie.mp4|{https}/content/movie.slice||cd|cidS|fidS|4000\n");
		StandIn.write(data, "content/movie.mp4", MAIN);
		StandIn.write(data, "content/movie.slice", SLICE);
		// a PlayReady header at the start of the file marks it protected
		byte[] header = "<WRMHEADER version=\"4.0.0.0\"><DATA><KID>AAAAAAAAAAAAAAAAAAAAAA==</KID></DATA></WRMHEADER>".getBytes(StandardCharsets.UTF_16LE);
		byte[] protectedFile = Downloads.bytes(2000, 4);
		// The UTF-16LE header is copied in at offset 16 of the 2000-byte file, overwriting the
		// generated bytes there.
		System.arraycopy(header, 0, protectedFile, 16, header.length);
		StandIn.write(data, "content/protected.bin", protectedFile);
		// An empty list leaves the licence step no library to fetch.
		StandIn.write(data, "libs.txt", "");
		server = StandIn.start(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void aKnownTokenGivesTheUrlsAndTheSlicedDownloadRunsToDone() throws Exception {
		HSSDownloadManager dm = Downloads.manager();
		Downloads.Recorder rec = new Downloads.Recorder();
		dm.registerDownloadListener(rec);
		long id = dm.addDownload("tokS", null, 0, false);
		// the state is set before the listeners hear of it
		Downloads.until("DONE of " + id + " heard", () -> rec.of(id).contains("DONE"));
		HSSDownload d = dm.getDownload(id);
		assertNull(d.getError());
		assertEquals("https://localhost/content/movie.mp4", d.getMainUrl());
		assertEquals("cidS", d.getExternalObjectId());
		// The size is that of MAIN, 4000 bytes, the same as the catalog's last field.
		assertEquals(MAIN.length, d.getSize());
		assertTrue(rec.of(id).containsAll(Arrays.asList("STATUS_RETRIEVING_INFOS", "STATUS_DOWNLOADING", "STATUS_FINISHED", "DONE")));
		// the slice is kept as the CDN sent it, encrypted for this device; the main file as is
		HSSSecurityManager sm = HSSSecurityManager.getInstance();
		String s = new File(d.getDownloadFolder(), "s").getPath();
		assertFalse(Arrays.equals(SLICE, Files.readAllBytes(new File(s).toPath())));
		// Decrypting with the fingerprint's keyA and keyB gives back the served bytes, so the
		// slice is stored encrypted under those keys.
		assertArrayEquals(SLICE, CUtils.decryptFile(sm.getKeyA(), sm.getKeyB(), s));
		assertArrayEquals(MAIN, Files.readAllBytes(new File(d.getDownloadFolder(), "m").toPath()));
		assertTrue(dm.canStartPlayingDownload(id));
	}

	@Test
	public void anUnknownTokenEndsInTheServersErrorCode() {
		HSSDownloadManager dm = Downloads.manager();
		long id = dm.addDownload("unknown", null, 0, false);
		Downloads.until("error", () -> dm.getDownload(id).getError() != null);
		HSSDownload d = dm.getDownload(id);
		// The unknown token gets the server's error, type 6, and the download stays WAITING
		// instead of being dropped.
		assertEquals(6, d.getError().type);
		assertEquals("HSSDownloadError(6, 2)", d.getError().toString());
		assertEquals(HSSDownloadState.WAITING, d.getState());
		assertFalse(dm.canStartPlayingDownload(id));
	}

	@Test
	public void aProtectedDownloadStopsAtTheDrmAgentThatCannotStart() {
		HSSDownloadManager dm = Downloads.manager();
		// Added by URL rather than by token, so no catalog entry is involved.
		long id = dm.addDownload(server.httpsBase() + "/content/protected.bin", null, null, null, 0, false);
		Downloads.until("error", () -> dm.getDownload(id).getError() != null);
		HSSDownload d = dm.getDownload(id);
		// found protected, then the licence step: the library list is fetched, and the DRM agent cannot open
		assertTrue(d.isProtected());
		assertEquals(5, d.getError().type);
		assertTrue(d.getError().toString(), d.getError().toString().contains("Library not found"));
		assertFalse(dm.canStartPlayingDownload(id));
		assertEquals(HSSDownloadState.WAITING, d.getState());
	}
}
