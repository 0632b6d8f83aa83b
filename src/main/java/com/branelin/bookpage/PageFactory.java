/*
 * Lays out and draws pages of a book held in a memory-mapped buffer, tracking the shown page as
 * the range from m_mbBufBegin to m_mbBufEnd. Subclasses open the file and fill m_lines through
 * pageDown and pageUp. initSetting turns the reading settings into pixel margins, font heights,
 * line counts and a background bitmap, and onDraw depends on all of these. nextPage pushes the
 * current start onto pageStack so that prePage can pop it back, and setProgress jumps to a
 * percentage and clears that history. onDraw paints the background, a time and battery header, the
 * justified text lines and a footer with the progress and app name.
 */
package com.branelin.bookpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.jyreader.R;
import com.branelin.entity.GlobalDATA;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.util.BookUtil;
import com.branelin.util.DebugUtil;
import com.branelin.util.FileHelper;
import com.branelin.util.LanguageTool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public abstract class PageFactory {

    public ReadSettingEntity setting;
    public Paint mPaint;
    public int scale;
    public int level;

    /**
     * Characters in this set count as non-Chinese during justification, so they keep their natural
     * width instead of being spread out.
     */
    public static char[] Punctuations = {',', '。', '，', '"', '.', ':', '*', '/', '!', '<', '>', '“', '”', '-', '?', '？'};
    protected static String AddSpaceString = "        ";

    /**
     * Values in dp; initSetting converts them into the pixel fields below, and the bottom margin
     * reuses the 24dp top value.
     */
    protected static int PAGE_TOP1_ORIGIN = 24;
    protected static int PAGE_TOP2_ORIGIN = 48;
    protected static int PAGE_TOP3_ORIGIN = 32;
    protected static int PAGE_BOTTOM_ORIGIN = PAGE_TOP1_ORIGIN;
    protected static int PAGE_BOTTOM_AD_ORIGIN = 60;

    /**
     * Pixel values, recomputed on every initSetting call from the dp constants and the current
     * display density.
     */
    protected int PAGE_TOP1;
    protected int PAGE_TOP2;
    protected int PAGE_TOP3;
    protected int PAGE_BOTTOM;
    protected int PAGE_MARGIN;
    protected int PAGE_BOTTOM_AD;

    // UTF-8 不换行空格 (U+00A0)
    protected char UTF8_SPACE;

    protected Context mContext;
    protected File book_file = null;
    /**
     * The begin and end fields below are positions in this buffer, and m_mbBufLen bounds them for
     * paging and progress.
     */
    protected MappedByteBuffer m_mbBuf = null;

    protected int m_mbBufLen = 0;//缓冲区长度
    protected int m_mbBufBegin = 0;//当前页面开始位置
    protected int m_mbBufEnd = 0;//当前页面结束位置
    private String chpName;//当前章节名称
    private String fileName;//书名
    private Bitmap m_book_bg = null;
    /**
     * Lines of the current page; an empty string marks a paragraph gap, which onDraw advances by
     * the empty-line height instead of lineHeight.
     */
    protected Vector<String> m_lines = new Vector<>();

    protected int mWidth;//屏幕的宽
    protected int mHeight;//屏幕的高
    protected float mVisibleHeight; // 绘制内容的高
    protected float mVisibleWidth; // 绘制内容的宽
    protected float mVisibleHeightWithChpName;
    protected boolean m_isfirstPage = false;
    protected boolean m_islastPage = false;

    protected int mainFontHeight;
    protected int infoFontHeight;
    protected int chpFontHeight;
    protected int mLineCount; // 每页可以显示的行数
    protected int mLineCountWithChpName; // 每页可以显示的行数
    protected String charsetName;
    DecimalFormat df = new DecimalFormat("##.##");
    /**
     * Start offsets of earlier pages: nextPage pushes, prePage pops, and setProgress clears them.
     */
    public Stack<Integer> pageStack = new Stack<>();
    protected int lineHeight = 0;
    Boolean found = false;
    protected int chapterid = 0;
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
            Locale.SIMPLIFIED_CHINESE);
    protected Paint infoPaint;
    protected Paint chpPaint;
    int infoFontPs;

    /**
     * Adding 0.5 before the cast rounds to nearest; for example, 7dp at density 1.5 gives 10.5 +
     * 0.5 = 11px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Unlike dip2px this truncates, and the SP unit makes the size follow the user's font scale as
     * well as the density.
     */
    public int sp2px(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, mContext.getResources().getDisplayMetrics());
    }
    public int dp2px(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Measures with a fresh Paint that has only its size set, so the height ignores any typeface
     * chosen later; ascent is negative, so descent minus ascent is the full glyph height.
     */
    public int getFontHeight(float fontSize) {
        int px = sp2px(fontSize);
        Paint paint = new Paint();
        paint.setTextSize(px);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int height = (int) Math.ceil(fm.descent - fm.ascent);
        DebugUtil.LogDebug("height: font " + fontSize + "->" + px + "->" + height);
        return height;
    }

    /**
     * mContext and setting are assigned before initSetting because it reads both of them.
     */
    public PageFactory(Context context, int w, int h, ReadSettingEntity settingEntity, int sbar) {
        mWidth = w;
        mHeight = h;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        chpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mContext = context;
        setting = settingEntity;
        initSetting();

        // Builds the non-breaking space U+00A0 from its UTF-8 bytes; isWhitespace needs it because
        // Character.isWhitespace returns false for that character.
        byte[] by = new byte[]{(byte) 0xc2, (byte) 0xa0};
        try {
            UTF8_SPACE = new String(by, "UTF-8").charAt(0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Can be called again after the settings change; it clears m_lines so the next onDraw lays the
     * page out again through pageDown.
     */
    public void initSetting() {
        DebugUtil.LogDebug("scale:" + mContext.getResources().getDisplayMetrics().density + ", " + mContext.getResources().getDisplayMetrics().scaledDensity);
        PAGE_TOP1 = dp2px(PAGE_TOP1_ORIGIN);
        PAGE_TOP2 = dp2px(PAGE_TOP2_ORIGIN);
        PAGE_TOP3 = dp2px(PAGE_TOP3_ORIGIN);
        PAGE_BOTTOM = dp2px(PAGE_BOTTOM_ORIGIN);
        PAGE_MARGIN = dp2px(setting.getMarginWidth());
        PAGE_BOTTOM_AD = dp2px(PAGE_BOTTOM_AD_ORIGIN);

        DebugUtil.LogDebug("xxMargin:" + PAGE_TOP1 + ", " + PAGE_TOP2 + ", " + PAGE_BOTTOM + ", " + PAGE_MARGIN);

        int mainFontSize = setting.getFontSize();
        int infoFontSize = setting.getInfoFontSize();
        int chpFontSize = setting.getFontSize();

        chpFontHeight = getFontHeight(chpFontSize);
        mainFontHeight = getFontHeight(mainFontSize);
        infoFontHeight = getFontHeight(infoFontSize);

        // Each non-empty line moves the baseline down by this amount.
        lineHeight = mainFontHeight + setting.getVerticalSpacing();

        DebugUtil.LogDebug("xxHeight:" + mainFontHeight + ", " + infoFontHeight + ", " + chpFontHeight);
        DebugUtil.LogDebug("xxHeight:" + setting.getEmptyLineHeight());

        chpPaint.setTextAlign(Paint.Align.LEFT);
        chpPaint.setTextSize(sp2px(chpFontSize));
        chpPaint.setColor(setting.getTextColor());
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(sp2px(mainFontSize));
        mPaint.setColor(setting.getTextColor());
        mPaint.setAlpha(0xdd);
        infoPaint.setTextAlign(Paint.Align.LEFT);
        infoPaint.setTextSize(sp2px(infoFontSize));
        infoPaint.setColor(setting.getInfoTextColor());
        infoPaint.setAlpha(0x44);

        infoFontPs = sp2px(infoFontSize);

        // 计算每页显示的行数
        mVisibleWidth = mWidth - PAGE_MARGIN * 2;
        // For example, on a 1920px-high screen at density 3: 1920 - 72 - 180 - 72 = 1596, and with
        // a lineHeight of 60 that gives 26 lines.
        mVisibleHeight = mHeight - PAGE_BOTTOM - PAGE_BOTTOM_AD - PAGE_TOP1;
        mLineCount = (int) (mVisibleHeight / lineHeight);
        // Pages that show a chapter title lose the title height plus the PAGE_TOP2 gap.
        mVisibleHeightWithChpName = (mVisibleHeight - chpFontHeight - PAGE_TOP2);
        mLineCountWithChpName = (int) (mVisibleHeightWithChpName / lineHeight);
        // The background is rendered again at the current mWidth and mHeight.
        createBg();
        m_lines.clear();
        // "default" restores the system typeface; any other value is treated as a font file path,
        // and if loading fails the previous typeface stays. chpPaint is not changed here.
        if (setting.getFontType().equalsIgnoreCase("default")) {
            infoPaint.setTypeface(null);
            mPaint.setTypeface(null);
        } else {
            Typeface tf = null;
            try {
                tf = Typeface.createFromFile(setting.getFontType());
                if (tf != null) {
                    infoPaint.setTypeface(tf);
                    mPaint.setTypeface(tf);
                }
            } catch (Exception e) {
            }
        }
    }

    protected abstract Vector<String> pageDown() throws UnsupportedEncodingException;

    protected abstract Vector<String> pageUp() throws UnsupportedEncodingException;

    public abstract void openBook(String strFilePath) throws IOException;

    /**
     * Builds a full-screen ARGB bitmap from the chosen background resource, using bg03 when the
     * setting is 0. When out of memory it runs a GC and tries again until the allocation succeeds.
     */
    public void createBg() {
        int bgint = setting.getBackgroudImage();
        if (bgint == 0) bgint = R.drawable.bg03;
        while (true) {
            Bitmap bg;
            try {
                m_book_bg = Bitmap.createBitmap(mWidth, mHeight,
                        Bitmap.Config.ARGB_8888);
                bg = BitmapFactory.decodeResource(mContext.getResources(), bgint);
            } catch (OutOfMemoryError e1) {
                // 内存不足时回收后重试
                System.gc();
                m_book_bg = null;
                continue;
            }
            Canvas canvas = new Canvas(m_book_bg);
            // Images taller than 300px are stretched over the whole screen; smaller ones are
            // tiled.
            if (bg.getHeight() > 300) {
                Rect dst = new Rect(0, 0, mWidth, mHeight);
                canvas.drawBitmap(bg, null, dst, null);
            } else {
                // Ceiling division, so a partly visible tile still covers the edge; for example,
                // (1080 + 199) / 200 = 6 tiles across.
                int wcount = (mWidth + bg.getWidth() - 1) / bg.getWidth();
                int hcount = (mHeight + bg.getHeight() - 1) / bg.getHeight();
                for (int i = 0; i < hcount; i++) {
                    for (int idx = 0; idx < wcount; idx++) {
                        canvas.drawBitmap(bg, bg.getWidth() * idx, bg.getHeight() * i, null);
                    }
                }
            }

            return;
        }
    }

    /**
     * Needs book_file to be set first; if detection throws, charsetName keeps its previous value.
     */
    protected void getCharset() {
        try {
            setCharsetName(BookUtil.detect(new BufferedInputStream(new FileInputStream(book_file), 1024), false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected boolean isWhitespace(char c) {
        return (Character.isWhitespace(c) || c == UTF8_SPACE);
    }

    /**
     * Lays out the page lazily when m_lines is empty, so the first draw after opening a book or
     * calling initSetting has content.
     */
    public void onDraw(Canvas c, Boolean hasMark) {
        if (m_lines.size() == 0)
            try {
                m_lines = pageDown();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        float fPercent = nprogress();
        if (m_lines.size() > 0) {
            if (m_book_bg == null)
                createBg();
            c.drawBitmap(m_book_bg, 0, 0, null);
            // The header baseline is kept at least infoFontHeight + 10 so the time text is not
            // clipped; y then accumulates down through the body lines.
            int y = Math.max(PAGE_TOP1, infoFontHeight+10);
            infoPaint.setStyle(Paint.Style.STROKE);
            String timeStr = sdf.format(new Date());
            int timeWidth = (int) infoPaint.measureText(timeStr);
            int bw = 0;
            int batteryPosX = 0;
            int batteryWidth = 0, batteryHeight = 0, batteryWidth2 = 0;
            // A positive setting draws the level as text; otherwise it draws an icon sized from
            // the info font. For example, infoFontPs 33 gives a 52x26 body and a 6px-wide nub.
            if (setting.getBatteryDisplay() > 0) {
                bw = (int) infoPaint.measureText("电量:" + Integer.toString(level) + "%");
                batteryPosX = mWidth - timeWidth - bw - PAGE_MARGIN - 15;
                c.drawText("电量:" + Integer.toString(level) + "%", batteryPosX, y, infoPaint);
            } else {
                batteryWidth = infoFontPs * 8 / 5;
                batteryHeight = infoFontPs * 4 / 5;
                batteryWidth2 = infoFontPs * 2 / 11;
                batteryPosX = mWidth - timeWidth - batteryWidth - batteryWidth2 - PAGE_MARGIN - 15;
                c.drawRect(batteryPosX, y - batteryHeight, batteryPosX + batteryWidth, y, infoPaint);
                infoPaint.setStyle(Paint.Style.FILL);
                // The fill width scales by level/100, so level is expected to be in the range 0 to
                // 100.
                c.drawRect(batteryPosX + 1, y - batteryHeight, (batteryPosX + 1) + (batteryWidth - 4) * level * 1.0f / 100 , y, infoPaint);
                c.drawRect(batteryPosX + batteryWidth, y - batteryHeight * 3 / 4, batteryPosX + batteryWidth + infoFontPs * 2 / 11, y - batteryHeight * 1 / 4, infoPaint);
            }

            // The time is right-aligned against the page margin.
            c.drawText(timeStr, mWidth-timeWidth-PAGE_MARGIN, y, infoPaint);

            for (int i = 0; i < m_lines.size(); i++) {
                if (m_lines.get(i).length() == 0) {
                    y += setting.getEmptyLineHeight();
                } else {
                    y += lineHeight;
                    String line = m_lines.get(i);
                    {
                        //进行对齐处理
                        //计算每个字符的宽度并保存在数组中
                        int lineLength = line.length();
                        float[] widths = new float[lineLength];
                        mPaint.getTextWidths(line, widths);
                        // Justifies only lines that do not match the ASCII pattern and that fill
                        // the width to within one last character; shorter lines, such as paragraph
                        // ends, are drawn left-aligned.
                        if (!line.matches("[a-zA-Z0-9 ,.'-?:()]+") && (mPaint.measureText(line) > (mVisibleWidth - widths[lineLength-1]))) {
                            //首先统计空格&数字的标点的位置和个数
                            int spacenum = 0;//对齐的空格数
                            float spaceWidth = 0;
                            int j = 0;
                            // Every character except the last is checked; non-Chinese characters
                            // keep their own width, and their count and total width are set aside
                            // from the space that is shared out.
                            for (j = 0; j < lineLength - 1; j++) {
                                if (isNotChinese(line.charAt(j))) {
                                    spacenum++;
                                    spaceWidth += widths[j];
                                }
                            }
                            //计算缩放尺寸
                            float lastWordAddWidth = 0;
                            // A trailing '。' is drawn at half width and pulls the spacing tighter;
                            // for example, a width of 40 becomes 20, with an adjustment of -8.
                            switch (line.charAt(lineLength - 1)) {
                                case '。'://句尾符号宽度减半
                                    widths[lineLength - 1] = widths[lineLength - 1] / 2;
                                    lastWordAddWidth = -widths[lineLength - 1] / 5 * 2;
                                default:
                            }
                            // The leftover width is split evenly across the Chinese characters;
                            // for example, (1000 - 40 - 120) / (20 - 1 - 4) = 56px each.
                            float wordWidth = (mVisibleWidth - widths[lineLength - 1] - spaceWidth + lastWordAddWidth) / (lineLength - 1 - spacenum);
                            float offWidth = 0;
                            for (j = 0; j < lineLength; j++) {
                                // A last character that is a letter or digit follows straight
                                // after the previous one; any other last character is placed flush
                                // with the right margin.
                                if (j == lineLength - 1) {
                                    if (getCharType(line.charAt(j)) == TextBroker.ALPHA_OR_NUMBER) {
                                        // Each character is drawn on its own at its computed x
                                        // position.
                                        c.drawText(LanguageTool.converText(line), j, j + 1, PAGE_MARGIN + offWidth, y, mPaint);
                                    } else {
                                        c.drawText(LanguageTool.converText(line), j, j + 1, mWidth - PAGE_MARGIN - widths[j], y, mPaint);
                                    }
                                } else {
                                    if (isNotChinese(line.charAt(j))) {
                                        c.drawText(LanguageTool.converText(line), j, j + 1, PAGE_MARGIN + offWidth, y, mPaint);
                                        spacenum--;
                                        offWidth += widths[j];
                                    } else {
                                        c.drawText(LanguageTool.converText(line), j, j + 1, PAGE_MARGIN + offWidth, y, mPaint);
                                        offWidth += wordWidth;
                                    }
                                }
                            }
                        } else {
                            // Lines that are not justified are drawn in a single call from the
                            // left margin.
                            c.drawText(LanguageTool.converText(line), PAGE_MARGIN, y, mPaint);
                        }
                    }

                }
            }
        }

        // The footer is drawn even when no lines were laid out; for example, a progress of 0.5
        // shows "50%".
        String strPercent = df.format(fPercent * 100) + "%";
        c.drawText(strPercent, PAGE_MARGIN, mHeight - PAGE_BOTTOM + infoFontHeight - PAGE_BOTTOM_AD + dp2px(10), infoPaint);
        String appName = getAppName();
        int nAppWidth = (int) infoPaint.measureText(appName) + 1;
        c.drawText(LanguageTool.converText(appName), mWidth - nAppWidth - PAGE_MARGIN, mHeight - PAGE_BOTTOM + infoFontHeight - PAGE_BOTTOM_AD + dp2px(10), infoPaint);
    }

    /**
     * 判断是否是非中文(字母/数字/符号)
     */
    protected boolean isNotChinese(char parachar) {
        // Used by justification to decide which characters keep their natural width.
        return (isWhitespace(parachar) || getCharType(parachar) == TextBroker.ALPHA_OR_NUMBER || containPunctuation(parachar));
    }

    /**
     * 查看类型
     *
     * @param paramChar
     * @return 0字母/数字 1其他
     */
    protected static int getCharType(char paramChar) {
        // Unlike TextBroker.getCharType, this never returns SPECIAL: it only separates ASCII
        // letters and digits from everything else.
        int type = 0;
        if (((paramChar >= '0') && (paramChar <= '9')) || ((paramChar >= 'a') && (paramChar <= 'z')) || ((paramChar >= 'A') && (paramChar <= 'Z'))) {
            type = TextBroker.ALPHA_OR_NUMBER;
        } else {
            type = TextBroker.LANGUAGE;
        }
        return type;
    }

    /**
     * Relies on pageUp to move the start back, then lays out forward from there so the previous
     * page fills from its first line.
     */
    public void layOutPrePage() throws IOException {
        pageUp();
        m_lines = pageDown();
    }

    /**
     * At the start of the buffer it only sets the first-page flag. With history, it pops the old
     * start into both ends so pageDown lays out from that offset; without history, such as after a
     * jump, it falls back to layOutPrePage.
     */
    public void prePage() throws IOException {
        if (m_mbBufBegin <= 0) {
            m_mbBufBegin = 0;
            m_isfirstPage = true;
            return;
        }
        m_isfirstPage = false;
        m_lines.clear();
        if (!pageStack.isEmpty()) {
            m_mbBufEnd = pageStack.pop();
            m_mbBufBegin = m_mbBufEnd;
            m_lines = pageDown();
            return;
        }

        layOutPrePage();
    }

    public static Boolean containPunctuation(char c) {
        for (int i = 0; i < Punctuations.length; i++) {
            if (c == Punctuations[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * At the end of the buffer it only sets the last-page flag; otherwise the old end becomes the
     * new start, and the old start is saved for prePage.
     */
    public void nextPage() throws IOException {
        if (m_mbBufEnd >= m_mbBufLen) {
            m_islastPage = true;
            return;
        } else
            m_islastPage = false;
        m_lines.clear();
        pageStack.push(m_mbBufBegin);
        m_mbBufBegin = m_mbBufEnd;
        m_lines = pageDown();

    }

    /**
     * Multiplies as long: a 50,000,000-byte buffer at 50 would give 2,500,000,000, which is past
     * the int range. It sets both ends equal so the next pageDown starts there, and it drops the
     * page history.
     */
    public void setProgress(int progress) {
        m_mbBufBegin = (int) ((long) m_mbBufLen * progress / 100);
        m_mbBufEnd = m_mbBufBegin;
        pageStack.clear();
    }

    /**
     * Same as the int version but with fractional percentages, computed in double; a null argument
     * throws on unboxing.
     */
    public void setProgress(Float progress) {
        m_mbBufBegin = (int) (m_mbBufLen * 1.0 * progress / 100);
        m_mbBufEnd = m_mbBufBegin;
        pageStack.clear();
    }

    /**
     * Returns 1 once the end reaches the buffer length, which also covers an empty buffer and
     * avoids dividing by zero; otherwise it returns begin / length.
     */
    public float nprogress() {
        if (m_mbBufEnd >= m_mbBufLen) {
            return 1f;
        }
        return (float) (m_mbBufBegin * 1.0 / m_mbBufLen);
    }

    /**
     * Truncates, so 0.999 gives 99.
     */
    public int getProgress() {
        return (int) (nprogress() * 100);
    }

    public void reset() {
        m_mbBufEnd = 0;
        m_mbBufBegin = 0;
        m_lines.clear();
        m_isfirstPage = true;
    }

    public void clearLines() {
        m_lines.clear();
    }

    public void setChpName(String _chpName) {
        chpName = _chpName;
    }

    public String getChpName() {
        if (chpName == null)
            return "";
        else
            return chpName;
    }

    /**
     * Drops the extension and keeps at most the first 16 characters.
     */
    public void setFileName(String fileName) {
        String fileNameNoEx = FileHelper.getFileNameNoEx(fileName);
        if (fileNameNoEx.length() > 16) {
            this.fileName = fileNameNoEx.substring(0, 16);
        } else
            this.fileName = fileNameNoEx;
    }

    public String getFileName() {
        return fileName;
    }

    public int getBeginPostion() {
        return m_mbBufBegin;
    }

    /**
     * Returns the end of the current page, not its start.
     */
    public int getCurPostion() {
        return m_mbBufEnd;
    }

    /**
     * Setting the end back to the start makes the next pageDown lay out the current page again.
     */
    public void resetPos() {
        m_mbBufEnd = m_mbBufBegin;
    }

    public void setBeginPos(int pos) {
        m_mbBufEnd = pos;
        m_mbBufBegin = pos;
    }

    public int getBufLen() {
        return m_mbBufLen;
    }

    /**
     * Works on Vector.toString, which looks like "[ab, cd]" and is never null or empty. For num 5
     * it returns "ab, ", and for a larger num it strips both brackets to give "ab, cd".
     */
    public String getOneLine(int num) {
        String ret = m_lines.toString();
        if (ret == null || ret.length() == 0)
            return "";
        if (ret.length() > num) {
            return ret.substring(1, num);
        } else {
            return ret.substring(1, ret.length() - 1);
        }

    }

    /**
     * True only at offset 0 of chapter 0, which is not the same as the m_isfirstPage flag set by
     * prePage.
     */
    public boolean isFirstPage() {
        return m_mbBufBegin <= 0 && chapterid == 0;
    }

    public boolean isLastPage() {
        return m_islastPage;
    }

    public int getChapterid() {
        return chapterid;
    }

    /**
     * Only stores the size; initSetting must run afterwards to recompute the line counts and the
     * background.
     */
    public void setScreen(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setChapterid(int chapterid) {
        this.chapterid = chapterid;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public String getBookTitle() {
        return fileName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getAppName() {
        return "©" + GlobalDATA.getInstance().getResources().getString(R.string.app_name);
    }

}
