package com.cytavex.nativestandin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.downloads.HSSDownloadState;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.hss.StandInHssServer;
import testsupport.Await;

/** A finished clear download plays through HSSPlayer.openDownload on the stand-in player. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPlaybackTest {
	static StandInHssServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NativeStandIn.server(Files.createTempDirectory("download").toFile());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void finishedClearDownloadPlaysToItsEnd() throws Exception {
		// Runs before any player is created, so HSSPlayer finds its libraries marked as loaded.
		NativeStandIn.behindTheLibraryCheck();
		HSSDownloadManager downloads = HSSAgent.getDownloadManager();
		long id = downloads.addDownload(server.httpsBase() + "/content/clip.mp4", null, null, null, 0, false);
		// The download's state is polled in real time until it reads DONE.
		Await.untilInRealTime("the download", () -> downloads.getDownload(id).getState() == HSSDownloadState.DONE);

		HSSPlayer player = new HSSPlayer(RuntimeEnvironment.getApplication());
		// A copy-on-write list, because the player's listeners may fire on threads other than the
		// test's.
		List<String> heard = new CopyOnWriteArrayList<String>();
		player.setOnPreparedListener(mp -> heard.add("prepared"));
		player.setOnCompletionListener(mp -> heard.add("completed"));
		player.setOnErrorListener((mp, what, extra) -> heard.add("error " + what + " " + extra));
		assertTrue(player.openDownload(id));
		Await.untilInRealTime("prepared", () -> !heard.isEmpty());
		assertEquals("prepared", heard.get(0));
		// The clip reports a maximum position of 10000; seeking to 9700 below leaves 300 to play,
		// so completion comes quickly and the position then equals that maximum.
		assertEquals(10000, player.getMaximumPosition());
		// start answers 0 here when playback begins.
		assertEquals(0, player.start());
		Await.untilInRealTime("playing", () -> player.getPosition() > 0);
		assertTrue(player.setPosition(9700));
		Await.untilInRealTime("the end", () -> heard.contains("completed"));
		assertEquals(10000, player.getPosition());
		player.release();
	}
}
