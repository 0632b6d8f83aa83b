/*
 * Tests EPUB reading. zip builds an archive in memory from name and text pairs, and openBook
 * writes a small three-chapter book to the TestBooks folder. Tests page through that book with the
 * factory the reader activity makes, checking chapter index, page text and title. Further tests
 * build archives that lack a chapter file or are not archives at all, and check how EPubLoader,
 * EpubBook and EpubPageFactory respond.
 */
package com.branelin.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.branelin.TestBooks;
import com.branelin.bookpage.EpubPageFactory;
import com.branelin.bookpage.PageFactory;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.format.epub.EPubLoader;
import com.branelin.format.epub.EpubBook;
import com.branelin.format.epub.VFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {
    /**
     * One chapter file: the first %s fills the title, the second the h2 heading and the third the
     * paragraph, short enough for a single page.
     */
    private static final String XHTML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>%s</title><style>p {}</style></head>\n"
            + "<body>\n  <h2>%s</h2>\n  <p>%s</p>\n</body></html>";
    private PageFactory factory;

    /**
     * Takes alternating entry names and texts, so an odd count fails on the missing text; every
     * text is stored as UTF-8.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray because closing writes the archive's central
        // directory; without it the bytes would not read as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Before
    public void openBook() throws Exception {
        // The manifest lists c2, c1 and c3 while the spine orders c1, c2 and c3, so opening on the
        // first chapter shows that reading follows the spine. The navigation map names one and
        // two, the second with a "#top" fragment, and leaves three out.
        TestBooks.write("b.epub", zip(
                "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                        + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                        + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                        + "</rootfiles></container>",
                "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                        + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c2\" href=\"Text/two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c1\" href=\"Text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c3\" href=\"Text/three.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/>"
                        + "<itemref idref=\"c3\"/></spine></package>",
                "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\">"
                        + "<docTitle><text>书</text></docTitle><navMap>"
                        + "<navPoint id=\"n1\"><navLabel><text>第一章</text></navLabel><content src=\"Text/one.xhtml\"/></navPoint>"
                        + "<navPoint id=\"n2\"><navLabel><text>第二章</text></navLabel><content src=\"Text/two.xhtml#top\"/></navPoint>"
                        + "</navMap></ncx>",
                "OEBPS/Text/one.xhtml", String.format(XHTML, "一", "开始", "第一章的内容。"),
                "OEBPS/Text/two.xhtml", String.format(XHTML, "二", "继续", "第二章的内容。"),
                "OEBPS/Text/three.xhtml", String.format(XHTML, "第三章", "结束", "第三章的内容。")));
        factory = TestBooks.factory(TestBooks.open("b.epub").get());
    }

    @After
    public void reset() {
        TestBooks.reset();
    }

    @Test
    public void opensOnTheFirstChapterOfTheSpine() {
        // The chapter's heading and its paragraph each come out as a line of the page.
        assertEquals("开始|第一章的内容。", TestBooks.page(factory));
    }

    @Test
    public void pagesAcrossChaptersBothWaysWithTheirTitles() throws Exception {
        // Each chapter fills a single page, so one turn crosses into the next chapter, whose index
        // counts from 0.
        factory.nextPage();
        assertEquals(1, factory.getChapterid());
        assertEquals("继续|第二章的内容。", TestBooks.page(factory));
        // The title is found from the navigation entry even though that entry carries a fragment.
        assertTrue(factory.getBookTitle().endsWith(" 第二章"));

        factory.nextPage();
        assertTrue("no navigation entry: the chapter's own title", factory.getBookTitle().endsWith(" 第三章"));

        factory.prePage();
        factory.prePage();
        assertEquals(0, factory.getChapterid());
        assertEquals("开始|第一章的内容。", TestBooks.page(factory));
        assertTrue(factory.getBookTitle().endsWith(" 第一章"));
    }

    @Test
    public void aJumpOrAChapterThatFailsToLoadLeavesThePagesBehindIt() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            body.append("<p>第").append(i).append("段。</p>");
        }
        // This book has no mimetype entry and no namespaces. Its spine names b.html, which the
        // archive lacks, and a.html holds sixty paragraphs so that the chapter spans several
        // pages.
        TestBooks.write("d.epub", zip(
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"d.opf\"/></rootfiles></container>",
                "d.opf", "<package><manifest><item id=\"a\" href=\"a.html\"/><item id=\"b\" href=\"b.html\"/></manifest>"
                        + "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
                "a.html", "<html><body>" + body + "</body></html>"));
        PageFactory book = TestBooks.factory(TestBooks.open("d.epub").get());
        book.nextPage();
        book.nextPage();
        int third = book.getBeginPostion();
        // Jumps to the end after two turns, so the back turn must be worked out from the new
        // position, not taken from pages recorded before the jump.
        book.setProgress(100);
        book.prePage();
        assertTrue("the page before the end, not one from before the jump", book.getBeginPostion() > third);

        while (!book.isLastPage()) {
            book.nextPage();
        }
        // b.html is missing from the archive
        book.prePage();
        // After reaching the last page, a back turn stays in chapter 0 with its text on screen,
        // even though the next spine entry cannot load.
        assertEquals(0, book.getChapterid());
        assertTrue(TestBooks.page(book).startsWith("第"));
    }

    @Test
    public void aMissingChapterLoadsAsNullAndABrokenBookFailsToOpen() throws Exception {
        File file = TestBooks.write("c.epub", zip(
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"c.opf\"/></rootfiles></container>",
                "c.opf", "<package><manifest><item id=\"a\" href=\"a.html\"/></manifest>"
                        + "<spine><itemref idref=\"a\"/></spine></package>"));
        // The single spine entry still gives one TOC entry, but loading it yields null because
        // a.html is absent.
        EpubBook book = new EPubLoader().load(VFile.create(file.getPath()));
        assertEquals(1, book.TOC.size());
        assertNull(book.loadChapter(0));

        // A plain text file named .epub must make openBook throw IOException.
        File broken = TestBooks.write("e.epub", "no archive".getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        EpubPageFactory factory = new EpubPageFactory(app, 320, 470, new ReadSettingEntity(app), 0);
        assertThrows(IOException.class, () -> factory.openBook(broken.getPath()));
    }
}
