/*
 * Builds VideoPlayerActivity with Robolectric and checks its HSSPlayerView after setup: the
 * surface added as the first child, the default controls, the move to the decor view for full
 * screen, and the player made once the view is attached. The second test clears the
 * loaded-libraries flag and expects setup to fail with the library error while the layout is
 * already inflated.
 */
package com.cytavex.hss.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.R;
import com.cytavex.hss.views.HSSPlayerView;
import com.pelberix.keyos.player.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.Device;

/** The player screen, VideoPlayerActivity, with its HSSPlayerView and the view's default controls. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

	@Test
	public void screenInflatesItsPlayerViewWithControlsAndGoesFullScreen() throws Exception {
		Device.playerLibrariesLoaded(true);
		// setup takes the activity through create, start and resume, so the view is attached by
		// the time it returns.
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
		HSSPlayerView view = activity.findViewById(com.pelberix.keyos.player.R.id.playerView);
		assertNotNull(view);

		// the default controls layout, with the view types HSSPlayerView casts to, over the surface it adds first
		assertTrue(view.getChildAt(0) instanceof SurfaceView);
		assertEquals(R.id.surfaceView, view.getChildAt(0).getId());
		assertNotNull(view.findViewById(R.id.controlsContainer));
		for (int id : new int[] {R.id.closeButton, R.id.playPauseButton, R.id.fullscreenButton, R.id.ratioButton,
				R.id.audioButton, R.id.captionsButton, R.id.previousButton, R.id.nextButton}) {
			Button b = view.findViewById(id);
			// The result is assigned to Button, so a control of another type fails here with a
			// ClassCastException.
			assertTrue("a word on each button", b.getText().length() > 0);
		}
		assertNotNull(view.findViewById(R.id.bufferingIndicator));
		assertTrue(view.findViewById(R.id.positionView) instanceof TextView);
		assertTrue(view.findViewById(R.id.statusView) instanceof TextView);
		// The slider runs from 0 to 1000.
		assertEquals(1000, ((SeekBar) view.findViewById(R.id.positionSlider)).getMax());
		// the activity hides the full screen button
		assertEquals(View.GONE, view.findViewById(R.id.fullscreenButton).getVisibility());

		// full screen: moved to the window's root and the system bars hidden
		assertSame(activity.getWindow().getDecorView(), view.getParent());
		// Each flag is tested by mask, so other system UI bits may also be set.
		assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		// attached, the view made its player
		assertNotNull(view.getPlayer());
	}

	@Test
	public void withoutTheVerifiedLibraryAttachingTheViewFails() throws Exception {
		// Cleared so that the library check made when the view attaches fails.
		Device.playerLibrariesLoaded(false);
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class);
		try {
			controller.setup();
			fail("the player started without lgyhss");
		} catch (RuntimeException e) {
			Throwable t = e;
			while (!(t instanceof IllegalStateException) && t.getCause() != null) t = t.getCause();
			assertEquals("Library not found:lgyhss", t.getMessage());
		}
		// the screen itself was made before the view was attached
		assertNotNull(controller.get().findViewById(R.id.playPauseButton));
	}
}
