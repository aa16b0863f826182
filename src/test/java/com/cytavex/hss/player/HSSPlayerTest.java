package com.cytavex.hss.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.view.Display;

import com.cytavex.hss.HSSPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.hss.StandInHssServer;
import testsupport.Await;
import testsupport.Device;
import testsupport.StandIn;

/**
 * HSSPlayer behind the library check (its flags set), playing a URL through Android's MediaPlayer
 * (Robolectric's) and asking the stand-in HSS server for a token's stream; the stats lines reach the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HSSPlayerTest {
	private static StandInHssServer server;

	/**
	 * Copy-on-write, so callbacks can append while the test thread reads the list or polls it in
	 * Await.until.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private HSSPlayer player;

	@BeforeClass
	public static void startServer() throws Exception {
		File data = Files.createTempDirectory("player").toFile();
		// The catalog has no entries, so every token a test opens is unknown to the server.
		StandIn.write(data, "catalog.txt", "# no token is known\n");
		server = StandIn.start(data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void makePlayer() throws Exception {
		// Marks the player libraries as loaded before the constructor runs, so the library check
		// passes.
		Device.playerLibrariesLoaded(true);
		Application app = RuntimeEnvironment.getApplication();
		player = new HSSPlayer(app);
		player.setOnPreparedListener(mp -> events.add("prepared"));
		player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
		player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
		player.setOnBufferingUpdateListener((mp, percent) -> events.add("buffering " + percent));
	}

	private static String url(String name) {
		String url = server.httpBase() + "/content/" + name;
		// Each clip gets a 60000 ms duration and a 100 ms preparation delay. That is why the tests
		// idle 100 ms after an open before they expect "prepared".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
		return url;
	}

	private static Map<String, String> statsLine(String what, String value) throws Exception {
		Await.until("a stats line with " + what + "=" + value + " at the stand-in",
				() -> server.receivedStats().stream().anyMatch(l -> l.contains(what + "=" + value)));
		return StandIn.statsFields(server.receivedStats().stream().filter(l -> l.contains(what + "=" + value)).findFirst().get());
	}

	private static void play(long ms) {
		// Moving the main looper also moves the fake MediaPlayer's clock, so 5000 ms of play gives
		// position 5000.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@Test
	public void openPlaysAUrlThroughMediaPlayerAndReportsThePlay() throws Exception {
		String url = url("clip.mp4");
		player.open(url);
		play(100);
		// The open with its preparation delay elapsed produced only "prepared": no buffering or
		// info callback.
		assertEquals(List.of("prepared"), events);
		assertEquals(60000, player.getDuration());

		assertEquals(0, player.start());
		assertTrue(player.isPlaying());
		play(5000);
		assertEquals(5000, player.getPosition());
		assertEquals(0, player.pause());
		assertFalse(player.isPlaying());

		// the pause closed the first play: 0 s to 5 s of a 60 s clip
		Map<String, String> first = statsLine("play-end-position", "5");
		// Positions and duration are reported in whole seconds: 5000 ms becomes 5 and the 60000 ms
		// clip becomes 60.
		assertEquals("play", first.get("m"));
		assertEquals("ok", first.get("status"));
		assertEquals("streaming", first.get("type"));
		assertEquals("0", first.get("play-start-position"));
		assertEquals("60", first.get("content-duration"));
		assertEquals("2", first.get("lgy-level"));

		// a seek goes no further than the maximum position, here the duration
		assertTrue(player.setPosition(90000));
		// Seeks complete on the looper, so a short idle is needed before the position is read.
		play(10);
		// The 90000 request is clamped to the 60000 duration.
		assertEquals(60000, player.getPosition());
		assertTrue(player.setPosition(30000));
		play(10);
		assertEquals(30000, player.getPosition());

		player.start();
		play(2000);
		assertEquals(0, player.stop());
		// Stopping leaves "buffering 100" as the last event.
		assertEquals("buffering 100", events.get(events.size() - 1));
		// The second play starts at 30 s and runs 2 s, so it ends at 32. A matching play-session
		// shows that both reports belong to one open.
		Map<String, String> second = statsLine("play-end-position", "32");
		assertEquals("30", second.get("play-start-position"));
		assertEquals(first.get("play-session"), second.get("play-session"));
	}

	@Test
	public void anErrorWhilePlayingReachesTheListenerAndAnErrorStatsLine() throws Exception {
		String url = url("broken.mp4");
		// Once playback reaches 1000 ms, the shadow raises MEDIA_ERROR_UNKNOWN (1) with extra
		// -1004. The 1500 ms of play below passes that point.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(url)).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		player.open(url);
		play(100);
		player.start();
		play(1500);
		assertEquals("error 1 -1004", events.get(events.size() - 1));

		Map<String, String> line = statsLine("detail", "-1004");
		// The error report carries status ko, the listener's what as code and its extra as detail.
		// Its lgy-level is 1, where the successful play reported 2.
		assertEquals("ko", line.get("status"));
		assertEquals("1", line.get("code"));
		assertEquals("1", line.get("lgy-level"));
	}

	@Test
	public void openTokenAsksTheServerAndReportsAnUnknownToken() throws Exception {
		player.openToken("unknown-token");
		// told at once that the media information is being retrieved, after the buffering start
		assertEquals(List.of("buffering 0", "info " + HSSPlayer.INFO_RETRIEVING_MEDIA_INFORMATION), events);
		// A second openToken while the first request is still outstanding throws.
		assertThrows(IllegalStateException.class, () -> player.openToken("another"));

		// the stand-in answers E2: an unknown token
		String error = "error " + HSSPlayer.ERROR_RETRIEVING_URL + " 2";
		Await.until("the play/tsr error", () -> events.contains(error));

		Map<String, String> line = statsLine("code", String.valueOf(HSSPlayer.ERROR_RETRIEVING_URL));
		assertEquals("ko", line.get("status"));
		assertEquals("2", line.get("detail"));
		assertEquals("playback error", line.get("message"));
		assertEquals("1", line.get("lgy-level"));
	}

	@Test
	public void aPresentationDisplayRefusesATokenWhileTvOutputIsNotAllowed() throws Exception {
		// an external display that shows presentations (HDMI, wireless display...)
		int id = ShadowDisplayManager.addDisplay("", 2 /* Display.TYPE_EXTERNAL */);
		DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
		// Gives the added display the presentation flag the player looks for.
		shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
		// Runs the display-change callbacks queued on the main looper before the open.
		ShadowLooper.idleMainLooper();
		try {
			assertThrows(IllegalStateException.class, () -> player.openToken("tv-token"));
			// The refusal comes before any request: the error listener gets ERROR_TV_OUTPUT_ON,
			// and the retrieving-media-information message never comes.
			assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("error " + HSSPlayer.ERROR_TV_OUTPUT_ON + " "));
			assertFalse(events.contains("info " + HSSPlayer.INFO_RETRIEVING_MEDIA_INFORMATION));
		} finally {
			// Removed in finally so that later tests do not see an external display.
			ShadowDisplayManager.removeDisplay(id);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void aLibraryOfUnknownChecksumIsNotLoadedAndTheOpenEndsInItsError() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File libs = Files.createTempDirectory("libs").toFile();
		// A file with the platform's file name for library "crypto", whose bytes cannot match any
		// known checksum.
		Files.write(new File(libs, System.mapLibraryName("crypto")).toPath(), "not a known library".getBytes(StandardCharsets.UTF_8));
		String shipped = app.getApplicationInfo().nativeLibraryDir;
		// Points the app's native library directory at the temporary folder, so the check made on
		// the next open reads it.
		app.getApplicationInfo().nativeLibraryDir = libs.getPath();
		// the player's libraries are checked again on this open; lgyplayer is not there
		Device.playerLibrariesLoaded(false);
		try {
			player.openStreamURL(url("clip.mp4"), null, null);
			play(100);
			// The failed check reaches the error listener as ERROR_DEVICE_ID_UNAVAILABLE with
			// extra 0.
			assertEquals("error " + HSSPlayer.ERROR_DEVICE_ID_UNAVAILABLE + " 0", events.get(events.size() - 1));
		} finally {
			// Restored so later tests use the shipped library directory.
			app.getApplicationInfo().nativeLibraryDir = shipped;
		}
	}
}
