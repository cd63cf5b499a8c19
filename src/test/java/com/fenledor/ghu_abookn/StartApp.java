/*
 * Finds the launcher class at run time through the package manager, so it works for whichever
 * activity the manifest names. start brings that activity to a drawn state and hands its decor
 * view to print, which walks the view tree.
 */
package com.fenledor.ghu_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (see README.md); the normal test run leaves it
 * out. Builds the launcher activity, gives it window focus, saves its window to target/start.png
 * and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // If the package has no launch intent, launch is null and the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and makes the window visible, so layout has sizes
        // before drawing.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        controller.windowFocusChanged(true);
        // Runs tasks posted to the main looper so that work posted during startup is done before
        // the picture is taken.
        shadowOf(Looper.getMainLooper()).idle();
        View window = controller.get().getWindow().getDecorView();
        // The sizes come from layout; a zero width or height makes createBitmap throw.
        Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(png));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(window);
    }

    private static void print(View view) {
        // isShown is false if the view or any ancestor is hidden. Subclasses such as Button and
        // EditText print too, in depth-first order.
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
