/*
 * Sets up what the native-player tests need: a device id and the player libraries marked as
 * loaded, a server data directory holding two content files, and the surface-created callbacks of
 * a player view's SurfaceView. Tests call behindTheLibraryCheck before making any player and
 * surfaceCreated once the view is in its activity.
 */
package com.cytavex.nativestandin;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cytavex.hss.R;

import java.io.File;

import org.robolectric.shadows.ShadowSurfaceView;

import standin.hss.StandInHssServer;
import testsupport.Device;
import testsupport.StandIn;

/**
 * Test support for the player over the native stand-in (stubs/native): starts behind the library check, serves
 * content from the stand-in server and brings the player view's surface up.
 */
final class NativeStandIn {
	private NativeStandIn() {}

	/** As if NativeLibraryLoader had verified and loaded lgyhss, lgyplayer and lgysplayer: HSSPlayer's own flags. */
	static void behindTheLibraryCheck() throws Exception {
		// and the device has its id, which the player gets hashed
		Device.setId("5a1d0c3e7b9f2468");
		// The library is loaded into this JVM before the flag says the player libraries are
		// loaded.
		System.loadLibrary("lgyhss");
		Device.playerLibrariesLoaded(true);
	}

	/** The stand-in server on dataDir, holding content/clip.mp4 and content/other.mp4; waits while another run holds its ports. */
	static StandInHssServer server(File dataDir) throws Exception {
		for (String name : new String[] {"clip.mp4", "other.mp4"})
			StandIn.write(dataDir, "content/" + name, "not a real clip");
		// Starts the server on the filled directory.
		return StandIn.start(dataDir);
	}

	/** The view's surface comes up, as Android calls its holder's callbacks. */
	static void surfaceCreated(View playerView) {
		SurfaceView surface = playerView.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The callbacks are copied to an array first, so a callback that changes the holder's list
		// does not disturb the loop.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
			callback.surfaceCreated(holder);
	}
}
