/*
 * Opens the EPUB zip once and runs up to three SAX passes over it through one shared XMLReader.
 * container.xml gives the package document's path. The package maps manifest ids to archive paths
 * and gives the spine order and the NCX id. The NCX maps chapter paths to labels. load then builds
 * an EpubBook with one Chapter for each spine itemref, titled from the NCX or left null. Each
 * parse swaps the shared reader's handler, so two parses must not run at the same time;
 * EpubBook.loadChapter uses the same parse method.
 */
package com.branelin.format.epub;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an EPUB's structure: META-INF/container.xml names the package document, whose manifest
 * and spine give the chapter files in reading order, and whose NCX navigation names them.
 */
public class EPubLoader {
	private final XMLReader reader;

	/**
	 * The SAX reader comes from XMLReaderFactory, so from the driver that org.xml.sax.driver names.
	 */
	public EPubLoader() throws SAXException {
		reader = XMLReaderFactory.createXMLReader();
	}

	public EpubBook load(VFile file) throws IOException, SAXException {
		try (ZipFile zip = file.openZip()) {
			// opf[0] holds the package document path and opf[1] the spine's toc id; an array lets
			// the anonymous handlers write to them.
			final String[] opf = new String[2];
			parse(zip, "META-INF/container.xml", new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					// Only the first rootfile counts.
					if (opf[0] == null && "rootfile".equals(name(localName, qName))) {
						opf[0] = atts.getValue("full-path");
					}
				}
			});
			final Map<String, String> hrefs = new HashMap<>();
			final List<String> spine = new ArrayList<>();
			// If container.xml named no rootfile, opf[0] is null here and parse throws
			// FileNotFoundException.
			parse(zip, opf[0], new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					String name = name(localName, qName);
					if ("item".equals(name)) {
						// Manifest hrefs are relative to the package document; for example, base
						// OEBPS/content.opf and href text/ch1.xhtml give OEBPS/text/ch1.xhtml.
						hrefs.put(atts.getValue("id"), resolve(opf[0], atts.getValue("href")));
					} else if ("itemref".equals(name)) {
						spine.add(atts.getValue("idref"));
					} else if ("spine".equals(name)) {
						opf[1] = atts.getValue("toc");
					}
				}
			});
			Map<String, String> titles = new HashMap<>();
			// A missing toc attribute or manifest entry leaves ncx null, so the chapters get no
			// navigation titles and no error is raised.
			String ncx = hrefs.get(opf[1]);
			if (ncx != null) {
				parse(zip, ncx, new NavHandler(ncx, titles));
			}
			EpubBook book = new EpubBook(file, this);
			for (String idref : spine) {
				String path = hrefs.get(idref);
				// A spine idref with no manifest item gives a null path and a null title, and
				// loading that chapter later fails.
				book.TOC.add(new EpubBook.Chapter(titles.get(path), path));
			}
			return book;
		}
	}

	void parse(ZipFile zip, String name, ContentHandler handler) throws IOException, SAXException {
		// A null name is reported the same way as an entry that is not in the archive.
		ZipEntry entry = name == null ? null : zip.getEntry(name);
		if (entry == null) {
			throw new FileNotFoundException(name);
		}
		try (InputStream in = zip.getInputStream(entry)) {
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		}
	}

	static String name(String localName, String qName) {
		// Falls back to qName when the parser is not namespace-aware and reports an empty
		// localName.
		return localName == null || localName.isEmpty() ? qName : localName;
	}

	/**
	 * The archive path that href, relative to the file at base, points to, without its fragment.
	 */
	static String resolve(String base, String href) {
		// URI.getPath drops the fragment and decodes percent escapes, so ch1.xhtml#s2 becomes
		// ch1.xhtml. An href that is not a valid URI makes URI.create throw
		// IllegalArgumentException.
		return URI.create(base).resolve(href).getPath();
	}

	/**
	 * Collects the NCX's navPoints: each content src gets the label text before it.
	 */
	private static class NavHandler extends DefaultHandler {
		private final String ncx;
		private final Map<String, String> titles;
		private StringBuilder label;
		private String lastLabel;

		NavHandler(String ncx, Map<String, String> titles) {
			this.ncx = ncx;
			this.titles = titles;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			String name = name(localName, qName);
			if ("text".equals(name)) {
				label = new StringBuilder();
			} else if ("content".equals(name) && lastLabel != null) {
				String path = resolve(ncx, atts.getValue("src"));
				// The first navPoint that points at a file wins, so a later entry for a fragment
				// of the same chapter keeps the chapter's first label.
				if (!titles.containsKey(path)) {
					titles.put(path, lastLabel);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (label != null && "text".equals(name(localName, qName))) {
				// lastLabel stays set until the next text element ends, and the next content
				// element picks it up.
				lastLabel = label.toString().trim();
				label = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (label != null) {
				label.append(ch, start, length);
			}
		}
	}
}
