/*
 * Sets up the host with storage granted, starts the app as its launcher would, and prints the main
 * screen's visible view tree, showing each view with an id or text at an indent that grows by two
 * spaces per level. The PNG of the whole window is written only when the graphics mode in effect
 * is NATIVE. The 360 by 640 dp window at xhdpi (2 pixels per dp) fixes the layout that gets
 * printed.
 */
package com.fenrafen.vidoz.player.xuye;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrafen.vidoz.player.xuye.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;

/**
 * The start command: runs the program in Robolectric from its launcher screen over the sample
 * media and prints what the main screen shows (and saves target/main-screen.png when run with
 * -Drobolectric.graphicsMode=NATIVE where Robolectric has native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Host.setUp(true);
        MainActivity main = Host.start();
        View screen = main.getWindow().getDecorView();
        System.out.println("\n" + main.getClass().getSimpleName() + " shows:");
        print(screen, "  ");
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            // The bitmap matches the window's decor view, so the image covers the whole screen,
            // status area included.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/main-screen.png");
        }
    }

    private static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only positive ids have resource names; NO_ID (-1) and 0 print no id.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are skipped, but their children are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
