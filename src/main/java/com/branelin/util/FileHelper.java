package com.branelin.util;

import android.os.Environment;

import java.io.File;

public class FileHelper {

	/**
	 * The external storage root, ending in a separator, so that a book's path is getSDPATH() plus
	 * its bookfile.
	 */
	public static String getSDPATH() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator;
	}

	/**
	 * The text after the last '.', or "" when the name has none.
	 */
	public static String getExtensionName(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}

	/**
	 * The name without its extension, or the whole name when it has none.
	 */
	public static String getFileNameNoEx(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? filename : filename.substring(0, dot);
	}
}
