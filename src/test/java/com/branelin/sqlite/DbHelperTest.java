/*
 * Tests the app's SQLite layer. Creating the database writes the default reading settings to
 * SharedPreferences, shelf and bookmark rows keep their values, and the DbProvider content
 * provider inserts into each table by URI. The database is reached through TestBooks.db(), and the
 * provider through the application's ContentResolver, with URIs built from DbProvider.AUTHORITY
 * and a table name.
 */
package com.branelin.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.branelin.TestBooks;
import com.branelin.entity.BookMarkEntity;
import com.branelin.entity.ReadSettingEntity;
import com.branelin.entity.ShelfEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @After
    public void reset() {
        TestBooks.reset();
    }

    @Test
    public void makingTheDatabaseWritesTheDefaultSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(ReadSettingEntity.FILENAME, 0);
        // The preference is absent until the database is first opened for writing, which creates
        // it and writes the defaults.
        assertFalse(prefs.contains("fontSize"));
        TestBooks.db().getWritableDatabase();
        assertEquals(20, prefs.getInt("fontSize", 0));
        // changePage is stored as a string, but the settings entity returns it as the int 3.
        assertEquals("3", prefs.getString("changePage", null));
        assertTrue(prefs.getBoolean("volumekey", false));
        ReadSettingEntity settings = new ReadSettingEntity(RuntimeEnvironment.getApplication());
        assertEquals(3, settings.getChangePage());
        assertEquals(120000, settings.getScreenOffTime());
        settings.setBackColor(0xff102030);
        // A colour written by one settings object is read back by a new one, so settings persist
        // through the preferences file.
        assertEquals(0xff102030, new ReadSettingEntity(RuntimeEnvironment.getApplication()).getBackColor());
    }

    @Test
    public void shelfKeepsTheReadDateInMilliseconds() {
        ShelfEntity book = new ShelfEntity();
        book.setBookfile("JYReader/a.txt");
        book.setReaddate(System.currentTimeMillis());
        TestBooks.db().addBookToShelf(book);
        // The read date comes back unchanged, so its milliseconds are stored in full.
        assertEquals(book.getReaddate(), TestBooks.db().getShelfList().get(0).getReaddate());
    }

    @Test
    public void insertBookMarkStoresTheMark() {
        BookMarkEntity mark = new BookMarkEntity();
        mark.setMarkName("第二章");
        mark.setPos(120);
        mark.setProgress(0.25f);
        mark.setFilepath("JYReader/a.txt");
        mark.setChapterid(2);
        mark.setAddtime(86400000L);
        // insertBookMark returns the new row id, which is used to find the row again.
        long row = TestBooks.db().insertBookMark(mark);
        try (Cursor cr = TestBooks.db().getReadableDatabase()
                .rawQuery("select * from book_mark where id=?", new String[] {Long.toString(row)})) {
            assertTrue(cr.moveToFirst());
            assertEquals("第二章", cr.getString(cr.getColumnIndex("markname")));
            assertEquals(120, cr.getInt(cr.getColumnIndex("pos")));
            assertEquals(2, cr.getInt(cr.getColumnIndex("chapterid")));
            // addtime is stored as text formatted in the default time zone, not as the millisecond
            // number.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(86400000L),
                    cr.getString(cr.getColumnIndex("addtime")));
        }
    }

    /**
     * Puts a single column, as an Integer or else a String, and returns the URI the provider gives
     * back, or null when it refuses.
     */
    private static Uri insert(String table, String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else {
            values.put(key, (String) value);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return resolver.insert(Uri.parse("content://" + DbProvider.AUTHORITY + "/" + table), values);
    }

    @Test
    public void providerInsertsUnderEachUriAndRefusesARepeat() {
        // The source table has no insert path, so the provider returns null.
        assertNull(insert("source", "source", "shelf"));
        String[][] lookedUp = {{"book", "sitebookid"}, {"book_shelf", "bookid"}, {"book_catelog", "bookid"},
                {"book_download", "bookid"}, {"app_advice", "ID"}};
        for (String[] table : lookedUp) {
            Uri row = insert(table[0], table[1], 7);
            assertTrue(table[0], row.toString().startsWith("content://" + DbProvider.AUTHORITY + "/" + table[0] + "/"));
            assertTrue(table[0], Long.parseLong(row.getLastPathSegment()) > 0);
            // Inserting the same key value again is refused with null, so each of these tables
            // holds one row per key.
            assertNull(table[0], insert(table[0], table[1], 7));
        }
        // book_chapter returns the id given in the values as the row segment, and a repeated id is
        // refused.
        assertEquals("5", insert("book_chapter", "id", 5).getLastPathSegment());
        assertNull(insert("book_chapter", "id", 5));
        // book_mark accepts identical marks and numbers them 1 and 2.
        assertEquals("1", insert("book_mark", "markname", "m").getLastPathSegment());
        assertEquals("2", insert("book_mark", "markname", "m").getLastPathSegment());
        // A URI naming a single row cannot be inserted into.
        assertNull(insert("book/3", "sitebookid", 3));
    }
}
