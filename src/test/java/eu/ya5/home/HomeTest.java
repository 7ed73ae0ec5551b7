package eu.ya5.home;

import static eu.ya5.home.BackgroundsTest.click;
import static eu.ya5.home.BackgroundsTest.idle;
import static eu.ya5.home.BackgroundsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen's tile grid (paging, D-pad, launch) and organising tiles with the menu key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeTest {
    @Test public void gridPagesAndLaunches() {
        for (int i = 1; i <= 17; i++) Device.install("org.example.app" + (100 + i), "App " + (100 + i), 1);
        MainActivity home = home();
        assertEquals(15, home.tiles.size()); // 5 x 3 tiles on page 1 of 2
        assertEquals("App 101", ((TileView) home.tiles.get(0)).name);
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(home.tiles.get(1).isFocused());
        key(home, KeyEvent.KEYCODE_DPAD_DOWN); // row 2, column 2 is app 107
        assertTrue(home.tiles.get(6).isFocused());
        for (int i = 0; i < 4; i++) key(home, KeyEvent.KEYCODE_DPAD_RIGHT); // the 4th crosses to page 2
        assertEquals(1, home.page);
        assertEquals(List.of("App 116", "App 117"), labels(home));
        assertTrue(home.tiles.get(1).isFocused()); // row 2 of page 2 is empty: capped at the last tile
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("org.example.app117", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(home.p.getLong("lastOpened:org.example.app117", 0) > 0);
    }

    @Test public void organisesTiles() throws Exception {
        String[] names = {"Filme", "Nachrichten", "Radio", "Serien", "Wetter"};
        for (String name : names) Device.install("org.example." + name.toLowerCase(), name, 1);
        MainActivity home = home();
        // Menu key on "Filme": into a new folder. A blank name is refused and the dialog stays open.
        menuKey(home); menu("In Ordner verschieben"); menu("+ Neuen Ordner erstellen");
        TvMenu.Surface ask = WeatherTest.surface();
        ask.editor.setText("  "); save(ask);
        assertTrue(ask.isShowing());
        assertEquals("Bitte einen Namen eingeben.", ask.editor.getError().toString());
        ask.editor.setText("Kino"); save(ask);
        assertEquals(List.of("Kino", "Nachrichten", "Radio", "Serien", "Wetter"), labels(home));
        // "Serien" joins the folder, which then shows 2 apps.
        for (int i = 0; i < 3; i++) key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        menuKey(home); menu("In Ordner verschieben"); menu("Kino");
        assertEquals(List.of("Kino", "Nachrichten", "Radio", "Wetter"), labels(home));
        assertEquals(2, ((FolderDrawable) ((TileView) home.tiles.get(0)).image).count);
        // Rename the folder from its tile.
        for (int i = 0; i < 3; i++) key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        menuKey(home); menu("Umbenennen");
        ask = WeatherTest.surface();
        assertEquals("Kino", ask.editor.getText().toString());
        ask.editor.setText("Filmabend"); save(ask);
        // Opening it shows its two apps; leaving returns to all apps.
        key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("Filme", "Serien"), labels(home));
        click(home.root, "← Ordner verlassen");
        // Hide "Nachrichten", pin "Wetter" as favourite, then move "Radio" one tile left.
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        menuKey(home); menu("Ausblenden");
        assertEquals(List.of("Filmabend", "Radio", "Wetter"), labels(home));
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        menuKey(home); menu("Als Favorit anheften / lösen");
        assertEquals(List.of("Wetter", "Filmabend", "Radio"), labels(home));
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT); key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        menuKey(home); menu("Verschieben");
        key(home, KeyEvent.KEYCODE_DPAD_LEFT); key(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("Wetter", "Radio", "Filmabend"), labels(home));
        // All of it persists: a new home screen shows the same tiles.
        assertTrue(home.p.getBoolean("hidden:org.example.nachrichten", false));
        Organization stored = Organization.decode(Base64.decode(home.p.getString("organization", ""), Base64.DEFAULT));
        assertEquals(1, stored.folders.size());
        assertEquals("Filmabend", stored.folders.values().iterator().next().name);
        home = home();
        assertEquals(List.of("Wetter", "Radio", "Filmabend"), labels(home));
        // Areas: "Radio" goes to the default area "Spiele", whose tab then shows only it.
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        menuKey(home); menu("App-Bereich zuordnen"); menu("Spiele");
        click(home.root, "Spiele");
        assertEquals(List.of("Radio"), labels(home));
        assertEquals("Spiele", home.homeTitle());
    }

    static MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        idle();
        return home;
    }

    static List<String> labels(MainActivity home) {
        List<String> names = new ArrayList<>();
        for (View tile : home.tiles) names.add(((TileView) tile).name);
        return names;
    }

    static void key(MainActivity home, int code) {
        long t = SystemClock.uptimeMillis();
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        home.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    /** A single menu press, then past the double-press gap. */
    static void menuKey(MainActivity home) {
        shadowOf(home).setCurrentFocus(home.getWindow().getCurrentFocus()); // Robolectric keeps its own value
        key(home, KeyEvent.KEYCODE_MENU);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void save(TvMenu.Surface ask) { ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }
}
