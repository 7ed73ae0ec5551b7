/*
 * Starts the stub server and installs three fake apps, then lets Robolectric launch MainActivity
 * with a HOME intent. It runs the main looper in twenty rounds so the screen can fill in. It then
 * walks the window's view tree with print and draws the laid-out decor view into a bitmap, which
 * it saves as a PNG.
 */
package eu.ya5.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Android would launch MainActivity for the HOME intent; here Robolectric does, with the
 * manifest, the application class and the resources. Prints the texts the home screen shows and
 * writes target/home.png. Run: mvn -q test -Dtest=HomeStart (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeStart {
    @Test public void start() throws Exception {
        eu.ya5.stubs.StubServer.start();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // Android's clock (TextClock) shows the real time
        Device.install("eu.ya5.tv", "YA5 TV", 1);
        Device.install("org.example.news", "Nachrichten", 3);
        Device.install("org.example.movies", "Filme", 7);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // Idling alone only runs tasks already queued; the real 100 ms sleep in each of the 20
        // rounds, about 2 s in all, gives work on other threads time to post its results back to
        // the main looper.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        View root = home.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("wrote target/home.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    /**
     * Depth-first, a parent before its children. A view that is not VISIBLE returns at once, so
     * its whole subtree is skipped. A TextView with empty text falls through to its content
     * description instead.
     */
    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        else if (v.getContentDescription() != null) System.out.println("[" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
