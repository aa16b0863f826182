package com.cytavex.nativestandin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.R;
import com.cytavex.hss.data.HSSPlaylist;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.hss.views.HSSPlayerView;
import com.cytavex.player.LgyTrack;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.hss.StandInHssServer;
import testsupport.Await;

/** HSSPlayerView on its own in a library caller's screen, playing streams of the stand-in player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
	static StandInHssServer server;
	Activity host;
	HSSPlayerView view;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NativeStandIn.server(Files.createTempDirectory("view").toFile());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void placeTheView() throws Exception {
		NativeStandIn.behindTheLibraryCheck();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		view = new HSSPlayerView(host);
		host.setContentView(view);
		// The surface callbacks fire only after setContentView, so the view is attached when they
		// reach it.
		NativeStandIn.surfaceCreated(view);
	}

	HSSPlaylistItem item(String name) {
		// Only the main URL is given, on the server's plain http base; the other two arguments are
		// null.
		return HSSPlaylistItem.createWithUrls(server.httpBase() + "/content/" + name, null, null);
	}

	String text(String debugLine) throws Exception {
		// Reads one of the view's private fields by name; debugLine must name a TextView field
		// declared in HSSPlayerView.
		Field f = HSSPlayerView.class.getDeclaredField(debugLine);
		f.setAccessible(true);
		return String.valueOf(((TextView) f.get(view)).getText());
	}

	@Test
	public void controlsPlaylistTracksAndDebugLinesFollowThePlayer() throws Exception {
		view.showDebugInfos(true);
		HSSPlaylist playlist = view.getPlaylist();
		playlist.addItem(item("clip.mp4"));
		playlist.addItem(item("other.mp4"));
		HSSPlayer player = view.getPlayer();
		// Adding items is enough to start playback; the view plays the first item on its own.
		Await.untilInRealTime("autoplay", player::isPlaying);
		TextView position = view.findViewById(R.id.positionView), duration = view.findViewById(R.id.durationView);
		// Labels read mm:ss, so the position must show 1 to 9 seconds, while the 10000 ms clip
		// shows as 00:10.
		Await.untilInRealTime("the time labels", () -> position.getText().toString().matches("00:0[1-9]"));
		assertEquals("00:10", duration.getText().toString());
		SeekBar bar = view.findViewById(R.id.positionSlider);
		// The bar's units are tenths of a percent: setProgress(950) below seeks to at least 9500,
		// so 1 unit is 10 ms and a position of at least 1 second gives at least 100.
		assertTrue(bar.getProgress() >= 100);
		assertEquals("640x360 / 800kbps (0)", text("levelView"));
		assertTrue(text("rootStatusView").startsWith("root:"));
		assertEquals("", text("drmStatusView"));

		View playPause = view.findViewById(R.id.playPauseButton);
		// The state is checked straight after each click with no wait, so each click takes effect
		// at once.
		playPause.performClick();
		assertFalse(player.isPlaying());
		playPause.performClick();
		assertTrue(player.isPlaying());

		// the audio track overlay lists the stand-in's one track and selects it
		view.findViewById(R.id.audioButton).performClick();
		// The overlay is added as the view's last child, and the track grid is its first child.
		ViewGroup overlay = (ViewGroup) view.getChildAt(view.getChildCount() - 1);
		GridView grid = (GridView) overlay.getChildAt(0);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("track #0 (eng)", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
		// Choosing the only entry selects track 0 and takes the overlay off the view.
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		assertNull(overlay.getParent());
		assertEquals(0, player.getSelectedTrackIndex(LgyTrack.TrackType.TYPE_AUDIO));

		// dragging the seek bar to 95% seeks there; the end of the first item plays the second
		bar.setProgress(950);
		// setProgress alone does not seek; the seek happens when the listener's
		// onStopTrackingTouch runs, as when a drag ends, turning 950 into 9500.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(player.getPosition() >= 9500);
		// With 500 left on the 10000 clip, the first item ends and the playlist moves on to index
		// 1 and plays it.
		Await.untilInRealTime("the second item", () -> playlist.getCurrentIndex() == 1 && player.isPlaying());

		// Previous goes back to index 0 and next returns to index 1, each time with playback
		// resumed.
		view.findViewById(R.id.previousButton).performClick();
		Await.untilInRealTime("the first item again", () -> playlist.getCurrentIndex() == 0 && player.isPlaying());
		assertTrue(playlist.getCurrentItem().url().endsWith("/clip.mp4"));
		view.findViewById(R.id.nextButton).performClick();
		Await.untilInRealTime("the second item again", () -> playlist.getCurrentIndex() == 1 && player.isPlaying());
		assertTrue(playlist.getCurrentItem().url().endsWith("/other.mp4"));
	}

	@Test
	public void aUrlThatDoesNotExistShowsTheViewsErrorText() throws Exception {
		view.getPlaylist().addItem(item("missing.mp4"));
		TextView status = view.findViewById(R.id.statusView);
		Await.untilInRealTime("the error text", () -> status.getVisibility() == View.VISIBLE);
		// the stand-in answers a file i/o error with the server's status
		assertEquals(host.getString(R.string.player_error_generic, 2, 404), status.getText().toString());
		assertNotNull(view.getPlayer());
		// After the error the view keeps its player, but it is not playing.
		assertFalse(view.getPlayer().isPlaying());
	}

	@Test
	public void anErrorFromAnotherThreadIsShown() throws Exception {
		view.getPlaylist().addItem(item("clip.mp4"));
		HSSPlayer player = view.getPlayer();
		Await.untilInRealTime("autoplay", player::isPlaying);
		// The error is raised on a separate thread and joined, so the view must show an error
		// reported off its own thread.
		Thread decoder = new Thread(() -> player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004));
		decoder.start();
		decoder.join();
		TextView status = view.findViewById(R.id.statusView);
		Await.untilInRealTime("the error text", () -> status.getVisibility() == View.VISIBLE);
		// MEDIA_ERROR_UNKNOWN is 1, so the text is formatted with 1 and the extra value -1004.
		assertEquals(host.getString(R.string.player_error_generic, 1, -1004), status.getText().toString());
	}

	@Test
	public void anItemThatCannotBeOpenedReportsItsError() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<String>();
		view.setOnErrorListener((mp, what, extra) -> {
			errors.add(what + " " + extra);
			return false;
		});
		// the player is already opening a token when the view opens its first item
		view.getPlayer().openToken("token");
		view.getPlaylist().addItem(item("clip.mp4"));
		Await.untilInRealTime("the error", () -> errors.contains(MediaPlayer.MEDIA_ERROR_UNKNOWN + " 0"));
		// After the error the buffering indicator must be hidden, not left spinning.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.bufferingIndicator).getVisibility());
	}

	@Test
	public void aViewGivenTheRetainedPlayerHearsItsEvents() throws Exception {
		HSSPlaylist playlist = view.getPlaylist();
		playlist.addItem(item("clip.mp4"));
		playlist.addItem(item("other.mp4"));
		HSSPlayer player = view.getPlayer();
		Await.untilInRealTime("autoplay", player::isPlaying);

		// the screen is made again, as after a rotation: the new view takes the player and the playlist
		Object retained = view.getRetainNonInstanceStateObject();
		// The old view is taken off its host before the new screen is built.
		host.setContentView(new View(host));
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		HSSPlayerView again = new HSSPlayerView(next);
		again.setRetainedNonInstanceStateObject(retained);
		next.setContentView(again);
		NativeStandIn.surfaceCreated(again);
		// The very same player instance now belongs to the new view.
		assertSame(player, again.getPlayer());
		player.start();

		// the end of the first item reaches the new view, which plays the second; the old view opens nothing
		player.setPosition(9500);
		Await.untilInRealTime("the second item", () -> playlist.getCurrentIndex() == 1 && player.isPlaying());
		assertEquals("00:10", ((TextView) again.findViewById(R.id.durationView)).getText().toString());
		// After the hand-over the old view holds no player, so it cannot open items itself.
		assertNull(view.getPlayer());
	}
}
