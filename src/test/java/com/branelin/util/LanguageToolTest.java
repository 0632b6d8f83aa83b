/*
 * Checks that converText returns simplified Chinese text unchanged at first, and that after one
 * changeLanguage call it returns the traditional form of each character, with the punctuation
 * kept.
 */
package com.branelin.util;

import static org.junit.Assert.assertEquals;

import com.branelin.TestBooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageToolTest {
    private static final String TEXT = "这是简体中文的书，开始阅读吧。";

    @After
    public void reset() {
        TestBooks.reset();
    }

    @Test
    public void converTextKeepsTheTextOrMakesItTraditionalCharacterForCharacter() {
        assertEquals(TEXT, LanguageTool.converText(TEXT));
        // The first assertion depends on running before this switch.
        LanguageTool.changeLanguage();
        assertEquals("這是簡體中文的書，開始閱讀吧。", LanguageTool.converText(TEXT));
    }
}
