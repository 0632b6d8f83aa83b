package com.branelin.util;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;

import java.io.IOException;
import java.io.InputStream;

public class BookUtil {

	/**
	 * The name of the charset the text in the stream is most likely written in, as ICU's detector
	 * finds it from the first bytes, or null when it can't tell. A text with a byte-order mark comes
	 * back as "UTF-16LE" or "UTF-16BE". The stream is closed unless keepOpen is set.
	 */
	public static String detect(InputStream in, boolean keepOpen) throws IOException {
		try {
			CharsetMatch match = new CharsetDetector().setText(in).detect();
			return match == null ? null : match.getName();
		} finally {
			if (!keepOpen) {
				in.close();
			}
		}
	}
}
