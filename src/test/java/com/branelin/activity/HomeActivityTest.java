/*
 * Checks the home shelf screen in Robolectric: books written into the reader's folder through
 * TestBooks appear as list rows, a tapped row starts the ShowContent reader with that book's shelf
 * entry, and the back image finishes the activity.
 */
package com.branelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branelin.TestBooks;
import com.branelin.entity.ShelfEntity;
import com.jyreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void shelfShowsTheFolderBooksAndATapOpensOne() throws Exception {
        // Only the .txt file is expected on the shelf; the .doc file beside it shows that other
        // extensions are left out, which is why the count below is 1.
        TestBooks.write("one.txt", "第一本书\n".getBytes(StandardCharsets.UTF_8));
        TestBooks.write("notes.doc", new byte[] {1});
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView shelf = home.findViewById(R.id.home_list);
        assertEquals(1, shelf.getAdapter().getCount());
        View row = shelf.getAdapter().getView(0, null, shelf);
        assertEquals("one", ((TextView) row.findViewById(R.id.home_list_bookname)).getText().toString());
        // A plain text book carries no author or word count, so both labels hold only their
        // prefixes.
        assertEquals("作者:", ((TextView) row.findViewById(R.id.home_list_bookauthor)).getText().toString());
        assertEquals("字数:", ((TextView) row.findViewById(R.id.home_list_booknumber)).getText().toString());

        shelf.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowContent.class.getName(), started.getComponent().getClassName());
        // The intent carries the book as a serializable ShelfEntity under "shelfentity", whose
        // file path begins with the JYReader folder.
        assertEquals("JYReader/one.txt", ((ShelfEntity) started.getSerializableExtra("shelfentity")).getBookfile());
    }

    @Test
    public void backImageClosesTheScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.im_back).performClick();
        assertTrue(home.isFinishing());
    }
}
