/*
 * Launches the launcher activity through ScreenHost and reads what it shows. It walks the view
 * tree to print the title, the texts of each attached recycler row and the texts of the music
 * controls. It then draws the window's decor view into an ARGB bitmap and saves it as a PNG. The
 * recursive texts helper turns a subtree into one line, skipping anything that is not visible.
 */
package com.dranolix.songs.amardig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, under Robolectric, prints what the screen shows and writes
 * a picture of the window to target/app-launch.png. Run with
 * mvn test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        Activity activity = new ScreenHost().startLauncher().get();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the recycler's attached children are listed, so rows outside the laid-out window
        // are not printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(rows.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if the width
        // or height is zero, so the window must have been laid out by the launch.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into a real bitmap relies on the native graphics mode declared on the class.
        window.draw(new Canvas(picture));
        // A relative path, so it resolves against the working directory, and the target folder
        // must already exist or the stream fails to open.
        File file = new File("target/app-launch.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: " + file.getAbsolutePath());
    }

    /**
     * The texts of a view and its children, and the description of each visible button.
     */
    private static String texts(View view) {
        // An invisible or gone view yields nothing, and recursion stops here, so its children are
        // skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // TextView is checked before ViewGroup, and Button extends TextView, so a text button
        // shows its label in brackets and never its description.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        if (view instanceof ViewGroup) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return out.toString();
        }
        // Only leaf views that are neither text nor group reach this line, such as image buttons;
        // a button described as Play gives "(Play)", and one with no description gives an empty
        // string.
        return view.getContentDescription() != null ? "(" + view.getContentDescription() + ")" : "";
    }
}
