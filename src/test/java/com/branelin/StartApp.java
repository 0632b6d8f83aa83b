/*
 * Drives one launch from start to finish. It copies the books in through TestBooks.write and
 * resolves the launcher activity from the package manager. It then runs that activity through
 * setup and drains the main looper, so the shelf scan in onResume and any posted work are done
 * before the shelf rows and the screen are read.
 */
package com.branelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jyreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Objects;

/**
 * Starts the app under Robolectric on the books of a folder: mvn test -Dtest=StartApp -Dbooks=FOLDER.
 * It copies them into the app's books folder, launches the launcher activity as Android would,
 * prints each shelf row and writes the screen to target/start.png. Plain mvn test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With -Dbooks missing, requireNonNull throws with that message; a path that is not a
        // folder gives null and so no books.
        File[] books = new File(Objects.requireNonNull(System.getProperty("books"), "-Dbooks=FOLDER")).listFiles(File::isFile);
        for (File book : books == null ? new File[0] : books) {
            TestBooks.write(book.getName(), Files.readAllBytes(book.toPath()));
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher entry decides which activity starts, as it would on a device.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView shelf = home.findViewById(R.id.home_list);
        for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so rows
            // beyond the visible ones are printed too.
            View row = shelf.getAdapter().getView(i, null, shelf);
            System.out.println(text(row, R.id.home_list_bookname) + " | " + text(row, R.id.home_list_bookauthor)
                    + " | " + text(row, R.id.home_list_booknumber) + " | " + text(row, R.id.home_list_havereaded));
        }
        View screen = home.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if layout left the decor view with zero
        // width or height.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
