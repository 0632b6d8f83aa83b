/*
 * Paginates an EPUB book one chapter at a time on top of PageFactory: openBook loads the book and
 * the current chapter's text into sb, and pageDown and pageUp cut that text into screen lines
 * measured with mPaint. nextPage and prePage move the window between m_mbBufBegin and m_mbBufEnd
 * through the chapter, load the neighbouring chapter when an end is reached, and set m_islastPage
 * or m_isfirstPage when there is none. Each forward page start is pushed on pageStack so going
 * back re-lays that page forward; the stack is cleared on a chapter change. Blank lines are
 * shorter than text lines, so a page with blank lines takes extra text lines.
 */
package com.branelin.bookpage;

import android.content.Context;

import com.branelin.entity.ReadSettingEntity;
import com.branelin.format.epub.EPubLoader;
import com.branelin.format.epub.EpubBook;
import com.branelin.format.epub.VFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.xml.sax.SAXException;

public class EpubPageFactory extends PageFactory {
    /**
     * Text of the current chapter; null until openBook loads one.
     */
    StringBuilder sb = null;
    EpubBook book;
    public EpubPageFactory(Context context, int w, int h, ReadSettingEntity settingEntity, int sbar) {
        super(context, w, h, settingEntity, sbar);

    }


    @Override
    public void openBook(String strFilePath) throws IOException {

        VFile f = VFile.create(strFilePath);
        EPubLoader loader = null;
        // Standard property that XMLReaderFactory reads to choose a SAX parser; it is set before
        // the loader is created.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        try {
            loader = new EPubLoader();
        } catch (SAXException e) {
            // Parser setup and load failures are wrapped so openBook only throws IOException.
            throw new IOException(e);
        }
        book = null;
        try {
            book = loader.load(f);
        } catch (Exception e) {
            throw new IOException(e);
        }

