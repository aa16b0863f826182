package com.cytavex.hss.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers of the download manager.
 */
public final class HSSUtils {

	private HSSUtils() {
	}

	/**
	 * @return the first maxBytes bytes of the file (fewer when it is shorter), null when it cannot
	 *         be read
	 */
	public static byte[] getDataAtPath(String path, int maxBytes) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] data = new byte[maxBytes];
			int read = 0;
			int n;
			while (read < maxBytes && (n = in.read(data, read, maxBytes - read)) > 0) {
				read += n;
			}
			return read == maxBytes ? data : Arrays.copyOf(data, read);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * @return the folders named subFolder in the application's files folder of every mounted
	 *         external storage (the primary one first, then removable ones); empty when none is
	 *         mounted
	 */
	public static List<String> getPossibleSaveLocations(Context context, String subFolder) {
		List<String> folders = new ArrayList<String>();
		File[] dirs = context.getExternalFilesDirs(subFolder);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
					folders.add(dir.getAbsolutePath());
				}
			}
		}
		return folders;
	}
}
