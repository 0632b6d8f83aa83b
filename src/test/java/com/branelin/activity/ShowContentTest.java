/*
 * Drives the ShowContent reader end to end under Robolectric with native graphics, so drawn pages
 * can be compared pixel by pixel. Each test opens the same sixty-paragraph text book through
 * TestBooks and then acts by taps, drags, keys, the popup menu, lifecycle changes or broadcasts.
 * It then checks the PageFactory's page positions, the bitmap on screen, toasts, stored settings
 * or the shelf database. Page turns are read from the factory: getCurPostion is where the shown
 * page ends and getBeginPostion where it starts, so a forward turn moves the old end to the new
 * begin.
 */
package com.branelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branelin.TestBooks;
import com.branelin.bookpage.PageFactory;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.entity.ShelfEntity;
import com.branelin.util.LanguageTool;
import com.branelin.view.ReaderPopupWindow;
import com.google.android.gms.ads.AdView;
import com.jyreader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowContentTest {
    private static final String BOOK = "测试书.txt";
    /**
     * Kept so tests can drive pause, stop, destroy and configuration changes on the same activity.
     */
    private ActivityController<ShowContent> controller;
    private ShowContent reader;
    /**
     * The reader's page factory, read back from the activity; its positions and settings are what
     * most assertions check.
     */
    private PageFactory factory;

    @Before
    public void openBook() throws Exception {
        // Sixty numbered paragraphs, each long enough to wrap, give the book several pages so
        // turning can be tested in both directions.
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            text.append("第").append(i).append("段，这是一个用来测试翻页的段落，内容足够长以便换行显示。\n");
        }
        TestBooks.write(BOOK, text.toString().getBytes(StandardCharsets.UTF_8));
        controller = TestBooks.open(BOOK);
        reader = controller.get();
        factory = TestBooks.factory(reader);
    }

    @After
    public void reset() {
        TestBooks.reset();
    }

    /**
     * Reads one of the reader's private page bitmaps by field name, to compare with what is shown.
     */
    private Bitmap bitmap(String name) {
        return TestBooks.field(reader, name);
    }

    @Test
    public void firstPageIsDrawnAboveTheBanner() {
        assertTrue(TestBooks.page(factory).startsWith("第1段"));
        // Before any turn the screen shows the current-page bitmap, not the next one.
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
        View page = TestBooks.field(reader, "mPageWidget");
        LinearLayout screen = (LinearLayout) page.getParent();
        // The page view and the banner share one vertical layout, the banner second and 50 pixels
        // high.
        assertTrue(screen.getChildAt(1) instanceof AdView);
        assertEquals(50, screen.getChildAt(1).getHeight());
    }

    @Test
    public void tapOnTheRightShowsTheNextPage() {
        int firstPageEnd = factory.getCurPostion();
        // x=300 lies on the right of the page, so this tap turns forward; x=20 in the tests below
        // lies on the left.
        TestBooks.tap(reader, 300, 50);
        assertEquals(firstPageEnd, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
    }

    @Test
    public void tapOnTheLeftOfTheFirstPageShowsTheToastAndTurnsNothing() {
        TestBooks.tap(reader, 20, 50);
        // Turning back from the first page is refused: a toast appears, the begin stays 0 and the
        // current bitmap stays on screen.
        assertEquals(reader.getString(R.string.reading_is_first_page), ShadowToast.getTextOfLatestToast());
        assertEquals(0, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
    }

    @Test
    public void afterTheFirstPageTheLeftSideTurnsBackAgain() {
        TestBooks.tap(reader, 20, 50);
        TestBooks.tap(reader, 300, 50);
        // The toast from the first refused tap is cleared, so a null latest toast proves that the
        // later back turn made none.
        ShadowToast.reset();
        TestBooks.tap(reader, 20, 50);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, factory.getBeginPostion());
        // After a back turn the shown page is the one drawn into mNextPageBitmap, not
        // mCurPageBitmap.
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
    }

    @Test
    public void dragTurnsBothWaysAndARefusedDragRests() {
        // A drag from the right turns forward; the drag from x=20 below turns back to the start
        // without a toast.
        TestBooks.drag(reader, 300, 100, 50);
        assertTrue(factory.getBeginPostion() > 0);
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
        TestBooks.drag(reader, 20, 200, 50);
        assertEquals(0, factory.getBeginPostion());
        assertNull(ShadowToast.getLatestToast());

        // A second back drag, now on the first page, is refused: the toast appears and the page
        // comes to rest on the current bitmap.
        TestBooks.drag(reader, 20, 200, 50);
        assertEquals(reader.getString(R.string.reading_is_first_page), ShadowToast.getTextOfLatestToast());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
    }

    @Test
    public void volumeDownTurnsForward() {
        int firstPageEnd = factory.getCurPostion();
        // Volume down acts as a forward turn, moving the first page's end to the new begin.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        TestBooks.settle();
        assertEquals(firstPageEnd, factory.getBeginPostion());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mNextPageBitmap")));
    }

    @Test
    public void tapInTheCentreOpensTheMenu() {
        // A tap in the middle opens the reader popup instead of turning, so the begin stays 0.
        TestBooks.tap(reader, 160, 200);
        ReaderPopupWindow menu = TestBooks.field(reader, "readerPopupWindow");
        assertTrue(menu.isShowing());
        assertEquals(0, factory.getBeginPostion());
    }

    /**
     * Opens the reader popup through the options menu and returns it, so the menu tests can reach
     * its buttons.
     */
    private ReaderPopupWindow menu() {
        reader.openOptionsMenu();
        TestBooks.settle();
        return TestBooks.field(reader, "readerPopupWindow");
    }

    @Test
    public void menuFontButtonsSetTheSizeAndShowTheSelectedOne() {
        View menu = menu().getContentView();
        menu.findViewById(R.id.reader_more_setting_big_font_btn).performClick();
        TestBooks.settle();
        assertEquals(24, factory.setting.getFontSize());
        // The size goes both into the stored setting and, converted from sp to pixels, into the
        // paint that lays out the text.
        assertEquals(factory.sp2px(24), factory.mPaint.getTextSize(), 0);
        assertTrue(menu.findViewById(R.id.reader_more_setting_big_font_btn).isSelected());
        assertFalse(menu.findViewById(R.id.reader_more_setting_middle_font_btn).isSelected());
    }

    @Test
    public void menuThemeSetsTheBackgroundAndTextColour() {
        RecyclerView themes = menu().getContentView().findViewById(R.id.reader_theme_recyclerView);
        // Picks the fourth theme in the list, which sets both the background image and the text
        // colour.
        themes.getChildAt(3).performClick();
        TestBooks.settle();
        assertEquals(R.drawable.reading_bgx_05, factory.setting.getBackgroudImage());
        assertEquals(0xB3E0E0E0, factory.setting.getTextColor());
        // The pixel near the left edge checks that the new background was drawn into the current
        // page.
        assertEquals(0xFF1E1E1E, bitmap("mCurPageBitmap").getPixel(2, 200));
    }

    @Test
    public void menuSeekBarJumpsIntoTheBook() {
        SeekBar seekBar = menu().getContentView().findViewById(R.id.reader_seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        TestBooks.settle();
        // A seek to 50 lands on the page containing that point, so the progress reported for it is
        // at most 50 but above 40.
        assertTrue(factory.getProgress() > 40 && factory.getProgress() <= 50);
    }

    @Test
    public void menuLanguageSwitchTurnsTheTextTraditional() {
        ReaderPopupWindow menu = menu();
        ImageView languageSwitch = menu.getContentView().findViewById(R.id.language_switch);
        languageSwitch.performClick();
        TestBooks.settle();
        // The switch converts the book name shown in the menu as well as the setting, and swaps
        // the switch's icon.
        assertFalse(LanguageTool.isSimpleChinese());
        assertEquals("測試書", ((TextView) menu.getContentView().findViewById(R.id.tv_reader_book_name)).getText());
        assertEquals(R.drawable.traditional_language, shadowOf(languageSwitch.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuBackClosesTheReader() {
        menu().getContentView().findViewById(R.id.btn_read_back).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void progressIsSavedOnEachTurnShownOnTheShelfAndKeptWhenReopened() {
        TestBooks.tap(reader, 300, 50);
        TestBooks.tap(reader, 300, 50);
        int pos = factory.getBeginPostion();
        ShelfEntity saved = TestBooks.db().getBookShelf("JYReader/" + BOOK);
        // Each turn stores the position and progress in the shelf database while the reader stays
        // open.
        assertEquals(pos, saved.getPos());
        assertEquals(factory.nprogress(), saved.getProgress(), 1e-6);
        controller.pause().stop().destroy();

        ListView shelf = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.home_list);
        TextView read = shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.home_list_havereaded);
        // The home shelf shows the stored progress as a percentage after "已读:".
        assertEquals("已读:" + NumberFormat.getPercentInstance().format(saved.getProgress()), read.getText().toString());
        // The book is reopened twice, so a first reopen that overwrote the stored position would
        // show on the second.
        for (int i = 0; i < 2; i++) {
            ActivityController<ShowContent> again = TestBooks.open(BOOK);
            assertEquals(pos, TestBooks.factory(again.get()).getBeginPostion());
            assertEquals(pos, TestBooks.db().getBookShelf("JYReader/" + BOOK).getPos());
            again.pause().stop().destroy();
        }
    }

    @Test
    public void settingsChangedWhileAwayAreAppliedOnReturnAtTheSamePlace() {
        TestBooks.tap(reader, 300, 50);
        int pos = factory.getBeginPostion();
        // Writes the font size through a separate settings object; the pause and resume below make
        // the reader apply it while keeping the begin position.
        new ReadSettingEntity(reader).setFontSize(24);
        controller.pause().resume();
        TestBooks.settle();
        assertEquals(factory.sp2px(24), factory.mPaint.getTextSize(), 0);
        assertEquals(pos, factory.getBeginPostion());
    }

    @Test
    public void rotationKeepsThePage() {
        TestBooks.tap(reader, 300, 50);
        int pos = factory.getBeginPostion();
        // Landscape rebuilds the page bitmap 470 pixels wide, while the begin position must stay
        // the same.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        TestBooks.settle();
        assertEquals(pos, factory.getBeginPostion());
        assertEquals(470, bitmap("mCurPageBitmap").getWidth());
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
    }

    @Test
    public void batteryBroadcastRedrawsThePageWithItsLevel() {
        TestBooks.tap(reader, 300, 50);
        // The level extra of the battery broadcast is stored in the factory, and the current page
        // is redrawn with it.
        reader.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        TestBooks.settle();
        assertEquals(42, factory.level);
        assertTrue(TestBooks.shown(reader).sameAs(bitmap("mCurPageBitmap")));
    }
}
