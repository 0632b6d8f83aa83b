/*
 * Pages through the text of a UMD book one chapter at a time. openBook parses the file and copies
 * the current chapter into a StringBuilder, and the paging methods turn that text into screen
 * lines using offsets inherited from PageFactory. pageDown wraps paragraphs forward from
 * m_mbBufEnd and advances it, while pageUp wraps backward from m_mbBufBegin; both extend the line
 * budget when blank lines are present. nextPage pushes the current page start on pageStack before
 * moving on, and prePage pops it to step back. Both switch chapters when the offsets reach a
 * chapter's end or start, and clear the stack because its offsets belong to the old chapter.
 */
package com.branelin.bookpage;

import android.content.Context;

import com.branelin.entity.ReadSettingEntity;
import com.branelin.format.umd.UMDFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class UmdPageFactory extends PageFactory {

	UMDFile umdFile;

	/**
	 * Text of the chapter being paged; every offset and m_mbBufLen refer to it, and it is replaced
	 * on each chapter change.
	 */
	StringBuilder sb = null;

	public UmdPageFactory(Context context, int w, int h, ReadSettingEntity m_settings, int sbar) {
		super(context, w, h, m_settings, sbar);
	}

	@Override
	public void openBook(String strFilePath) throws IOException {
		umdFile = new UMDFile();
		umdFile.read(strFilePath);

		sb = new StringBuilder(umdFile.getChapterContent(chapterid));

		// m_mbBufLen is updated only when the chapter holds more than one character; otherwise the
		// earlier value stays.
		if (sb != null && sb.length() > 1) {
			m_mbBufLen = sb.length();
		}

	}

	@Override
	public String getBookTitle() {

		// The chapter entry is appended only while chapterid indexes into the chapter list; past
		// it the plain file name is returned.
		if (umdFile != null && chapterid < umdFile.getChapters().size()) {
			return this.getFileName() + " " + umdFile.getChapters().get(chapterid);
		} else {
			return this.getFileName();
		}
	}

	/**
	 * Returns the paragraph ending at nFromPos, trailing newline included, by scanning back to the
	 * previous newline. For sb "ab\ncd\n" and nFromPos 6, the newline at 5 is skipped as the
	 * paragraph's own end and the scan stops at 2, so "cd\n" is returned. With no earlier newline
	 * the paragraph starts at 0.
	 */
	protected String readParagraphBack(int nFromPos) {
		int i;
		int nEnd = nFromPos;
		/* 向前查找换行符 */
		i = nEnd - 1;
		while (i >= 0) {
			if (sb.charAt(i) == '\n') {
				/* 忽略紧贴结束位置的换行符 */
				if (i != nEnd - 1) {
					/* 段落从换行符之后开始 */
					i++;
					break;
				}
			}

			i--;
		}

		if (i < 0) {
			i = 0;
		}

		return sb.substring(i, nEnd);
	}

	/**
	 * Returns text from nFromPos through the next newline, or up to m_mbBufLen if none follows;
	 * the post-increment keeps the newline, so "ab\ncd" from 0 gives "ab\n".
	 */
	protected String readParagraphForward(int nFromPos) {
		int nStart = nFromPos;
		int i;

		i = nStart;
		while (i < m_mbBufLen) {

			if (sb.charAt(i++) == '\n') {
				break;
			}
		}
		return sb.substring(nStart, i);
	}

	/**
	 * Fills up to mcount lines from m_mbBufEnd onward and moves m_mbBufEnd past them; a paragraph
	 * cut off by a full page is rewound so the next call resumes at its first unshown character.
	 */
	@Override
	protected Vector<String> pageDown() throws UnsupportedEncodingException {
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		int spacenum = 0;
		int mcount = mLineCount;
		Boolean hasAddSpace = false;

		while (lines.size() < mcount && m_mbBufEnd < m_mbBufLen) {

			strParagraph = readParagraphForward(m_mbBufEnd); // 读取一个段落

			Boolean needIndent = true;

			// Text that starts right after a non-newline character is the tail of a paragraph
			// split by the previous page, so it gets no indent unless it already starts with
			// whitespace.
			if ((m_mbBufEnd > 0 && sb.charAt(m_mbBufEnd - 1) != '\n')
					&& !Character.isWhitespace(strParagraph.charAt(0))) {
				needIndent = false;
			}
			m_mbBufEnd += strParagraph.length();
			String strReturn = "";
			// The terminator is remembered for the rewind below; " \n" and "\r\n" are tested
			// before "\n" because both contain it.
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

			if (strParagraph.length() == 0) {

				// A blank line is kept only after a non-blank one, so runs of blanks collapse to
				// one and a page never opens with one; each kept blank counts toward spacenum.
				if (!lines.isEmpty() && lines.lastElement().length() > 0) {
					lines.add(strParagraph);
					spacenum++;

					if (lines.size() < mcount) {
						continue;
					}
				} else {
					continue;
				}
			} else {

				// Leading whitespace and UTF8_SPACE characters are stripped, always leaving at
				// least two characters, before the indent is added.
				while (strParagraph.length() > 2) {
					if (Character.isWhitespace(strParagraph.charAt(0)) || strParagraph.charAt(0) == UTF8_SPACE) {
						// 去掉空格
						strParagraph = strParagraph.substring(1);
					} else {
						break;
					}
				}
				if (needIndent) {
					strParagraph = AddSpaceString + strParagraph;
				}
			}

			while (strParagraph.length() > 0) {
				int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);

				// A character that containPunctuation accepts is kept on this line even though it
				// overflows the width, instead of starting the next line.
				if ((nSize + 1) <= strParagraph.length()) {
					if (containPunctuation(strParagraph.charAt(nSize))) {
						nSize = nSize + 1;
					}
				}

				lines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() < mcount) {
					continue;
				} else {

					// Once full, blank lines raise the budget, each freeing (lineHeight -
					// emptyLineHeight) / lineHeight of a line. With lineHeight 40, emptyLineHeight
					// 15 and three blanks, 75 / 40 = 1.875 rounds to 2 extra lines; spacenum is
					// reset so they count once.
					if (spacenum == 0) {
						break;
					} else {

						if (hasAddSpace) {
							if (spacenum > 0) {
								float newCount = (float) (lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
								mcount += (int) (newCount + 0.5f);
								hasAddSpace = true;
								spacenum = 0;
							} else {
								continue;
							}
						} else {
							float newCount = (float) (lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
							mcount += (int) (newCount + 0.5f);
							hasAddSpace = true;
							spacenum = 0;
						}
					}
				}

			}
			// Leftover text is a suffix of the paragraph before its terminator, so stepping back
			// by its length plus the terminator lands m_mbBufEnd on the first character not shown.
			if (strParagraph.length() != 0) {
				m_mbBufEnd -= (strParagraph + strReturn).length();
			}

			// A paragraph that exactly filled the page applies the same adjustment, for the first
			// time or for blanks counted since.
			if (lines.size() == mcount && hasAddSpace == false || (lines.size() == mcount && hasAddSpace == true && spacenum > 0)) {
				float newCount = (float) (lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
				mcount += (int) (newCount + 0.5f);
				hasAddSpace = true;
				spacenum = 0;
			}

		}

		return lines;
	}

	/**
	 * Prepends whole paragraphs walking back from m_mbBufBegin until the budget is met, then trims
	 * from the top; unlike pageDown it adds no indent and no punctuation carry.
	 */
	@Override
	protected Vector<String> pageUp() throws UnsupportedEncodingException {
		if (this.m_mbBufBegin < 0) {
			this.m_mbBufBegin = 0;
		}
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		int spacenum = 0;
		int mcount = mLineCount;
		Boolean hasAddSpace = false;

		while (lines.size() < mcount && this.m_mbBufBegin > 0) {
			Vector<String> paraLines = new Vector<String>();

			strParagraph = readParagraphBack(this.m_mbBufBegin);
			this.m_mbBufBegin -= strParagraph.length();

			strParagraph = strParagraph.replaceAll("\r\r\n", "");
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			if (strParagraph.length() == 0) {
				// A blank paragraph met first becomes a top line without counting toward spacenum;
				// later blanks are kept, and counted, only above a non-blank line.
				if (lines.isEmpty()) {
					paraLines.add(strParagraph);
					lines.addAll(0, paraLines);
					continue;
				} else {
					if (lines.firstElement().length() > 0) {
						paraLines.add(strParagraph);
						spacenum++;
					} else {
						continue;
					}
				}

			}

			while (strParagraph.length() > 0) {
				int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				// The check includes this paragraph's lines not yet prepended, so the blank-line
				// adjustment can fire mid-paragraph.
				if (lines.size() + paraLines.size() >= mcount) {
					if (!hasAddSpace || (hasAddSpace && spacenum > 0)) {
						float newCount = (float) (lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
						mcount += (int) (newCount + 0.5f);
						hasAddSpace = true;
						spacenum = 0;
					} else {
						continue;
					}
				} else {
					continue;
				}

			}
			lines.addAll(0, paraLines);
			if (lines.size() == mcount && hasAddSpace == false) {
				float newCount = (float) (lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
				mcount += (int) (newCount + 0.5f);
				hasAddSpace = true;
				spacenum = 0;
			} else {
				if (lines.size() == mcount && hasAddSpace == true && spacenum > 0) {
					float newCount = (float) (lineHeight - setting.getEmptyLineHeight()) * spacenum / lineHeight;
					mcount += (int) (newCount + 0.5f);
					hasAddSpace = true;
					spacenum = 0;
				}
			}
		}

		// Surplus lines go from the top, advancing m_mbBufBegin by each dropped line's length, so
		// the page still ends where the backward walk began.
		while (lines.size() > mcount) {
			m_mbBufBegin += lines.get(0).length();
			lines.remove(0);
		}
		// m_mbBufEnd is set to the new start so a later pageDown reads forward from it.
		m_mbBufEnd = m_mbBufBegin;
		return lines;
	}

	@Override
	public void nextPage() throws IOException {
		// The chapter is exhausted: on the last chapter only the flag is set and the page stays;
		// otherwise the next chapter loads from its start.
		if (m_mbBufEnd >= m_mbBufLen) {
			if (chapterid >= umdFile.getChapterSize() - 1) {
				m_islastPage = true;
				return;
			} else {
				chapterid++;
				sb = new StringBuilder(umdFile.getChapterContent(chapterid));
				if (sb == null) {
					m_islastPage = true;
					return;
				} else {
					m_mbBufEnd = 0;
					m_mbBufLen = sb.length();
					// Saved page starts are offsets into the previous chapter's text, so they are
					// discarded.
					pageStack.clear();
				}
			}
		} else {
			m_islastPage = false;
		}
		m_lines.clear();
		// The start of the page being left is saved so prePage can lay it out again.
		pageStack.push(m_mbBufBegin);
		m_mbBufBegin = m_mbBufEnd;
		m_lines = pageDown();
	}

	/**
	 * At chapter start, the previous chapter is loaded and positioned at its end. A saved page
	 * start is replayed if present; otherwise layOutPrePage lays the page out backward.
	 */
	@Override
	public void prePage() throws IOException {

		// A start at or below zero means this page opens the chapter; the offset is clamped to 0.
		if (m_mbBufBegin <= 0) {
			m_mbBufBegin = 0;

			if (chapterid == 0) {
				m_isfirstPage = true;
				return;

			} else {

				chapterid--;
				sb = new StringBuilder(umdFile.getChapterContent(chapterid));
				if (sb == null) {
					m_isfirstPage = true;
					chapterid++;
					sb = new StringBuilder(umdFile.getChapterContent(chapterid));
					return;
				} else {
					m_mbBufLen = sb.length();
					m_mbBufBegin = m_mbBufLen;
					// Clearing the stack leaves nothing to pop, so the last page of the loaded
					// chapter is laid out by layOutPrePage.
					pageStack.clear();
				}

			}
		} else {
			m_isfirstPage = false;

		}
		m_lines.clear();

		if (!pageStack.isEmpty()) {
			// The popped offset was pushed by nextPage; setting both begin and end to it makes
			// pageDown lay that page out again from its start.
			m_mbBufEnd = pageStack.pop();
			m_mbBufBegin = m_mbBufEnd;
			m_lines = pageDown();
		} else {
			layOutPrePage();
		}

	}

}
