package com.branelin.format.epub;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * An opened EPUB: its chapters in spine order, each read as plain text when asked for.
 */
public class EpubBook {
	/**
	 * One entry a chapter, in spine order.
	 */
	public final List<Chapter> TOC = new ArrayList<>();
	private final VFile file;
	private final EPubLoader loader;

	EpubBook(VFile file, EPubLoader loader) {
		this.file = file;
		this.loader = loader;
	}

	public static class Chapter {
		/**
		 * The navigation's name for the chapter, else the chapter's own title once it is loaded.
		 */
		public String title;
		final String path;

		Chapter(String title, String path) {
			this.title = title;
			this.path = path;
		}
	}

	/**
	 * The chapter's text without markup, a '\n' after each paragraph or heading; null when the
	 * chapter can't be read.
	 */
	public StringBuilder loadChapter(int index) {
		Chapter chapter = TOC.get(index);
		TextHandler handler = new TextHandler();
		try (ZipFile zip = file.openZip()) {
			loader.parse(zip, chapter.path, handler);
		} catch (IOException | SAXException e) {
			return null;
		}
		if (chapter.title == null) {
			chapter.title = handler.title.toString().trim();
		}
		return handler.text;
	}

	private static class TextHandler extends DefaultHandler {
		private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "br", "li", "tr",
				"blockquote", "h1", "h2", "h3", "h4", "h5", "h6"));
		private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList("head", "style", "script"));
		final StringBuilder text = new StringBuilder();
		final StringBuilder title = new StringBuilder();
		private int hidden;
		private boolean inTitle;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			String name = EPubLoader.name(localName, qName);
			if (HIDDEN.contains(name)) {
				hidden++;
			}
			inTitle = "title".equals(name);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String name = EPubLoader.name(localName, qName);
			inTitle = false;
			if (HIDDEN.contains(name)) {
				hidden--;
			} else if (BLOCKS.contains(name)) {
				int n = text.length();
				if (n > 0 && text.charAt(n - 1) == ' ') {
					text.setLength(--n);
				}
				if (n > 0 && text.charAt(n - 1) != '\n') {
					text.append('\n');
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (inTitle) {
				title.append(ch, start, length);
				return;
			}
			if (hidden > 0) {
				return;
			}
			// runs of whitespace become one space, and none starts a line
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (Character.isWhitespace(c)) {
					int n = text.length();
					if (n == 0 || text.charAt(n - 1) == '\n' || text.charAt(n - 1) == ' ') {
						continue;
					}
					c = ' ';
				}
				text.append(c);
			}
		}
	}
}
