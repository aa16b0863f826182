package com.cytavex.nativestandin;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.hss.StandInHssServer;

/**
 * Test support for the player over the native stand-in (stubs/native): starts behind the library check, serves
 * content from the stand-in server, and waits while both the stand-in's real clock and the main looper's clock run.
 */
final class NativeStandIn {
	private NativeStandIn() {}

	/** As if NativeLibraryLoader had verified and loaded lgyhss, lgyplayer and lgysplayer: HSSPlayer's own flags. */
	static void behindTheLibraryCheck() throws Exception {
		// and the device has its id, which the player gets hashed
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c3e7b9f2468");
		System.loadLibrary("lgyhss");
		for (String flag : new String[] {"sHssLibLoaded", "sLibsChecked"}) {
			Field f = HSSPlayer.class.getDeclaredField(flag);
			f.setAccessible(true);
			f.setBoolean(null, true);
		}
	}

	/** The stand-in server on dataDir, holding content/clip.mp4 and content/other.mp4; waits while another run holds its ports. */
	static StandInHssServer server(File dataDir) throws Exception {
		for (String name : new String[] {"clip.mp4", "other.mp4"}) {
			File f = new File(dataDir, "content/" + name);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "not a real clip".getBytes(StandardCharsets.UTF_8));
		}
		long end = System.currentTimeMillis() + 180000;
		while (true) {
			try {
				return StandInHssServer.start(dataDir);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	/** The view's surface comes up, as Android calls its holder's callbacks. */
	static void surfaceCreated(View playerView) {
		SurfaceView surface = playerView.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
			callback.surfaceCreated(holder);
	}

	/** Runs the main looper, its clock 100 ms further a turn, while real time passes, until the condition holds. */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}
}
