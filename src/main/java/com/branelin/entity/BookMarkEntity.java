/*
 * Holds the fields of one bookmark behind paired getters and setters that store and return values
 * with no checks, so nulls and any numbers pass through unchanged.
 */
package com.branelin.entity;

/**
 * One row of the book_mark table; addtime is in milliseconds.
 */
public class BookMarkEntity {
	/**
	 * A field that is never set reads back as null or 0, since nothing here gives it a start
	 * value.
	 */
	private String markName;
	private String bookmd5;
	private String info;
	private int pos;
	private float progress;
	private String filepath;
	private int bookid;
	private int chapterid;
	private long addtime;

	public String getMarkName() {
		return markName;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public String getBookmd5() {
		return bookmd5;
	}

	public void setBookmd5(String bookmd5) {
		this.bookmd5 = bookmd5;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public int getBookid() {
		return bookid;
	}

	public void setBookid(int bookid) {
		this.bookid = bookid;
	}

	public int getChapterid() {
		return chapterid;
	}

	public void setChapterid(int chapterid) {
		this.chapterid = chapterid;
	}

	public long getAddtime() {
		return addtime;
	}

	public void setAddtime(long addtime) {
		this.addtime = addtime;
	}
}
