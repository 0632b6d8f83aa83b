package com.branelin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.branelin.activity.HomeActivity;
import com.branelin.activity.ShowContent;
import com.branelin.bookpage.PageFactory;
import com.branelin.entity.Constant;
import com.branelin.sqlite.DbHelper;
import com.branelin.util.FileHelper;
import com.branelin.util.LanguageTool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Vector;

/** Books in the app's folder, and the reader opened on them as the shelf opens it. */
public final class TestBooks {
    private TestBooks() {
    }

    public static File write(String name, byte[] data) throws IOException {
        File dir = new File(FileHelper.getSDPATH() + Constant.APP_DIR);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static DbHelper db() {
        return DbHelper.Instance(RuntimeEnvironment.getApplication());
    }

    /** Opens the book, put on the shelf by the start, in ShowContent, and waits for its page. */
    public static ActivityController<ShowContent> open(String name) {
        String bookfile = Constant.APP_DIR + File.separator + name;
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowContent.class)
                .putExtra("shelfentity", db().getBookShelf(bookfile));
        ActivityController<ShowContent> reader = Robolectric.buildActivity(ShowContent.class, intent).setup();
        settle();
        return reader;
    }

    /** Drops what a test leaves in static state: the shared database helper and the language mode. */
    public static void reset() {
        DbHelper helper = field(null, DbHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        set(DbHelper.class, "instance", null);
        set(LanguageTool.class, "simpleChinese", true);
    }

    public static PageFactory factory(ShowContent reader) {
        return field(reader, "pagefactory");
    }

    /** The lines of the factory's page, joined by '|', without spaces and byte-order marks. */
    public static String page(PageFactory factory) {
        Vector<String> lines = field(factory, "m_lines");
        return String.join("|", lines).replace(" ", "").replace("\uFEFF", "");
    }

    public static <T> T field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) {
        try {
            return (T) declared(type, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            declared(type, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A tap on the page at (x, y), then the turn it starts run to its end. */
    public static void tap(ShowContent reader, float x, float y) {
        View page = field(reader, "mPageWidget");
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A drag on the page from fromX to toX, then the turn it starts run to its end. */
    public static void drag(ShowContent reader, float fromX, float toX, float y) {
        View page = field(reader, "mPageWidget");
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    /** What the page view shows once the frame clock has moved past any turn. */
    public static Bitmap shown(ShowContent reader) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View page = field(reader, "mPageWidget");
        Bitmap current = field(reader, "mCurPageBitmap");
        Bitmap shown = Bitmap.createBitmap(current.getWidth(), current.getHeight(), Bitmap.Config.ARGB_8888);
        page.computeScroll();
        page.draw(new Canvas(shown));
        return shown;
    }

    /**
     * Runs the main looper until the reader's worker threads (the book's loading, the saving of the
     * progress) have ended and nothing they sent is left to handle.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("Thread-") && t.isAlive())) {
                assertTrue("the workers did not end", System.currentTimeMillis() < end);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }
}
