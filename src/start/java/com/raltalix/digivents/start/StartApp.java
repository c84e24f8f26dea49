/*
 * Launch harness whose main runs JUnit on its own Robolectric class, so the launcher screen is
 * built, its visible texts are dumped to standard output and its window is rendered to a PNG. The
 * process exit code mirrors the JUnit result: 0 when start passed, 1 otherwise.
 */
package com.raltalix.digivents.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.activities.SceltaEventoActivity;
import com.raltalix.digivents.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way its host does: starts the server stand-in, then launches the launcher screen
 * (SceltaEventoActivity) under Robolectric with the app's own Application, manifest and resources.
 * It prints the texts on the screen and saves a screenshot. Not a test: `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Digivents.class)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + StubServer.shared());
        SceltaEventoActivity activity = Robolectric.buildActivity(SceltaEventoActivity.class).setup().get();
        // Runs main-looper work posted during setup before the view tree is read; without it,
        // texts filled in asynchronously would be missing from the dump and the screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The bitmap takes the decor view's laid-out size; createBitmap throws if width or height
        // is zero, so the activity must already be laid out by setup().
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Hidden or gone subtrees are skipped entirely, so only what a user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is printed and not descended into; empty TextViews and other leaves
        // print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
