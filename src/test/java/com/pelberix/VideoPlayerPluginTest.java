/*
 * Drives the Videoplayer plugin through JsBridge against a fresh Sytetia activity per test.
 * prepare stores its four arguments in the player Settings and starts VideoPlayerActivity with no
 * action. play, pause, seek and stop each start the activity again with their own action, read
 * back here from the shadow's started-intent queue. The listener actions keep their callbacks
 * open, so events dispatched later from the player side arrive as repeated results under each id.
 * A prepare missing an argument fails on JSON before Settings or any intent is touched.
 */
package com.pelberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.pelberix.keyos.player.Settings;
import com.pelberix.keyos.player.VideoError;
import com.pelberix.keyos.player.VideoPlayerActivity;
import com.pelberix.keyos.player.VideoPlayerEvent;
import com.pelberix.videoplayer.event.ToHaxe;
import com.sytetia.uk.Sytetia;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Videoplayer plugin, called as the page calls it, opens and drives the player screen and sends its events. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
    static final String URL = "https://localhost/content/film.ism/Manifest";
    Sytetia activity;
    JsBridge js;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(Sytetia.class).setup().get();
        js = new JsBridge(activity);
    }

    @Test
    public void prepareAndCommandsOpenAndDriveThePlayerScreen() throws Exception {
        js.exec("Videoplayer", "prepare", "Film", 12, URL, "https://localhost/license");
        assertEquals("Film", Settings.getTitle());
        // The page passes 12 as an int; Settings hands it back as a float, compared here with zero
        // tolerance.
        assertEquals(12f, Settings.getStartingPosition(), 0f);
        assertEquals(URL, Settings.getSource());
        assertEquals("https://localhost/license", Settings.getLicenceUrl());
        assertSame(activity, Settings.getActivity());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The opening start carries no action; only the commands below set one.
        assertNull(open.getAction());

        // Each command is a valid action: no "Invalid action" comes back.
        for (String id : new String[] {js.exec("Videoplayer", "play"), js.exec("Videoplayer", "pause"),
                js.exec("Videoplayer", "seek", 30), js.exec("Videoplayer", "stop")})
            assertEquals(List.of(), js.results(id));
        // Robolectric hands the started intents back newest first.
        String[] actions = {VideoPlayerActivity.ActionStop, VideoPlayerActivity.ActionSeek,
                VideoPlayerActivity.ActionPause, VideoPlayerActivity.ActionPlay};
        for (String action : actions) {
            Intent command = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), command.getComponent().getClassName());
            assertEquals(action, command.getAction());
            // The seek position travels as an int extra; -1 as the default makes a missing extra
            // fail the check.
            if (action.equals(VideoPlayerActivity.ActionSeek)) assertEquals(30, command.getIntExtra(VideoPlayerActivity.ExtraValue, -1));
        }
        // singleTop: an open player screen gets each command through onNewIntent, then processIntent.
        ActivityInfo screen = activity.getPackageManager().getActivityInfo(new ComponentName(activity, VideoPlayerActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, screen.launchMode);
    }

    @Test
    public void playerEventsReachTheRegisteredCallbacks() throws Exception {
        // Each listener gets its own callback id, and results are checked per id, so an event
        // routed to the wrong listener shows up as a mismatch.
        String events = js.exec("Videoplayer", "setEventListener");
        String intEvents = js.exec("Videoplayer", "setIntEventListener");
        String errors = js.exec("Videoplayer", "setErrorListener");
        js.exec("Videoplayer", "prepare", "Film", 0, URL, "https://localhost/license");

        ToHaxe.dispatchEvent(VideoPlayerEvent.PLAYBACK_STARTED);
        ToHaxe.dispatchIntEvent(VideoPlayerEvent.ON_VIDEO_POSITION, 5);
        ToHaxe.dispatchError(VideoError.NETWORK_ERROR);
        ToHaxe.dispatchEvent(VideoPlayerEvent.PLAYBACK_STOPPED);
        // "S11" is success with keep flag 1 and status 1, which lets both events arrive on one
        // callback; the position and the error went only to their own listeners.
        assertEquals(List.of("S11 sPLAYBACK_STARTED", "S11 sPLAYBACK_STOPPED"), js.results(events));
        // The int event's payload is JSON, with no "s" prefix, and names the event VIDEO_POSITION
        // although it was dispatched as ON_VIDEO_POSITION.
        assertEquals(List.of("S11 {\"event\":\"VIDEO_POSITION\",\"value\":5}"), js.results(intEvents));
        assertEquals(List.of("S11 sNETWORK_ERROR"), js.results(errors));
    }

    @Test
    public void prepareMissingAnArgumentFailsBeforeChangingAnything() throws Exception {
        js.exec("Videoplayer", "prepare", "Film", 12, URL, "https://localhost/license");
        // Drops the first prepare's start, so any start found afterwards can only come from the
        // failing call.
        shadowOf(activity).clearNextStartedActivities();
        String failed = js.exec("Videoplayer", "prepare", "Other", 40, "https://localhost/content/other.mpd");
        // Three arguments instead of four answer "F08" with the text "JSON error", while Settings
        // still hold the first prepare's title and source.
        assertEquals(List.of("F08 sJSON error"), js.results(failed));
        assertEquals("Film", Settings.getTitle());
        assertEquals(URL, Settings.getSource());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
