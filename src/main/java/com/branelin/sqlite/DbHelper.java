/*
 * Keeps the local SQLite database "reader.db" and the helpers that write and read its shelf and
 * bookmark rows. Instance hands out one shared helper bound to the application context, and
 * DbProvider gets its helper the same way. onCreate builds every table the first time the file is
 * opened. Shelf writes try an update keyed by bookfile and insert only when no row changed, so
 * each file path keeps a single row. Reads turn cursor rows into entities through fillShelfEntity.
 */
package com.branelin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branelin.entity.BookMarkEntity;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.entity.ShelfEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "reader.db";
	/**
	 * SQLiteOpenHelper runs onCreate only when the file does not exist yet; raising this number
	 * calls onUpgrade on existing databases instead.
	 */
	private static final int DATABASE_VERSION = 1;
	Context mContext;
	private static DbHelper instance;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Synchronized so two threads cannot each build a helper; the application context keeps the
	 * shared instance from holding on to an Activity.
	 */
	public static synchronized DbHelper Instance(Context ctx) {
		if (instance == null) {
			instance = new DbHelper(ctx.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// shelfmod defaults to 0, but getBookShelf only finds rows with 1, and readdate holds the
		// epoch milliseconds that getShelfList sorts on.
		String sql = "CREATE TABLE [book_shelf] ([id] integer primary key autoincrement,   [bookname] NVARCHAR, [bookauthor] NVARCHAR,[chanum] NVARCHAR,[bookfile] NVARCHAR, [pos] INT , [readdate] LONG, [progress] FLOAT,[encoding] NCHAR,[shelfmod] INT DEFAULT 0)";
		db.execSQL(sql);
		sql = "CREATE TABLE [book_mark] ([id]  integer primary key autoincrement, [markname] NVARCHAR, [bookmd5] CHAR, [pos] INT,[chapterid] INT, [info] NVARCHAR, [progress] FLOAT, [filepath] NVARCHAR,  [bookid] INT,  [addtime] LONG);";
		db.execSQL(sql);
		// The tables, and the columns, that DbProvider's inserts look rows up by.
		db.execSQL("ALTER TABLE [book_shelf] ADD COLUMN [bookid] INT");
		db.execSQL("CREATE TABLE [book] ([id] integer primary key autoincrement, [sitebookid] INT)");
		db.execSQL("CREATE TABLE [book_chapter] ([id] integer primary key)");
		db.execSQL("CREATE TABLE [book_catelog] ([id] integer primary key autoincrement, [bookid] INT)");
		db.execSQL("CREATE TABLE [book_download] ([id] integer primary key autoincrement, [bookid] INT)");
		db.execSQL("CREATE TABLE [app_advice] ([ID] INT)");
		// Built only for what its constructor does; the object itself is thrown away.
		new ReadSettingEntity(mContext, true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public long insertBookMark(BookMarkEntity book) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("markname", book.getMarkName());
		cv.put("bookmd5", book.getBookmd5());
		cv.put("info", book.getInfo());
		cv.put("pos", book.getPos());
		cv.put("progress", book.getProgress());
		cv.put("filepath", book.getFilepath());
		cv.put("bookid", book.getBookid());
		cv.put("chapterid", book.getChapterid());
		// The time is stored as text in the device's default time zone, not as milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		cv.put("addtime", sdf.format(book.getAddtime()));
		// Returns the new row id, or -1 if the insert fails.
		return db.insert("book_mark", null, cv);
	}

	/**
	 * Returns how many rows changed; 0 means no shelf row has that path, and none is created.
	 */
	public long setBookEncoding(String bookfile, String encoding) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("encoding", encoding);
		return db.update("book_shelf", cv, "bookfile=?", new String[] { bookfile });
	}

	/**
	 * The return value is the updated row count when a row for bookfile exists, or the new row id
	 * (-1 on failure) when it was inserted. Stamping readdate with the current time puts this book
	 * first in getShelfList.
	 */
	public long setBookShelf(String bookfile, String bookName, int pos, float progress) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("bookfile", bookfile);
		cv.put("pos", pos);
		cv.put("bookName", bookName);
		cv.put("progress", progress);
		cv.put("shelfmod", 1);
		cv.put("readdate", System.currentTimeMillis());
		long row = db.update("book_shelf", cv, "bookfile=?", new String[] { bookfile });
		if (row == 0) {
			row = db.insert("book_shelf", null, cv);
		}
		return row;
	}

	/**
	 * A null entity returns -1 without opening the database.
	 */
	public long addBookToShelf(ShelfEntity entity) {
		long row = -1;
		if (entity == null)
			return row;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("bookfile", entity.getBookfile());
		cv.put("pos", entity.getPos());
		cv.put("bookName", entity.getBookname());
		cv.put("progress", entity.getProgress());
		cv.put("shelfmod", 1);
		cv.put("readdate", entity.getReaddate());
		cv.put("bookauthor", entity.getBookauthor());
		cv.put("chanum", entity.getChanum());
		// Columns missing from cv, such as encoding and id, keep their stored values when the row
		// already exists.
		row = db.update("book_shelf", cv, "bookfile=?", new String[] { entity.getBookfile() });
		System.out.println("数据表更新了进度" + row + "---?" + entity.getProgress());
		if (row == 0) {
			row = db.insert("book_shelf", null, cv);
		}
		return row;
	}

	public ShelfEntity getBookShelf(String bookfile) {
		ShelfEntity ret = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Only the first matching row is read, and null comes back when none has shelfmod 1, for
		// example a row added through DbProvider that left the default 0.
		Cursor cr = db.rawQuery("select * from book_shelf where bookfile=? and shelfmod =1", new String[] { bookfile });
		if (cr.moveToFirst()) {
			ret = fillShelfEntity(cr);
		}
		cr.close();
		return ret;
	}

	public List<ShelfEntity> getShelfList() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Every row is listed whatever its shelfmod, newest readdate first; an empty table gives
		// null rather than an empty list.
		Cursor cr = db.rawQuery("select * from book_shelf  order by readdate desc", null);
		List<ShelfEntity> ret = null;
		if (cr.getCount() > 0) {
			ret = new ArrayList<ShelfEntity>();
			// The cursor starts before the first row, so moveToNext visits each row once.
			while (cr.moveToNext()) {
				ShelfEntity entity = this.fillShelfEntity(cr);
				ret.add(entity);
			}
		}
		cr.close();
		return ret;
	}

	/**
	 * Columns are looked up by name, so this relies on the select * queries returning them all;
	 * bookid is not copied into the entity.
	 */
	private ShelfEntity fillShelfEntity(Cursor cr) {
		ShelfEntity entity = new ShelfEntity();
		entity.setId(cr.getInt(cr.getColumnIndex("id")));
		entity.setBookname(cr.getString(cr.getColumnIndex("bookname")));
		entity.setBookfile(cr.getString(cr.getColumnIndex("bookfile")));
		entity.setPos(cr.getInt(cr.getColumnIndex("pos")));
		entity.setProgress(cr.getFloat(cr.getColumnIndex("progress")));
		entity.setShelfmod(cr.getInt(cr.getColumnIndex("shelfmod")));
		entity.setEncoding(cr.getString(cr.getColumnIndex("encoding")));
		entity.setReaddate(cr.getLong(cr.getColumnIndex("readdate")));
		entity.setBookauthor(cr.getString(cr.getColumnIndex("bookauthor")));
		entity.setChanum(cr.getString(cr.getColumnIndex("chanum")));
		return entity;
	}
}
