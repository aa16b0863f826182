package com.cytavex.tools.data.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file helpers on plain paths.
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static byte[] getFile(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Writes data as the file's whole content, creating its folders. */
	public static void saveFile(String path, byte[] data) throws IOException {
		File f = new File(path);
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	public static void deleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/** Deletes the folder with all it holds. */
	public static void deleteDir(String path) {
		if (path != null) {
			delete(new File(path));
		}
	}

	private static void delete(File f) {
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
