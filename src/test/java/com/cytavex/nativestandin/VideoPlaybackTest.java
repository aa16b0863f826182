/*
 * Exercises video playback as a Cordova page drives it: a Sytetia activity's Videoplayer plugin
 * receives setEventListener, setIntEventListener, prepare and play, and the player screen is
 * VideoPlayerActivity built from the intent the page started. Later commands the page starts as
 * intents are gathered and handed to the open screen with newIntent. What the plugin sends to the
 * page's callbacks is kept as strings, and tests check pausing, seeking, completion, stopping and
 * the player's release.
 */
package com.cytavex.nativestandin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.R;
import com.cytavex.hss.views.HSSPlayerView;
import com.pelberix.keyos.player.VideoPlayerActivity;
import com.sytetia.uk.Sytetia;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.hss.StandInHssServer;
import testsupport.Await;

/** The app's video playback, from the Videoplayer plugin to the stand-in player and back to the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
	static StandInHssServer server;
	Sytetia page;
	CordovaPlugin plugin;
	/**
	 * events collects named playback events such as PLAYBACK_STARTED; intEvents collects JSON
	 * events carrying a value, such as VIDEO_POSITION.
	 */
	final Callback events = new Callback(), intEvents = new Callback();
	ActivityController<VideoPlayerActivity> screen;
	HSSPlayerView view;

	/** A JavaScript callback of the page: what the plugin sends it. */
	static final class Callback extends CallbackContext {
		final List<String> got = new CopyOnWriteArrayList<String>();

		Callback() {
			super("cb", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			// String results are kept as their text and the others through getMessage, so JSON
			// events compare as their encoded text.
			got.add(result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage());
		}

		boolean has(String message) {
			return got.contains(message);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = NativeStandIn.server(Files.createTempDirectory("video").toFile());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void openTheScreen() throws Exception {
		NativeStandIn.behindTheLibraryCheck();
		page = Robolectric.buildActivity(Sytetia.class).setup().get();
		// appView is private to CordovaActivity, so it is read by reflection to reach the plugin
		// manager.
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		plugin = ((CordovaWebView) appView.get(page)).getPluginManager().getPlugin("Videoplayer");
		exec("setEventListener", events);
		exec("setIntEventListener", intEvents);
		exec("prepare", new Callback(), "Film", 0, server.httpBase() + "/content/clip.mp4", "");
		// The intent that prepare started builds the player screen, whose player view is then
		// looked up.
		Intent open = shadowOf(page).getNextStartedActivity();
		screen = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup();
		view = screen.get().findViewById(com.pelberix.keyos.player.R.id.playerView);

		// play is sent before the surface comes up; playback start is awaited only after
		// surfaceCreated.
		exec("play", new Callback());
		NativeStandIn.surfaceCreated(view);
		Await.untilInRealTime("playback start", () -> events.has("PLAYBACK_STARTED"));
	}

	void exec(String action, Callback callback, Object... args) throws Exception {
		plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
		// Each command is followed at once by handing its intents to the screen.
		deliver();
	}

	/** The commands started through the page reach the open player screen, oldest first. */
	void deliver() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null;)
			sent.add(0, i);
		// While no screen exists yet, the collected intents are dropped.
		if (screen != null)
			for (Intent i : sent)
				screen.newIntent(i);
	}

	@Test
	public void pluginPlaysPausesSeeksAndTheEndClosesTheScreen() throws Exception {
		HSSPlayer player = view.getPlayer();
		// The first VIDEO_DURATION event carries 0, though getDuration later gives 10000.
		assertTrue(intEvents.got.contains("{\"event\":\"VIDEO_DURATION\",\"value\":0}"));
		// A value starting with 1 to 9 means a position past zero has been reported.
		Await.untilInRealTime("a position", () -> intEvents.got.stream().anyMatch(e -> e.matches(".*VIDEO_POSITION\",\"value\":[1-9].*")));
		assertEquals(10000, player.getDuration());

		exec("pause", new Callback());
		assertFalse(player.isPlaying());
		long paused = player.getPosition();
		// After 300 ms the position must not have moved while paused.
		Thread.sleep(300);
		assertEquals(paused, player.getPosition());

		exec("seek", new Callback(), 9);
		// The seek argument 9 lands at 9000, so seconds become milliseconds.
		assertEquals(9000, player.getPosition());

		view.findViewById(R.id.playPauseButton).performClick();
		assertTrue(player.isPlaying());
		Await.untilInRealTime("the end", () -> events.has("PLAYBACK_COMPLETED"));
		// At the end a VIDEO_POSITION of -1 is sent.
		assertTrue(intEvents.got.contains("{\"event\":\"VIDEO_POSITION\",\"value\":-1}"));

		// at the end the listener sends the stop command, as the plugin's stop does
		deliver();
		// The stop arrives as an intent, so it must be delivered before PLAYBACK_STOPPED is heard
		// and the screen finishes.
		assertTrue(events.has("PLAYBACK_STOPPED"));
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void commandsStillReachAScreenThatWasStopped() throws Exception {
		HSSPlayer player = view.getPlayer();
		// The screen is paused and stopped but not destroyed; commands still reach it through
		// newIntent.
		screen.pause().stop();
		exec("pause", new Callback());
		assertFalse(player.isPlaying());
		exec("seek", new Callback(), 9);
		assertEquals(9000, player.getPosition());
	}

	@Test
	public void pluginStopClosesTheScreenAndReleasesThePlayer() throws Exception {
		exec("stop", new Callback());
		// PLAYBACK_STOPPED must be the last event sent.
		assertEquals("PLAYBACK_STOPPED", events.got.get(events.got.size() - 1));
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Only after destroy is the player released, and the view's player becomes null in time.
		Await.untilInRealTime("the player's release", () -> view.getPlayer() == null);
	}
}
