/*
 * Lays out the pages of a text book held in a read-only memory-mapped file, so the reader can page
 * forwards and backwards. openBook maps the file. For paths ending in ".sht" it also sets a key,
 * and every byte is then passed through SimpleCrypto.decrypt with its absolute offset before it is
 * used. pageDown and pageUp walk the buffer one paragraph at a time through readParagraphForward
 * and readParagraphBack, split each paragraph into screen lines with mPaint.breakText, and move
 * the byte window m_mbBufBegin/m_mbBufEnd they share with PageFactory. A paragraph ends at the
 * newline value 10, read as one byte or as a two-byte unit in the order the UTF-16LE or UTF-16BE
 * charset sets.
 */
package com.branelin.bookpage;

import android.content.Context;

import com.branelin.entity.ReadSettingEntity;
import com.branelin.sqlite.DbHelper;
import com.branelin.util.DebugUtil;
import com.branelin.util.SimpleCrypto;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class TxtPageFactory extends PageFactory {

    public TxtPageFactory(Context context, int w, int h, ReadSettingEntity setting,
                          int headerTopMargin)
    {
        super(context, w, h, setting, headerTopMargin);
    }

    @Override
    public void openBook(String strFilePath) throws IOException
    {
        book_file = new File(strFilePath);
        mBookPath = strFilePath;
        // Only the ".sht" extension decides whether bytes are decrypted; any other path is read
        // raw.
        mOnlineBook = mBookPath.endsWith(".sht") ? 1 : 0;
        mKey = "booksht";
        // For a path such as ".../book/ab/cd.sht", the key becomes "ab/cd" with its slashes
        // removed, giving "abcd". Without "/book/" the default key stays.
        int posBook = strFilePath.lastIndexOf("/book/");
        if (mOnlineBook > 0 && posBook > 0) {
            int posEnd = strFilePath.indexOf(".sht");
            mKey = strFilePath.substring(posBook + 6, posEnd).replaceAll("/", "");
        }
        // Plain files keep the raw values 10 and 0. For ".sht" files both bytes come from
        // SimpleCrypto.encrypt with the key.
        mKeyByteAt10 = mOnlineBook < 1 ? (byte)10 : SimpleCrypto.encrypt(mKey, 10, 1);//换行符的值是10
        mKeyByteAt0 = mOnlineBook >= 1 ? SimpleCrypto.encrypt(mKey, 0, 1) : (byte)0;
        long lLen = book_file.length();
        // Byte offsets in this class are ints, matching the int index of MappedByteBuffer.get.
        m_mbBufLen = (int) lLen;
        // The mapping stays valid after the file is closed.
        try (RandomAccessFile file = new RandomAccessFile(book_file, "r")) {
            m_mbBuf = file.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, lLen);
        }
        if (m_mbBuf == null) {
            throw new IOException("文件打开错误");
        }

        // The charset is detected only when none is set yet, so a stored encoding is kept.
        if(charsetName == null || charsetName.length() == 0 )
            getCharset();
    }

    /**
     * Returns the paragraph that ends just before nFromPos, with its bytes decoded. For plain
     * bytes "ab\ncd\n" and nFromPos 6, the newline at 5 is skipped because it closes this
     * paragraph, the one at 2 is the stop, and the result is "cd\n". For nFromPos 0 the result is
     * empty.
     */
    protected byte[] readParagraphBack(int nFromPos) {
        int i;
        int nEnd = nFromPos;

        DebugUtil.LogDebug("Back, charsetName:" + getCharsetName());
        if (getCharsetName().equals("UTF-16LE")) {
            // Both UTF-16 scans step back one byte at a time and test the pair at i and i+1.
            i = nEnd - 2;
            // Byte 0 is tested too, so a line break opening the file is a paragraph of its own.
            while (i >= 0) {
                byte b0, b1;
                if (mOnlineBook < 1) {
                    b0 = m_mbBuf.get(i);
                    b1 = m_mbBuf.get(i + 1);
                }
                else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    b1 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i + 1), i + 1);
                }

                if (b0 == 10 && b1 == 0) {
                    // A newline in the last unit before nEnd ends the paragraph being read, not
                    // the one before it, so it is passed over. i += 2 then moves the start past
                    // the earlier newline.
                    if (i != nEnd - 2) {
                        i += 2;
                        break;
                    }
                }
                i--;
            }

        } else if (getCharsetName().equals("UTF-16BE")) {
            i = nEnd - 2;
            while (i >= 0) {
                byte b0, b1;
                if (mOnlineBook < 1) {
                    b0 = m_mbBuf.get(i);
                    b1 = m_mbBuf.get(i + 1);
                } else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    b1 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i + 1), i + 1);
                }

                if (b0 == 0 && b1 == 10) {
                    if (i != nEnd - 2) {
                        i += 2;
                        break;
                    }
                }
                i--;
            }
        } else {
            // Any other charset, UTF-8 included, is scanned as single bytes. In UTF-8 the byte 10
            // only ever stands for a newline.
            i = nEnd - 1;
            while (i >= 0) {
                byte b0;
                if (mOnlineBook < 1) {
                    b0 = m_mbBuf.get(i);
                }
                else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                }

                if (b0 == 10) {
                    if (i != nEnd - 1) {
                        i++;
                        break;
                    }
                }
                i--;
            }
        }

        // A paragraph that reaches the start of the file leaves i at -1 here.
        if (i < 0)
            i = 0;
        // The copy is decoded position by position, because decryption depends on each byte's
        // absolute offset.
        int nParaSize = nEnd - i;
        byte[] buf = new byte[nParaSize];
        for (int j = 0; j < nParaSize; j++) {
            buf[j] = mOnlineBook < 1 ? m_mbBuf.get(i + j) : SimpleCrypto.decrypt(mKey, m_mbBuf.get(i + j), i + j);
        }
        return buf;
    }

    /**
     * Reads from nFromPos up to and including the next newline, or to the end of the buffer. For
     * plain bytes "ab\ncd", nFromPos 0 gives "ab\n" and nFromPos 3 gives "cd".
     */
    protected byte[] readParagraphForward(int nFromPos) {
        int i;
        int nStart = nFromPos;
        i = nStart;
        if (getCharsetName().equals("UTF-16LE")) {
            // The loop stops one byte short of the end so that reading i+1 stays in range. A
            // trailing odd byte is therefore left out.
            while (i < m_mbBufLen - 1) {
                byte b0, b1;
                if(mOnlineBook < 1) {
                    b0 = m_mbBuf.get(i++);
                    b1 = m_mbBuf.get(i++);
                }
                else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    i++;
                    b1 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    i++;
                }

                if (b0 == 10 && b1 == 0) {
                    break;
                }
            }
        } else if (getCharsetName().equals("UTF-16BE")) {
            while (i < m_mbBufLen - 1) {
                byte b0, b1;
                if(mOnlineBook < 1) {
                    b0 = m_mbBuf.get(i++);
                    b1 = m_mbBuf.get(i++);
                }
                else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    i++;
                    b1 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    i++;
                }
                if (b0 == 0 && b1 == 10) {
                    break;
                }
            }
        } else {
            while (i < m_mbBufLen) {
                byte b0;
                if (mOnlineBook < 1) {
                    b0 = m_mbBuf.get(i++);
                } else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(i), i);
                    i++;
                }
                if (b0 == 10) {
                    break;
                }
            }
        }
        // i is past the newline, so the size includes the newline bytes. pageDown relies on this
        // when it advances m_mbBufEnd.
        int nParaSize = i - nStart;
        byte[] buf = new byte[nParaSize];
        for (i = 0; i < nParaSize; i++) {
            buf[i] = mOnlineBook < 1 ? m_mbBuf.get(nFromPos + i)
                    : SimpleCrypto.decrypt(mKey, m_mbBuf.get(nFromPos + i), nFromPos + i);
        }
        return buf;
    }

    /**
     * Reports whether the code unit just before pos is a newline, meaning pos starts a paragraph.
     * pos 0, and pos 1 in UTF-16, give false.
     */
    public boolean frontCharisADelimiter(int pos) {
        boolean isAdelimiter = false;
        if (pos == 0)
            return isAdelimiter;
        if (getCharsetName().equals("UTF-16LE")) {
            if (pos > 1) {
                byte b0, b1;
                if (mOnlineBook < 1) {
                    b0 = m_mbBuf.get(pos-2);
                    b1 = m_mbBuf.get(pos-1);
                }
                else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(pos-2), pos-2);
                    b1 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(pos-1), pos-1);
                }

                if (b0 == 10 && b1 == 0) {
                    isAdelimiter = true;
                }
            }
        } else if (getCharsetName().equals("UTF-16BE")) {
            if (pos > 1) {
                byte b0, b1;
                if (mOnlineBook < 1) {
                    b0 = m_mbBuf.get(pos-2);
                    b1 = m_mbBuf.get(pos-1);
                }
                else {
                    b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(pos-2), pos-2);
                    b1 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(pos-1), pos-1);
                }
                if (b0 == 0 && b1 == 10) {
                    isAdelimiter = true;
                }
            }
        } else {
            byte b0;
            if (mOnlineBook < 1) {
                b0 = m_mbBuf.get(pos-1);
            }
            else {
                b0 = SimpleCrypto.decrypt(mKey, m_mbBuf.get(pos-1), pos-1);
            }
            if (b0 == 10) {
                isAdelimiter = true;
            }
        }
        return isAdelimiter;
    }

    @Override
    protected Vector<String> pageDown() throws UnsupportedEncodingException {
        String strParagraph = "";
        Vector<String> lines = new Vector<String>();
        int spacenum = 0;
        int spacenumTotal = 0;
        int mcount = mLineCount;
        float visibleHeight = mVisibleHeight;
        int emptyLineHeight = setting.getEmptyLineHeight();
        // Pages inside the first 1% of the file use the counts that leave room for a chapter name.
        if ((float)(m_mbBufBegin*1.0/m_mbBufLen) < 0.01) {
            mcount = mLineCountWithChpName;
            visibleHeight = mVisibleHeightWithChpName;
        }

        Boolean hasAddSpace = false;
        while (lines.size() < mcount && m_mbBufEnd < m_mbBufLen) {
            DebugUtil.LogDebug("xxDown: lines="+lines.size() + ", count=" + mcount);
            byte[] paraBuf = readParagraphForward(m_mbBufEnd); // 读取一个段落
            Boolean needIndent = true;
            strParagraph = new String(paraBuf, getCharsetName());
            // A page that starts in the middle of a paragraph continues its text without the
            // paragraph indent.
            if (m_mbBufEnd > 0 && !frontCharisADelimiter(m_mbBufEnd) && !Character.isWhitespace(strParagraph.charAt(0))) {
                needIndent = false;  // 上一页的最后几个字符未结束段落，当前段落的字符会直接紧接
            }
            m_mbBufEnd += paraBuf.length;
            // The loop keeps at least one character, so a paragraph made only of a line break is
            // still seen by the checks below.
            while (strParagraph.length() > 1 && isWhitespace(strParagraph.charAt(0))) { // 每个段落前的空格不打印
                strParagraph = strParagraph.substring(1);
            }
            String strReturn = "";
            // The terminator that was removed is remembered, so the rewind at the page end can
            // count its bytes back in.
            if (strParagraph.indexOf("\r\r\n") != -1) {
                strReturn = "\r\r\n";
                strParagraph = strParagraph.replaceAll("\r\r\n", "");
            } else if (strParagraph.indexOf("\r\n") != -1) {
                strReturn = "\r\n";
                strParagraph = strParagraph.replaceAll("\r\n", "");
            } else if (strParagraph.indexOf("\n") != -1) {
                strReturn = "\n";
                strParagraph = strParagraph.replaceAll("\n", "");
            }

            // A blank paragraph becomes one empty line. It is never placed first on a page or
            // right after another empty line.
            if (strParagraph.length() == 0) {
                // 最后只有一个换行符号，不应该排版
                if (lines.isEmpty() || lines.lastElement().length() <= 0)
                    continue;
                    // 增加一个空行
                lines.add(strParagraph);
                spacenum++;
                if (lines.size() < mcount)
                    continue;
            }
            else if (needIndent){
                strParagraph = AddSpaceString + strParagraph;  // 段首缩进
            }

            while (strParagraph.length() > 0) {
                int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                // If the character that did not fit is punctuation, it is pulled onto this line,
                // one character past the width, so that no line starts with punctuation.
                if (nSize+1 <= strParagraph.length() && containPunctuation(strParagraph.charAt(nSize))) {
                    nSize++;
                }
                lines.add(strParagraph.substring(0, nSize));
                strParagraph = strParagraph.substring(nSize);
                // When the page is full and there are no empty lines, layout stops. Otherwise the
                // height saved by the shorter empty lines adds room for more lines.
                if (lines.size() < mcount)
                    continue;
                else if (spacenum == 0)
                    break;
                else if (!hasAddSpace || (hasAddSpace && spacenum > 0)) {
                    spacenumTotal += spacenum;
                    // Each empty line saves lineHeight minus emptyLineHeight. With 40 and 10 and
                    // three empty lines, 90/40 is 2.25, which rounds to 2 extra lines.
                    float newCount = (float)(lineHeight - emptyLineHeight) * spacenum / lineHeight;
                    int c = (int)(0.5f + newCount);
                    DebugUtil.LogDebug("xxdownADD1-:" + visibleHeight + ", " + lineHeight + "," + spacenumTotal + ", c=" + c);
                    if (c > 0) {
                        // One extra line is taken back when the text lines plus the shorter empty
                        // lines would be taller than visibleHeight.
                        if (visibleHeight - lineHeight * (lines.size() - spacenumTotal + c) - emptyLineHeight * spacenumTotal < 0)
                            c--;
                    }

                    DebugUtil.LogDebug("xxdownADD1-:" + spacenum + ", " + newCount + ", c=" + c);
                    mcount += c;
                    hasAddSpace = true;
                    spacenum = 0;
                }
            }
            // A paragraph that fits completely is followed by one empty spacer line, if there is
            // room for it.
            if (lines.size()+1 <= mcount && strParagraph.length() == 0) {
                lines.add("");
                spacenum++;
                DebugUtil.LogDebug("xxdownADD:" + spacenum + ", lines=" + lines.size());
            }
            if(strParagraph.length() != 0) {
                // Moves m_mbBufEnd back by the encoded size of the text not placed, plus its
                // terminator, so that text opens the next page.
                m_mbBufEnd -= (strParagraph + strReturn).getBytes(getCharsetName()).length;
            }
            // Gives the same extra room as above when the page is exactly full after a paragraph,
            // so the outer loop can keep adding lines.
            if (lines.size() == mcount && !hasAddSpace
                || (lines.size() == mcount && hasAddSpace && spacenum > 0)) {
                spacenumTotal += spacenum;
                float newCount = (float)(lineHeight - emptyLineHeight) * spacenum / lineHeight;
                int c = (int)(0.5f + newCount);
                DebugUtil.LogDebug("xxdownADD2--:" + visibleHeight + ", " + lineHeight + "," + spacenumTotal + ", c=" + c);
                if (c > 0) {
                    if (visibleHeight - lineHeight*(lines.size()-spacenumTotal+c) - emptyLineHeight*spacenumTotal < 0)
                        c--;
                }
                DebugUtil.LogDebug("xxdownADD2--:" + spacenum + ", " + newCount + ", c=" + c);
                mcount += c;
                hasAddSpace = true;
                spacenum = 0;
            }
        }

        return lines;
    }

    @Override
    protected Vector<String> pageUp() throws UnsupportedEncodingException {
        String strParagraph = "";
        if (m_mbBufBegin < 0)
            m_mbBufBegin = 0;
        Vector<String> lines = new Vector<String>();
        int spacenum = 0;
        int mcount = mLineCount;

        // The same 1% rule as pageDown chooses the line count that leaves room for a chapter name.
        if ((float)(m_mbBufBegin*1.0/m_mbBufLen) < 0.01) {
            mcount = mLineCountWithChpName;
        }
        Boolean hasAddSpace = false;
        // The loop also ends once the start of the file is reached, so the first page can hold
        // fewer lines than mcount.
        while (lines.size() < mcount && m_mbBufBegin > 0) {
            DebugUtil.LogDebug("xxUp: lines="+lines.size() + ", count=" + mcount);
            Vector<String> paraLines = new Vector<String>();
            byte[] paraBuf = readParagraphBack(m_mbBufBegin);
            m_mbBufBegin -= paraBuf.length;
            strParagraph = new String(paraBuf, getCharsetName());
            // All three terminator forms are removed here. Lines built on the way back carry no
            // terminator bytes.
            strParagraph = strParagraph.replaceAll("\r\r\n", "");
            strParagraph = strParagraph.replaceAll("\r\n", "");
            strParagraph = strParagraph.replaceAll("\n", "");
            // A blank paragraph is kept when nothing is gathered yet. It is dropped if the page
            // already opens with an empty line.
            if (strParagraph.length() == 0) {
                // 最后只有一个换行符号，不应该排版
                if (lines.isEmpty()) {
                    paraLines.add(strParagraph);
                    lines.addAll(0, paraLines);
                    continue;
                }
                else if (lines.firstElement().length() <= 0) {
                    continue;
                }
                else {
                    paraLines.add(strParagraph);
                    spacenum++;
                }
            }
            while (strParagraph.length() > 0) {
                int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
                paraLines.add(strParagraph.substring(0, nSize));
                strParagraph = strParagraph.substring(nSize);
                // Extra room from empty lines is counted once the gathered lines plus this
                // paragraph reach the page size.
                if (lines.size()+paraLines.size() >= mcount) {
                    if (!hasAddSpace || (hasAddSpace && spacenum > 0)) {
                        float newCount = (float)(lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
                        int c = (int)(0.5f + newCount);
                        DebugUtil.LogDebug("xxUpADD1:" + spacenum + ", " + newCount);
                        mcount += c;
                        hasAddSpace = true;
                        spacenum = 0;
                    }
                }
            }
            lines.addAll(0, paraLines);
            if (lines.size()+1 <= mcount && strParagraph.length() == 0) {
                // The spacer goes right after the paragraph just put in front, between it and the
                // later text, matching the spacing pageDown adds.
                lines.add(paraLines.size(), "");
                spacenum++;
                DebugUtil.LogDebug("xxUpADD:" + spacenum + ", lines=" + lines.size());
            }
            if (lines.size() == mcount && !hasAddSpace
                || (lines.size() == mcount && hasAddSpace && spacenum > 0)) {
                float newCount = (float)(lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
                int c = hasAddSpace ? (int)newCount : (int)(0.5f + newCount); // 已补过空行时向下取整
                DebugUtil.LogDebug("xxUpADD2:" + spacenum + ", " + newCount);
                mcount += c;
                hasAddSpace = true;
                spacenum = 0;
            }
        }

        // Extra lines come off the top, and m_mbBufBegin moves forward by each one's encoded size,
        // so the page starts where its first line starts.
        while (lines.size() > mcount) {
            try {
                m_mbBufBegin += lines.get(0).getBytes(getCharsetName()).length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            lines.remove(0);
        }
        // m_mbBufEnd is set to the new start, which is the position pageDown reads forward from.
        m_mbBufEnd = m_mbBufBegin;
        return lines;
    }

    @Override
    public String getCharsetName() {
        if(charsetName == null || charsetName.length() == 0) {
            charsetName = "UTF-8";
            DbHelper db = DbHelper.Instance(mContext);
            // 等待数据库解锁
            while (db.getWritableDatabase().isDbLockedByOtherThreads() || db.getWritableDatabase().isDbLockedByCurrentThread()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            db.setBookEncoding(book_file.getPath(), charsetName);
        }
        return charsetName;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // super has discarded the cached pages of the old position, so prePage lays out the page
        // before the new one. An IOException is only printed.
        try {
            prePage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setProgress(Float progress) {
        // Same as the int version: super moves to the new position, then prePage lays out the page
        // before it. An IOException is only printed.
        super.setProgress(progress);
        try {
            prePage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path handed to openBook, which is checked for the ".sht" extension and used to derive
     * the key.
     */
    private String mBookPath;
    /**
     * 1 means each byte is decrypted at its offset through SimpleCrypto.decrypt. 0 means bytes are
     * read from the map as they are. openBook always sets it.
     */
    private int mOnlineBook = 1;
    /**
     * The key given to SimpleCrypto for ".sht" books.
     */
    private String mKey;
    /**
     * Set in openBook: the value 10 for plain files, or the SimpleCrypto.encrypt result for ".sht"
     * files.
     */
    private byte mKeyByteAt10;
    /**
     * Set in openBook: 0 for plain files, or the SimpleCrypto.encrypt result for ".sht" files.
     */
    private byte mKeyByteAt0;
}
