package com.branelin.util;

import android.icu.text.Transliterator;

/**
 * The reader's text mode: simplified Chinese (the start) or traditional Chinese.
 */
public class LanguageTool {
	private static boolean simpleChinese = true;
	private static Transliterator toTraditional;

	public static boolean isSimpleChinese() {
		return simpleChinese;
	}

	public static void changeLanguage() {
		simpleChinese = !simpleChinese;
	}

	/**
	 * The text as it is in simplified mode; in traditional mode with each simplified character
	 * made traditional, one character for one, so positions in the text stay.
	 */
	public static String converText(String text) {
		if (simpleChinese) {
			return text;
		}
		if (toTraditional == null) {
			toTraditional = Transliterator.getInstance("Hans-Hant");
		}
		return toTraditional.transliterate(text);
	}
}
