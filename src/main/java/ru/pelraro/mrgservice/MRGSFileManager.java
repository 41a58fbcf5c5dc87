/*
 * Static file helpers rooted at the app's internal files folder, taken from MRGService's context.
 * They check, create, list and empty folders with java.io.File and report no errors to the caller.
 */
package ru.pelraro.mrgservice;

import java.io.File;
import java.util.Arrays;

/**
 * Files under the application's writable folder.
 */
public class MRGSFileManager {

	/** The application's files folder, ending with '/'. */
	public static String getWritableAppPath() {
		return MRGService.instance().getContext().getFilesDir().getAbsolutePath() + "/";
	}

	public static boolean existFile(String path) {
		return new File(path).exists();
	}

	public static void createDirs(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Full paths of the files in dir whose names start with prefix (any name when null) and end with
	 * "." + extension, in name order.
	 */
	public static MRGSList getListFilesOfDirectory(String dir, String prefix, String extension) {
		MRGSList out = new MRGSList();
		File[] files = new File(dir).listFiles();
		// listFiles returns null for a missing path or one that is not a folder, giving an empty
		// list.
		if (files == null) {
			return out;
		}
		// File compares by path, which within one folder is name order.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			// Subfolders are skipped; with prefix "log" and extension "txt", "log1.txt" matches
			// but "log1.txt.bak" does not.
			if (file.isFile() && (prefix == null || name.startsWith(prefix)) && name.endsWith("." + extension)) {
				out.add(file.getAbsolutePath());
			}
		}
		return out;
	}

	/** Deletes everything inside path and keeps path itself. */
	public static void removeContentOfDirectory(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Folders are emptied first, because File.delete fails on a non-empty folder.
				removeContentOfDirectory(file.getAbsolutePath());
			}
			file.delete();
		}
	}
}
