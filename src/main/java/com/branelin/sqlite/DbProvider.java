/*
 * Lets other components add rows to the reader database through a ContentProvider in which only
 * insert does any work. URIs under AUTHORITY map to codes for each table. For most table codes,
 * insert first looks up a row with the same key value and adds one only when none is found,
 * returning the new row's URI. It returns null when the row already existed or the code has no
 * action. query, getType, update and delete return null or 0, and the database comes from
 * DbHelper.Instance in onCreate.
 */
package com.branelin.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.branelin.util.DebugUtil;

public class DbProvider extends ContentProvider {

	public static final String AUTHORITY = "com.hongshu.hongprovider";

	private static final int SOURCES = 0;
	private static final int BOOKS = 1;
	private static final int BOOK = 2;
	private static final int BOOK_SHELFS = 3;
	private static final int BOOK_SHELF = 4;
	private static final int BOOK_CHAPTERS = 5;
	private static final int BOOK_CHAPTER = 6;
	private static final int BOOK_CATELOGS = 7;
	private static final int BOOK_CATELOG = 8;
	private static final int BOOK_MARKS = 9;
	private static final int BOOK_MARK = 10;
	private static final int BOOK_DOWNLOADS = 11;
	private static final int BOOK_DOWNLOAD = 12;
	private static final int APP_ADVICES = 13;
	private static final int APP_ADVICE = 14;

	/**
	 * Unmatched URIs map to NO_MATCH, which hits no case, so insert returns null for them.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	private DbHelper dbHelper;

	/**
	 * Holds the last value sent to the source URI for as long as this provider instance lives.
	 */
	private String mSource;

	@Override
	public boolean onCreate() {
		// Returning true reports a successful load; the database file itself opens only at the
		// first getWritableDatabase call.
		dbHelper = DbHelper.Instance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		long rowid = -1;
		// If values lacks the expected key, getAsInteger gives null and the intValue call below
		// throws a NullPointerException.
		Integer id = -1;
		DebugUtil.LogDebug(values.toString() + "");
		switch (MATCHER.match(uri)) {
		case SOURCES:
			// 添加String Key: source,来源
			mSource = values.getAsString("source");
			DebugUtil.LogWarn("rom:" + mSource);

			break;
		case BOOKS:
			// For example, sitebookid 42 with no matching row is inserted and returns the URI
			// ending in its new row id, say book/7; a second insert of 42 returns null.
			id = values.getAsInteger("sitebookid");
			cursor = db.rawQuery("select * from book where sitebookid=?",
					new String[] { Integer.toString(id.intValue()) });
			if (cursor.moveToFirst()) {
				cursor.close();
			} else {
				cursor.close();
				// A failed insert gives rowid -1, so the returned URI ends in -1 instead of being
				// null.
				rowid = db.insert("book", null, values);
				ret = ContentUris.withAppendedId(uri, rowid);
			}

			break;
		case BOOK:

			break;
		case BOOK_SHELFS:
			id = values.getAsInteger("bookid");
			cursor = db.rawQuery("select * from book_shelf where bookid=?",
					new String[] { Integer.toString(id.intValue()) });
			if (cursor.moveToFirst()) {
				cursor.close();
			} else {
				cursor.close();
				rowid = db.insert("book_shelf", null, values);
				ret = ContentUris.withAppendedId(uri, rowid);
			}

			break;
		case BOOK_SHELF:

			break;
		case BOOK_CHAPTERS:
			// The caller supplies the primary key, and because its absence was checked first,
			// replace adds a row here just as insert would.
			id = values.getAsInteger("id");
			cursor = db.rawQuery("select * from book_chapter where id=?", new String[] { Integer.toString(id) });
			if (cursor.moveToFirst()) {
				cursor.close();
			} else {
				cursor.close();
				rowid = db.replace("book_chapter", null, values);
				ret = ContentUris.withAppendedId(uri, rowid);
			}

			break;
		case BOOK_CHAPTER:
			break;
		case BOOK_CATELOGS:
			id = values.getAsInteger("bookid");
			cursor = db.rawQuery("select * from book_catelog where bookid=?",
					new String[] { Integer.toString(id.intValue()) });
			if (cursor.moveToFirst()) {
				cursor.close();
			} else {
				cursor.close();
				rowid = db.insert("book_catelog", null, values);
				ret = ContentUris.withAppendedId(uri, rowid);
			}
			break;
		case BOOK_CATELOG:
			break;
		case BOOK_MARKS:
			// Bookmarks get no duplicate check, so each call adds a row.
			rowid = db.insert("book_mark", null, values);
			ret = ContentUris.withAppendedId(uri, rowid);
			break;
		case BOOK_MARK:
			break;
		case BOOK_DOWNLOADS:
			id = values.getAsInteger("bookid");
			cursor = db.rawQuery("select * from book_download where bookid=?",
					new String[] { Integer.toString(id.intValue()) });
			if (cursor.moveToFirst()) {
				cursor.close();
			} else {
				cursor.close();
				rowid = db.insert("book_download", null, values);
				ret = ContentUris.withAppendedId(uri, rowid);
			}
			break;
		case BOOK_DOWNLOAD:
			break;
		case APP_ADVICES:
			// The key is the upper-case "ID", matching the app_advice column that onCreate
			// declares.
			id = values.getAsInteger("ID");
			cursor = db.rawQuery("select * from app_advice where ID=?",
					new String[] { Integer.toString(id.intValue()) });
			if (cursor.moveToFirst()) {
				cursor.close();

			} else {
				cursor.close();
				rowid = db.insert("app_advice", null, values);
				ret = ContentUris.withAppendedId(uri, rowid);
			}
			break;
		case APP_ADVICE:
			break;
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	static {
		// BOOK_SHELF, BOOK_CHAPTER, BOOK_CATELOG, BOOK_MARK, BOOK_DOWNLOAD and APP_ADVICE are never
		// registered, and "book/#" maps to BOOK, which does nothing.
		MATCHER.addURI(AUTHORITY, "source", SOURCES);
		MATCHER.addURI(AUTHORITY, "book", BOOKS);
		// The # wildcard matches only a numeric segment, so "book/abc" gets NO_MATCH.
		MATCHER.addURI(AUTHORITY, "book/#", BOOK);
		MATCHER.addURI(AUTHORITY, "book_shelf", BOOK_SHELFS);
		MATCHER.addURI(AUTHORITY, "book_chapter", BOOK_CHAPTERS);
		MATCHER.addURI(AUTHORITY, "book_catelog", BOOK_CATELOGS);
		MATCHER.addURI(AUTHORITY, "book_mark", BOOK_MARKS);
		MATCHER.addURI(AUTHORITY, "book_download", BOOK_DOWNLOADS);
		MATCHER.addURI(AUTHORITY, "app_advice", APP_ADVICES);
	}

}
