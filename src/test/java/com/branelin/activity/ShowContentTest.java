package com.branelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.branelin.TestBooks;
import com.branelin.bookpage.PageFactory;
import com.branelin.view.ReaderPopupWindow;
import com.google.android.gms.ads.AdView;
import com.jyreader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowContentTest {
    private ShowContent reader;
    private PageFactory factory;

    @Before
    public void openBook() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            text.append("第").append(i).append("段，这是一个用来测试翻页的段落，内容足够长以便换行显示。\n");
        }
        TestBooks.write("a.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        reader = TestBooks.open("a.txt").get();
        factory = TestBooks.factory(reader);
    }

    @After
    public void reset() {
        TestBooks.reset();
    }

    private Bitmap bitmap(String name) {
        return TestBooks.field(reader, name);
    }

    @Test
    public void firstPageIsDrawnAboveTheBanner() {
        Vector<String> lines = TestBooks.field(factory, "m_lines");
        assertTrue(lines.get(0).trim().startsWith("第1段"));
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
        View page = TestBooks.field(reader, "mPageWidget");
        LinearLayout screen = (LinearLayout) page.getParent();
        assertTrue(screen.getChildAt(1) instanceof AdView);
        assertEquals(50, screen.getChildAt(1).getHeight());
    }

    @Test
    public void tapOnTheRightShowsTheNextPage() {
        int firstPageEnd = factory.getCurPostion();
        TestBooks.tap(reader, 300, 50);
        assertEquals(firstPageEnd, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
    }

    @Test
    public void tapOnTheLeftOfTheFirstPageShowsTheToastAndTurnsNothing() {
        TestBooks.tap(reader, 20, 50);
        assertEquals(reader.getString(R.string.reading_is_first_page), ShadowToast.getTextOfLatestToast());
        assertEquals(0, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
    }

    @Test
    public void afterTheFirstPageTheLeftSideTurnsBackAgain() {
        TestBooks.tap(reader, 20, 50);
        TestBooks.tap(reader, 300, 50);
        ShadowToast.reset();
        TestBooks.tap(reader, 20, 50);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
    }

    @Test
    public void volumeDownTurnsForward() {
        int firstPageEnd = factory.getCurPostion();
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestBooks.settle();
        assertEquals(firstPageEnd, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
    }

    @Test
    public void tapInTheCentreOpensTheMenu() {
        TestBooks.tap(reader, 160, 200);
        ReaderPopupWindow menu = TestBooks.field(reader, "readerPopupWindow");
        assertTrue(menu.isShowing());
        assertEquals(0, factory.getBeginPostion());
    }
}
