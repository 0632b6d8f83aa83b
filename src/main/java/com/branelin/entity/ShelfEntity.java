/*
 * Holds one shelf book, built by HomeActivity for each new file in the books folder and read back
 * from the database for the shelf list. It is Serializable, and every field is a primitive or a
 * String, so the whole object can travel as an intent extra. id, encoding and shelfmod have
 * setters but no getters here.
 */
package com.branelin.entity;

import java.io.Serializable;

/**
 * One row of the book_shelf table; ShowContent receives it under the intent extra "shelfentity".
 */
public class ShelfEntity implements Serializable {
	private int id;
	private String bookname;
	private String bookauthor;
	private String chanum;
	/**
	 * Path relative to the external storage root: HomeActivity stores APP_DIR, a separator and the
	 * file name, so FileHelper.getSDPATH() plus this gives the full path.
	 */
	private String bookfile;
	/**
	 * HomeActivity sets neither pos nor progress for a newly added book, so both start at 0.
	 */
	private int pos;
	/**
	 * HomeActivity sets this to System.currentTimeMillis() when it adds the book.
	 */
	private long readdate;
	private float progress;
	private String encoding;
	private int shelfmod;

	public void setId(int id) {
		this.id = id;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getBookauthor() {
		return bookauthor;
	}

	public void setBookauthor(String bookauthor) {
		this.bookauthor = bookauthor;
	}

	public String getChanum() {
		return chanum;
	}

	public void setChanum(String chanum) {
		this.chanum = chanum;
	}

	public String getBookfile() {
		return bookfile;
	}

	public void setBookfile(String bookfile) {
		this.bookfile = bookfile;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public long getReaddate() {
		return readdate;
	}

	public void setReaddate(long readdate) {
		this.readdate = readdate;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setShelfmod(int shelfmod) {
		this.shelfmod = shelfmod;
	}
}