        // Only a chapter longer than one character updates m_mbBufLen; otherwise the earlier value
        // stays.
        sb = book.loadChapter(chapterid);
        if (sb != null && sb.length() > 1) m_mbBufLen = sb.length() - 1;
    }

    @Override
    public String getBookTitle() {
        // The TOC title is added only when chapterid indexes into the TOC.
        if (book != null && chapterid < book.TOC.size())
            return getFileName() + " " + book.TOC.get(chapterid).title;
        else
            return getFileName();
    }


    /**
     * Scans back from nFromPos - 1 to the previous newline, skipping one directly before nFromPos
     * so the paragraph keeps its own terminator; e.g. "ab\ncd\n" from 6 stops at index 2 and
     * returns "cd\n". With no newline the scan ends below zero and the text from the chapter start
     * is returned.
     */
    protected String readParagraphBack(int nFromPos) {
        int nEnd = nFromPos;
        int i;
        i = nEnd - 1;
        while (i >= 0) {
            if (sb.charAt(i) == '\n' && i != nEnd - 1) {
                i += 1;
                break;
            }
            i--;
        }
        if (i < 0)
            i = 0;
        return sb.substring(i, nEnd);
    }

    /**
     * Returns from nFromPos up to and including the next newline, or up to m_mbBufLen; e.g.
     * "ab\ncd" from 0 returns "ab\n".
     */
    protected String readParagraphForward(int nFromPos) {
        int nStart = nFromPos;
        int i = nStart;

        while (i < m_mbBufLen) {
            if (sb.charAt(i++) == '\n') {
                break;
            }
        }
        return sb.substring(nStart, i);
    }

    /**
     * Fills up to mcount lines starting at m_mbBufEnd and leaves m_mbBufEnd just after the last
     * character placed.
     */
    @Override
    protected Vector<String> pageDown() throws UnsupportedEncodingException {
        String strParagraph = "";
        Vector<String> lines = new Vector<String>();
        int spacenum = 0;
        int mcount = mLineCount;
        Boolean hasAddSpace = false;
        while (lines.size() < mcount && m_mbBufEnd < m_mbBufLen) {
            strParagraph = readParagraphForward(m_mbBufEnd); //读取一个段
            Boolean needIndent = true;
            // A paragraph is indented when it starts a fresh line (chapter start, after a newline,
            // or with leading whitespace); text continuing a paragraph split by the previous page
            // is not.
            if ((m_mbBufEnd <= 0 || sb.charAt(m_mbBufEnd - 1) == '\n') || Character.isWhitespace(strParagraph.charAt(0))) {
                needIndent = true;
            } else {
                needIndent = false;
            }
            // Advances by the raw length including the terminator; the unplaced tail is given back
            // after the line loop.
            m_mbBufEnd += strParagraph.length();
            String strReturn = "";
            // Only the first terminator kind found is removed and recorded in strReturn, which is
            // later used to step back.
            if (strParagraph.indexOf(" \n") != -1) {
                strReturn = " \n";
                strParagraph = strParagraph.replaceAll(" \n", "");
            } else if (strParagraph.indexOf("\r\n") != -1) {
                strReturn = "\r\n";
                strParagraph = strParagraph.replaceAll("\r\n", "");
            } else if (strParagraph.indexOf("\n") != -1) {
                strReturn = "\n";
                strParagraph = strParagraph.replaceAll("\n", "");
            }

            // A blank paragraph is dropped at the top of a page or after another blank line, so
            // runs of blanks collapse to one; otherwise an empty line is added and counted in
            // spacenum.
            if (strParagraph.length() == 0) {
                if (lines.isEmpty() || lines.lastElement().length() <= 0) {
                    continue;
                }
                lines.add(strParagraph);
                spacenum++;
                if (lines.size() < mcount) {
                    continue;
                }
            } else {
                // strip leading whitespace from the paragraph
                while (strParagraph.length() > 2 && (Character.isWhitespace(strParagraph.charAt(0)) || strParagraph.charAt(0) == UTF8_SPACE)) {
                    strParagraph = strParagraph.substring(1);
                }
                // indent the first line of a new paragraph
                if (needIndent) {
                    strParagraph = AddSpaceString + strParagraph;
                }

            }
            while (strParagraph.length() > 0) {

                // breakText gives how many leading characters fit within mVisibleWidth.
                int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);

                // A punctuation character that would start the next line is pulled onto this one,
                // so the line may run slightly past the width.
                if (nSize + 1 <= strParagraph.length() && containPunctuation(strParagraph.charAt(nSize))) {
                    nSize = nSize + 1;
                }

                lines.add(strParagraph.substring(0, nSize));
                strParagraph = strParagraph.substring(nSize);

                // Page full: with no blank lines it stops; otherwise extra lines are granted for
                // the space the blank lines saved.
                if (lines.size() >= mcount) {
                    if (spacenum == 0) {
                        break;
                    }
                    if (hasAddSpace && (!hasAddSpace || spacenum <= 0)) {
                        continue;
                    }

                    // E.g. lineHeight 40, empty line height 10 and 3 blank lines give 90 / 40 =
                    // 2.25, rounded to 2 extra lines.
                    float newCount = ((lineHeight - setting.getEmptyLineHeight()) * (float) spacenum) / lineHeight;
                    int c = (int) (0.5f + newCount);
                    mcount += c;
                    hasAddSpace = true;
                    spacenum = 0;

                } else {
                    continue;
                }
            }
            // Text that did not fit is given back; leftover "xyz" with strReturn "\n" moves
            // m_mbBufEnd back by 4 so the next page starts at "xyz".
            if (strParagraph.length() != 0) {
                m_mbBufEnd -= (strParagraph + strReturn).length();
            }
            // On reaching mcount exactly, blank lines counted since the last grant raise mcount,
            // letting the loop continue.
            if (lines.size() == mcount && !hasAddSpace || lines.size() == mcount && hasAddSpace && spacenum > 0) {

                float newCount = ((lineHeight - setting.getEmptyLineHeight()) * (float) spacenum) / lineHeight;
                int c = (int) (0.5f + newCount);
                mcount += c;
                hasAddSpace = true;
                spacenum = 0;

            }
        }
        return lines;
    }

    /**
     * Builds the page ending at m_mbBufBegin by reading paragraphs backward, then drops leading
     * lines beyond mcount and leaves both window ends at the new start.
     */
    @Override
    protected Vector<String> pageUp() throws UnsupportedEncodingException {
        if (m_mbBufBegin < 0)
            m_mbBufBegin = 0;
        Vector<String> lines = new Vector<String>();
        String strParagraph = "";
        int spacenum = 0;
        int mcount = mLineCount;
        Boolean hasAddSpace = false;
        while (lines.size() < mcount && m_mbBufBegin > 0) {
            Vector<String> paraLines = new Vector<String>();
            strParagraph = readParagraphBack(m_mbBufBegin);
            m_mbBufBegin -= strParagraph.length();


            // "\r\r\n" is removed first so the following passes leave no stray "\r".
            strParagraph = strParagraph.replaceAll("\r\r\n", "");
            strParagraph = strParagraph.replaceAll("\r\n", "");
            strParagraph = strParagraph.replaceAll("\n", "");
            // Unlike pageDown, a blank paragraph at the bottom of an empty page is kept without
            // counting it; later blanks directly above a blank first line are skipped.
            if (strParagraph.length() == 0) {
                if (lines.isEmpty()) {
                    paraLines.add(strParagraph);
                    lines.addAll(0, paraLines);
                    continue;
                }
                if (lines.firstElement().length() <= 0) {
                    continue;
                }
                paraLines.add(strParagraph);
                spacenum++;
            }
            while (strParagraph.length() > 0) {

                // No punctuation pull-in or indent here, so breaks may differ from those pageDown
                // makes.
                int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);

                paraLines.add(strParagraph.substring(0, nSize));
                strParagraph = strParagraph.substring(nSize);

                if (lines.size() + paraLines.size() >= mcount) {

                    if (hasAddSpace && !(hasAddSpace && spacenum > 0)) {
                        continue;
                    }
                    float newCount = ((lineHeight - setting.getEmptyLineHeight()) * (float) spacenum) / lineHeight;
                    int c = (int) (newCount + 0.5f);
                    mcount += c;
                    hasAddSpace = true;
                    spacenum = 0;

                } else {
                    continue;
                }
            }
            // Paragraphs arrive last-first, so each paragraph's lines go in front of the lines
            // already gathered.
            lines.addAll(0, paraLines);
            if (lines.size() == mcount && !hasAddSpace || lines.size() == mcount && hasAddSpace && spacenum > 0) {

                float newCount = ((lineHeight - setting.getEmptyLineHeight()) * (float) spacenum) / lineHeight;
                int c = (int) (newCount + 0.5f);
                mcount += c;
                hasAddSpace = true;
                spacenum = 0;
            }
        }
        // Each extra top line is dropped and m_mbBufBegin moves forward by its character count.
        while (lines.size() > mcount) {
            m_mbBufBegin += lines.get(0).length();
            lines.remove(0);
        }
        m_mbBufEnd = m_mbBufBegin;
        return lines;
    }


    @Override
    public void nextPage() throws IOException {

        // The current page already reaches the end of the chapter.
        if (m_mbBufEnd >= m_mbBufLen) {
            // 判断是否有下一章

            if (chapterid < book.TOC.size() - 1) {

                chapterid++;
                sb = book.loadChapter(chapterid);
                // If the next chapter can't be loaded, stay on the current chapter and report the
                // last page.
                if (sb == null) {
                    m_islastPage = true;
                    chapterid--;
                    sb = book.loadChapter(chapterid);
                    return;
                }
                // The new chapter is read from offset 0, and saved starts from the old chapter are
                // discarded.
                m_mbBufEnd = 0;
                m_mbBufLen = sb.length() - 1;
                pageStack.clear();
            } else {
                m_islastPage = true;
                return;
            }

        } else {
            // Clears a last-page flag left from an earlier call that hit the book's end.
            m_islastPage = false;
        }

        m_lines.clear();
        // Saves the current start so prePage can lay this page out again.
        pageStack.push(m_mbBufBegin);
        m_mbBufBegin = m_mbBufEnd;
        // pageDown reads from m_mbBufEnd, the old page end, which is now also the start.
        m_lines = pageDown();

    }

    @Override
    public void prePage() throws IOException {
        // At the chapter start the previous chapter is needed; chapter 0 has none, so the
        // first-page flag is set.
        if (m_mbBufBegin <= 0) {
            m_mbBufBegin = 0;
            if (chapterid == 0) {
                m_isfirstPage = true;
                return;
            }
            chapterid--;
            sb = book.loadChapter(chapterid);
            if (sb == null) {
                m_isfirstPage = true;
                chapterid++;
                sb = book.loadChapter(chapterid);
                return;
            }
            m_mbBufLen = sb.length() - 1;
            // Both ends sit at the end of the previous chapter; with the stack cleared, the page
            // is built by layOutPrePage.
            m_mbBufBegin = m_mbBufLen;
            pageStack.clear();

        } else {
            m_isfirstPage = false;
        }
        m_lines.clear();
        // Popping a saved start and laying out forward gives the same page breaks as forward
        // reading. With no saved start, layOutPrePage is used instead.
        if (!pageStack.isEmpty()) {
            // pop beginposition as local end Position
            m_mbBufEnd = pageStack.pop();
            // pageDown starts at m_mbBufEnd, so setting both ends to the popped start lays the
            // earlier page out forward.
            m_mbBufBegin = m_mbBufEnd;
            m_lines = pageDown();
        } else {
            layOutPrePage();
        }
    }
}
