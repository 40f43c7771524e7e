package io.dcloud.common.adapter.io;

import java.io.File;

public class DHFile {
	/** deletes a file, or a folder with all it holds */
	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] subFiles = file.listFiles();
		if (subFiles != null) {
			for (File subFile : subFiles) {
				delete(subFile);
			}
		}
		return file.delete();
	}
}
