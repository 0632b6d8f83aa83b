package com.branelin.format.epub;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * A book file as the EPUB loader reads it: a zip archive on disk.
 */
public class VFile {
	private final File file;

	private VFile(File file) {
		this.file = file;
	}

	public static VFile create(String path) {
		return new VFile(new File(path));
	}

	ZipFile openZip() throws IOException {
		return new ZipFile(file);
	}
}
