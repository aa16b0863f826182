package com.cytavex.hss.account;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.hss.StandInHssServer;

/** Starts the stand-in HSS server on a data folder, waiting while another test run holds its ports. */
final class StandIn {
	private StandIn() {}

	static StandInHssServer start(File dataDir) throws Exception {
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

	static void write(File dataDir, String name, String text) throws IOException {
		File f = new File(dataDir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
