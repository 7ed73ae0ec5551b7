package eu.ya5.home;

import static eu.ya5.home.HomeTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Backgrounds and tile art: bundled catalog while the art server is unreachable, refresh from ArtworkStub, choosing styles, own photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BackgroundsTest {
    @Test public void backgrounds() throws Exception {
        eu.ya5.stubs.StubServer.start();
        // Art server unreachable: the start-up refresh fails and the bundled catalog-default.json stays.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        final MainActivity home = HomeTest.home(), h = home;
        try {
            settle(() -> h.artwork.status.startsWith("Katalogabruf fehlgeschlagen"));
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }
        assertEquals(54, wallpapers(home));

        // Refresh through the menu: the stub's wallpapers (computed from stubs/data/artwork) replace the list.
        home.mainMenu(); menu("YA5-Bildkatalog"); menu("Jetzt aktualisieren");
        settle(() -> h.artwork.find("wallpapers/mondfinsternis.webp", h.artwork.entries) != null);
        settle(() -> "Mondfinsternis".equals(h.bgNames.length > 80 ? h.bgNames[80] : null));
        assertEquals(3, wallpapers(home));

        // Built-in style: backgrounds grid, focus starts on the saved style 0, right goes to style 1.
        home.mainMenu(); menu("Hintergründe"); idle();
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT); key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, home.val("bg", 0));
        assertTrue(home.root.getChildAt(0) instanceof WallpaperView);

        // Catalog wallpaper: six rows down from style 1 is the 26th card, style 80. The first click
        // starts the download, the second one chooses the stored image.
        for (int i = 0; i < 6; i++) key(home, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(80, home.backgroundFocus);
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, home.val("bg", 0));
        settle(() -> h.artwork.file(h.artwork.find("wallpapers/mondfinsternis.webp", h.artwork.entries)).isFile());
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(80, home.val("bg", 0));
        assertEquals(0xFF5A2A3C, home.wallpaper.getPixel(3, 3));
        assertTrue(home.root.getChildAt(0) instanceof WallpaperPhotoView);

        // Own photo from the Download folder through the image picker.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2040A0);
        try (FileOutputStream out = new FileOutputStream(new File(download, "urlaub.png"))) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(home.root, "Eigenes Bild");
        menu("Bilder auf dem Stick"); menu("Downloads"); menu("urlaub.png"); menu("Übernehmen");
        settle(() -> h.val("bg", 0) == 20);
        assertTrue(home.p.getString(UiTheme.key(home, "customBg"), "").startsWith("file:"));
        assertEquals(0xFF2040A0, home.wallpaper.getPixel(5, 5));
    }

    /** Catalog tiles: the start's refresh brings a tile whose alias only the catalog knows; its art replaces the app's. */
    @Test public void catalogTiles() throws Exception {
        eu.ya5.stubs.StubServer.start();
        Device.install("org.example.phase", "Phase Zehn", 1);
        Device.install("org.example.movies", "Filme", 1);
        MainActivity home = HomeTest.home();
        settle(() -> "phase-10".equals(home.apps.get(1).tileSlug));
        assertEquals(List.of("Filme", "Phase Zehn"), HomeTest.labels(home));
        assertEquals("", home.apps.get(0).tileSlug);
        Bitmap art = ((BitmapDrawable) ((TileView) home.tiles.get(1)).image).getBitmap();
        assertEquals(20, art.getWidth()); // 40 px served, decoded at half size
        assertEquals(0xFF2E8B57, art.getPixel(2, 2));
    }

    static int wallpapers(MainActivity home) {
        int count = 0;
        for (JSONObject entry : home.artwork.entries) if ("wallpaper".equals(entry.optString("kind"))) count++;
        return count;
    }

    static void menu(String label) { click(WeatherTest.surface().getWindow().getDecorView(), label); }

    static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) if (c.isClickable()) return c;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); }
        assertTrue(done.getAsBoolean());
        idle();
    }
}
