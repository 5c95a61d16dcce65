/*
 * Launches the profile list through the test host, then walks the window's view tree depth first
 * and prints one line per visible view. It then draws the decor view into an ARGB_8888 bitmap and
 * saves that bitmap as a PNG. The printed dump and the picture both come from the same laid-out
 * decor view.
 */
package eu.dranotro.android.neutralizer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=LaunchApp. It follows the launcher activity
 * to the profile list, prints what the screen shows and writes target/select-profile.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws IOException {
        // launch() returns an activity controller, and get() gives the activity it drives.
        Activity list = Host.start().launch().get();
        System.out.println("Screen: " + list.getClass().getSimpleName());
        print(list.getWindow().getDecorView(), "  ");

        View root = list.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The class-level NATIVE graphics mode is what lets draw produce real pixels here.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if there is no
        // target directory there.
        File file = new File("target/select-profile.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /**
     * Indents each level two spaces deeper than its parent. A GONE or INVISIBLE view returns
     * before printing, so its whole subtree is left out.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Ids of 0 or below, such as View.NO_ID, are skipped. getResourceEntryName throws a
        // RuntimeException for ids it cannot resolve, and the catch keeps the line without a name.
        if (view.getId() > 0 && view.getResources() != null) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // a view of the framework's own
            }
        }
        // Text takes precedence over the content description. An empty TextView falls through to
        // its description, while a button labelled OK prints as Button "OK".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view.getContentDescription() != null) {
            line += " [" + view.getContentDescription() + "]";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
