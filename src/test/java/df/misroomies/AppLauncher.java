/*
 * Starts the app outside a normal test run and reports its first screen. main stores the picture
 * path in a static field, runs startApp through JUnitCore under RobolectricTestRunner, prints each
 * failure's trace, and exits with 0 or 1. startApp builds RootActivity and drains the main looper.
 * It then prints the title, every non-empty visible text and the latest toast, and draws the decor
 * view into a bitmap saved as a PNG.
 */
package df.misroomies;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import df.misroomies.activities.impl.RootActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: opens RootActivity, prints what the first screen
 * shows and saves a PNG of it (target/root-screen.png, or the path given as the first argument).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Static because JUnitCore makes its own instance of the class, so main can hand the path to
     * the test only through class state.
     */
    private static String picture = "target/root-screen.png";

    public static void main(String[] args) {
        // Set before the run starts so Robolectric sees it when it loads the Android classes.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length > 0) picture = args[0];
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 1 as soon as any failure was recorded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startApp() throws Exception {
        Activity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Runs what was posted during setup so the printed texts and the picture show the settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        printTexts(activity.getWindow().getDecorView());
        // Prints "null" when no toast was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        // The size comes from Robolectric's layout pass; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture);
    }

    /**
     * Walks the view tree depth first. A GONE view is skipped together with its whole subtree,
     * while INVISIBLE views are still printed. A TextView with empty text prints nothing and is
     * not descended into.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
