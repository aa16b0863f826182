package com.cytavex.hss.player;

import com.cytavex.hss.HSSPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.hss.StandInHssServer;

/** What the player tests share: HSSPlayer's already-loaded flags, the stand-in server, a stats line's fields. */
final class PlayerTesting {
	private PlayerTesting() {}

	/**
	 * Sets HSSPlayer's own flags that tell lgyhss (sHssLibLoaded) and lgyplayer/lgysplayer (sLibsChecked) were verified
	 * and loaded; true starts behind NativeLibraryLoader's check, false leaves the check in force.
	 */
	static void libraryFlags(boolean loaded) throws Exception {
		for (String flag : new String[] {"sHssLibLoaded", "sLibsChecked"}) {
			Field f = HSSPlayer.class.getDeclaredField(flag);
			f.setAccessible(true);
			f.setBoolean(null, loaded);
		}
	}

	/** Starts the stand-in, waiting while another test run holds its ports. */
	static StandInHssServer startServer(File data) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				return StandInHssServer.start(data);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(500);
			}
		}
	}

	/** The fields of a stats line (URL-encoded name=value pairs joined by &). */
	static Map<String, String> fields(String line) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String pair : line.split("&")) {
			int eq = pair.indexOf('=');
			m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
		}
		return m;
	}
}
