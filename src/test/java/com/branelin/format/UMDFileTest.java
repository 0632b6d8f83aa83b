/*
 * Tests reading UMD books. umd assembles a book in memory from chapter titles and texts, openBook
 * writes a three-chapter one to the TestBooks folder and opens it in the reader, and the tests
 * page across chapters or feed in a file that is not UMD. The builder writes header chunks
 * starting with '#', data blocks starting with '$', and pointer chunks that name a block by a
 * shared check number. The chapter offsets, the titles and two deflated text blocks are laid out
 * this way.
 */
package com.branelin.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.branelin.TestBooks;
import com.branelin.bookpage.PageFactory;
import com.branelin.format.umd.UMDFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class UMDFileTest {
    private PageFactory factory;

    /** A UMD text book, as the format sets it out, whose text is kept in two deflated blocks. */
    static byte[] umd(String[] titles, String[] chapters) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Fixed leading bytes, written before any chunk.
        file.write(0x89);
        file.write(0x9B);
        file.write(0x9A);
        file.write(0xDE);
        chunk(file, 0x01, new byte[] {1, 0, 0});
        chunk(file, 0x02, "书".getBytes(StandardCharsets.UTF_16LE));
        StringBuilder text = new StringBuilder();
        // One little-endian int per chapter gives its byte offset in the UTF-16LE text, two bytes
        // per character, so a first chapter of 16 characters puts the second at 32.
        ByteBuffer offsets = le(4 * chapters.length);
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (int i = 0; i < chapters.length; i++) {
            offsets.putInt(text.length() * 2);
            text.append(chapters[i]);
            byte[] name = titles[i].getBytes(StandardCharsets.UTF_16LE);
            // Each title is a length byte followed by its UTF-16LE bytes; a three-character title
            // gives 6 and then six bytes.
            names.write(name.length);
            names.write(name, 0, name.length);
        }
        byte[] content = text.toString().getBytes(StandardCharsets.UTF_16LE);
        // This chunk carries the total byte length of the text.
        chunk(file, 0x0B, le(4).putInt(content.length).array());
        pointer(file, 0x83, 11, offsets.array());
        pointer(file, 0x84, 12, names.toByteArray());
        // Half the text, rounded down to an even byte count so that no UTF-16 unit is split: 38
        // bytes give 38 / 4 * 2 = 18.
        int half = content.length / 4 * 2;
        block(file, 21, deflate(Arrays.copyOfRange(content, 0, half)));
        block(file, 22, deflate(Arrays.copyOfRange(content, half, content.length)));
        // The pointer's block lists check numbers 21 and 22, naming the two text blocks in order.
        pointer(file, 0x81, 13, le(8).putInt(21).putInt(22).array());
        // The last chunk holds the final file size: this chunk adds a 5-byte header and 4 data
        // bytes, hence the size plus 9.
        chunk(file, 0x0C, le(4).putInt(file.size() + 9).array());
        return file.toByteArray();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A chunk is '#', a two-byte little-endian id, a zero byte, one length byte counting the 5
     * header bytes plus the data, and then the data. Only the low byte of that length is written,
     * so data must stay under 251 bytes.
     */
    private static void chunk(ByteArrayOutputStream out, int id, byte[] data) {
        out.write('#');
        out.write(le(2).putShort((short) id).array(), 0, 2);
        out.write(0);
        out.write(data.length + 5);
        out.write(data, 0, data.length);
    }

    /**
     * A block is '$', then its check number and its total length including the 9 header bytes,
     * both as little-endian ints, then the data.
     */
    private static void block(ByteArrayOutputStream out, int check, byte[] data) {
        out.write('$');
        out.write(le(8).putInt(check).putInt(data.length + 9).array(), 0, 8);
        out.write(data, 0, data.length);
    }

    private static void pointer(ByteArrayOutputStream out, int id, int check, byte[] data) {
        chunk(out, id, le(4).putInt(check).array());
        block(out, check, data);
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The output buffer is 64 bytes longer than the input; a single deflate call writes into
        // it and the first n bytes are kept.
        byte[] buf = new byte[data.length + 64];
        int n = deflater.deflate(buf);
        return Arrays.copyOf(buf, n);
    }

    @Before
    public void openBook() throws Exception {
        // Paragraphs end with U+2029, the paragraph separator, which the expected first page shows
        // as two separate lines.
        TestBooks.write("d.umd", umd(new String[] {"第一章", "第二章", "第三章"}, new String[] {
                "第一章的第一段。\u2029第一章的第二段。\u2029",
                "第二章的内容。\u2029",
                "第三章的内容。\u2029"}));
        factory = TestBooks.factory(TestBooks.open("d.umd").get());
    }

    @After
    public void reset() {
        TestBooks.reset();
    }

    @Test
    public void opensOnTheFirstChapter() {
        assertEquals("第一章的第一段。|第一章的第二段。", TestBooks.page(factory));
    }

    @Test
    public void pagesAcrossChaptersBothWaysWithTheirTitles() throws Exception {
        factory.nextPage();
        // Each chapter fits one page, so one turn reaches chapter 1 and its title.
        assertEquals(1, factory.getChapterid());
        assertEquals("第二章的内容。", TestBooks.page(factory));
        assertTrue(factory.getBookTitle().endsWith(" 第二章"));

        factory.prePage();
        assertEquals(0, factory.getChapterid());
        assertEquals("第一章的第一段。|第一章的第二段。", TestBooks.page(factory));
        assertTrue(factory.getBookTitle().endsWith(" 第一章"));
    }

    @Test
    public void aFileThatIsNotUmdIsRefused() throws Exception {
        // Text with no UMD header must make read throw IOException.
        String path = TestBooks.write("e.umd", "not a book".getBytes(StandardCharsets.UTF_8)).getPath();
        assertThrows(IOException.class, () -> new UMDFile().read(path));
    }
}
