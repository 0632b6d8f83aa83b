/*
 * Tests TxtPageFactory directly on files written through TestBooks: encoding detection, decryption
 * of .sht books and paging. The open helper builds a 320 by 470 factory, optionally fixes the
 * charset, opens the file and draws once onto a bitmap of the same size, which lays out the first
 * page. Tests then move with nextPage, prePage and setProgress and read the begin and end byte
 * positions.
 */
package com.branelin.bookpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.branelin.TestBooks;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.util.SimpleCrypto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxtPageFactoryTest {
    /**
     * Four short lines, small enough for one page, used to recognise that a file was read
     * correctly.
     */
    private static final String TEXT = "第一段：天下大势，分久必合，合久必分。\n第二段：周末七国分争，并入于秦。\n"
            + "第三段：及秦灭之后，楚、汉分争，又并入于汉。\n第四段：汉朝自高祖斩白蛇而起义，一统天下。\n";

    @After
    public void reset() {
        TestBooks.reset();
    }

    private static TxtPageFactory open(File file, String charset) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TxtPageFactory factory = new TxtPageFactory(app, 320, 470, new ReadSettingEntity(app), 0);
        // A null charset leaves the encoding for the factory to detect.
        factory.setCharsetName(charset);
        factory.openBook(file.getPath());
        factory.onDraw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)), false);
        return factory;
    }

    @Test
    public void theEncodingsAreDetectedAndRead() throws Exception {
        // Each case pairs an encoding with the charset the factory must report. The UTF-16 cases
        // start with a byte-order mark, written as U+FEFF, and only they have the detected name
        // checked.
        String[][] cases = {{"UTF-8", null}, {"GBK", null}, {"UTF-16LE", "UTF-16LE"}, {"UTF-16BE", "UTF-16BE"}};
        for (String[] c : cases) {
            String text = (c[1] == null ? "" : "\uFEFF") + TEXT;
            TxtPageFactory factory = open(TestBooks.write(c[0] + ".txt", text.getBytes(c[0])), null);
            assertTrue(c[0], TestBooks.page(factory).startsWith("第一段：天下大势"));
            if (c[1] != null) {
                assertEquals(c[1], factory.getCharsetName());
            }
        }
    }

    @Test
    public void anShtBookIsDecryptedWithTheKeyFromItsPath() throws Exception {
        byte[] plain = TEXT.getBytes("UTF-8");
        byte[] cipher = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            // Each byte is enciphered with the key and its index, so the cipher depends on
            // position as well as value.
            cipher[i] = SimpleCrypto.encrypt("ab12", plain[i], i);
        }
        // Placing the book at book/ab/12.sht inside the TestBooks folder puts the key "ab12" into
        // its path, which is where the factory takes it from.
        File dir = new File(TestBooks.write("x.txt", new byte[0]).getParentFile(), "book/ab");
        dir.mkdirs();
        File book = new File(dir, "12.sht");
        Files.write(book.toPath(), cipher);
        // the text's encoding is told: detection would see only the cipher
        TxtPageFactory factory = open(book, "UTF-8");
        assertTrue(TestBooks.page(factory).startsWith("第一段：天下大势"));
    }

    @Test
    public void pagesKeepTheirBoundariesBackAndForthAndASeekLandsOnAPage() throws Exception {
        StringBuilder text = new StringBuilder("\uFEFF");
        for (int i = 0; i < 20; i++) {
            text.append(TEXT);
        }
        TxtPageFactory factory = open(TestBooks.write("long.txt", text.toString().getBytes("UTF-16LE")), null);
        String first = TestBooks.page(factory);
        List<Integer> begins = new ArrayList<>();
        // Three forward turns record each page's begin; three back turns must meet them again in
        // reverse order.
        for (int i = 0; i < 3; i++) {
            begins.add(factory.getBeginPostion());
            factory.nextPage();
        }
        for (int i = 2; i >= 0; i--) {
            factory.prePage();
            assertEquals(begins.get(i).intValue(), factory.getBeginPostion());
        }
        assertEquals(first, TestBooks.page(factory));
        assertTrue(factory.isFirstPage());

        factory.setProgress(50);
        // The same arithmetic as the seek: a 1,000-byte buffer at 50% gives byte 500.
        int seek = factory.getBufLen() * 50 / 100;
        // the page shown is the one that reaches the seek position, starting on a whole character
        assertTrue(factory.getBeginPostion() > 0 && factory.getBeginPostion() < seek);
        assertTrue(factory.getCurPostion() >= seek);
        // In UTF-16LE every character here is two bytes, so an even begin falls on a boundary.
        assertEquals(0, factory.getBeginPostion() % 2);

        // a book opening with a blank line: paging back into its first paragraph
        StringBuilder para = new StringBuilder("\n");
        for (int i = 0; i < 40; i++) {
            para.append("天下大势，分久必合，合久必分。");
        }
        // Chinese characters take three bytes in UTF-8, so a jump to 80% can fall inside one; a
        // replacement character on the page would show text cut mid-sequence.
        factory = open(TestBooks.write("blank.txt", (para + "\n").getBytes("UTF-8")), "UTF-8");
        factory.setProgress(80);
        assertFalse(TestBooks.page(factory).contains("\uFFFD"));
    }

    @Test
    public void typographicQuotesArePunctuation() {
        assertTrue(TextBroker.isPunctuation('\u2018'));
        assertTrue(TextBroker.isPunctuation('\u2019'));
    }
}
