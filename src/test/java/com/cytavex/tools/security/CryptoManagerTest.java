/*
 * Checks the encrypted file store from end to end. It initializes the store with the application,
 * saves bytes under a name, then confirms the name is reported present and loads back byte for
 * byte. It then reads the raw file from the files directory to show that neither marker text
 * appears in it. Flipping one bit in the middle of the stored bytes must make loadFile return
 * null, as must a name that was never saved.
 */
package com.cytavex.tools.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The encrypted store of the SDK's private files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoManagerTest {

	private static final byte[] PLAIN = "Offset=12345;secret-marker".getBytes(StandardCharsets.UTF_8);

	@Test
	public void savedFileLoadsBackIsNotPlainOnDiskAndIsRefusedOnceChanged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// initialize must come before getInstance, which hands back the store set up with this
		// application's files directory.
		CryptoManager.initialize(app);
		CryptoManager cm = CryptoManager.getInstance();

		cm.saveFile(PLAIN, "HSSClockPrefs");

		assertTrue(cm.hasEncryptedFile("HSSClockPrefs"));
		assertArrayEquals(PLAIN, cm.loadFile("HSSClockPrefs", false));
		File f = new File(app.getFilesDir(), "HSSClockPrefs");
		byte[] stored = Files.readAllBytes(f.toPath());
		// ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes and a
		// plaintext marker would show up as a substring.
		String onDisk = new String(stored, StandardCharsets.ISO_8859_1);
		assertFalse(onDisk.contains("secret-marker"));
		assertFalse(onDisk.contains("Offset"));

		// callers fall back on null (ServerClock starts empty prefs), never on garbled bytes
		stored[stored.length / 2] ^= 1;
		Files.write(f.toPath(), stored);
		assertNull(cm.loadFile("HSSClockPrefs", false));
		assertNull(cm.loadFile("absent", false));
	}
}
