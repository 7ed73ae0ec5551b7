/*
 * Robolectric tests that drive the home screen's main menu by its German labels. They check the
 * results in preferences, on tiles, in secure settings, in started intents and in toasts. Each
 * test builds the screen through home, which makes HTTPS unreachable and installs two fake apps;
 * the @After method undoes the proxy setting. Menu items are picked with BackgroundsTest.menu,
 * which acts on whatever menu is open at that moment. Started activities are read from
 * Robolectric's queue through started or GlobalTest.next.
 */
package eu.ya5.home;

import static eu.ya5.home.BackgroundsTest.find;
import static eu.ya5.home.BackgroundsTest.menu;
import static eu.ya5.home.BackgroundsTest.settle;
import static eu.ya5.home.HomeTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Main menu, appearance settings, installed-apps overlay, Home control, mirroring and system settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MenuTest {
    /**
     * The proxy properties are set before the activity is built, so requests made while it starts
     * already fail.
     */
    static MainActivity home() throws Exception {
        // Servers unreachable, so no update offer or other network result pops up over the menus.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        Device.install("org.example.news", "Nachrichten", 3);
        Device.install("org.example.movies", "Filme", 7);
        return HomeTest.home();
    }

    /**
     * System properties are global to the JVM, so they are cleared after every test, including a
     * failed one.
     */
    @After public void online() { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }

    /**
     * Takes the oldest unread intent from Robolectric's queue, so calling it twice reads two
     * different starts; it throws if nothing was started or the intent has no component.
     */
    static String started(MainActivity home) { return shadowOf(home).getNextStartedActivity().getComponent().flattenToShortString(); }

    @Test public void appearance() throws Exception {
        MainActivity home = home();
        // Each call picks from the menu open at that moment, so the order walks down into submenus
        // and back, ending with a save and a return to the home screen.
        home.mainMenu(); menu("Darstellung"); menu("Auswahl & Effekte"); menu("Auswahlfarbe"); menu("Gold");
        menu("Auswahlrahmen"); menu("Nur Rahmen");
        menu("Zoom & Schatten"); menu("Schattenfarbe"); menu("Rot"); menu("Speichern"); menu("Startseite");
        assertEquals(0xFFFFD27A, home.p.getInt("accent", 0));
        // The default of 2 keeps a missing key from passing as the expected 0.
        assertEquals(0, home.p.getInt("focus", 2));
        assertEquals(0xC8FF3030, home.p.getInt("shadowColor", 0));
        TileView tile = (TileView) home.tiles.get(0);
        assertEquals(0xFFFFD27A, tile.accent);
        assertEquals(0xC8FF3030, tile.shadowColor);
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Lets the focus animation finish before the scale is read; with the frame-only style
        // chosen, the focused tile is expected to stay at scale 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View focused = home.tiles.get(1);
        assertTrue(focused.isFocused());
        assertEquals(1f, focused.getScaleX(), 0f);
        // Reading the live background before and after the theme change shows that the theme is
        // applied to the views and not only stored, and that the theme's accent then replaces the
        // gold chosen earlier on tiles.
        assertEquals(0xFF132338, ((ColorDrawable) home.root.getBackground()).getColor());
        home.mainMenu(); menu("Themen"); menu("Light");
        assertEquals("light", home.p.getString("theme", ""));
        assertEquals(0xFFF9FBFE, ((ColorDrawable) home.root.getBackground()).getColor());
        assertEquals(0xFF0674F9, ((TileView) home.tiles.get(0)).accent);
    }

    @Test public void installedApps() throws Exception {
        MainActivity home = home();
        // The play/pause key opens the installed-apps overlay; its cards appear only later, so
        // settle waits for them.
        key(home, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        InstalledAppsOverlay overlay = home.installedOverlay;
        settle(() -> overlay.cards.size() > 0);
        List<String> names = new ArrayList<>();
        for (PackageInfo pkg : overlay.packages) names.add(overlay.name(pkg));
        // indexOf gives -1 for a missing name, so the check also requires Filme to be listed, and
        // listed before Nachrichten.
        assertTrue(names.indexOf("Filme") >= 0 && names.indexOf("Filme") < names.indexOf("Nachrichten"));
        menu("Filme"); menu("Öffnen / wechseln");
        assertEquals("org.example.movies/.Main", started(home));
    }

    @Test public void homeServices() throws Exception {
        MainActivity home = home();
        ContentResolver r = home.getContentResolver();
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, other = "org.example.reader/.Speak", fire = "io.github.toolicious.homeonfire/.HijackService";
        // The setting is a colon-separated list of two services. After the takeover the first is
        // kept and the second is replaced by this app's GlobalBackService. The restore puts the
        // second back in front of it.
        Settings.Secure.putString(r, key, other + ":" + fire);
        shadowOf(home.getApplication()).grantPermissions(HomeControl.PERMISSION);
        home.mainMenu(); menu("Home-Steuerung"); menu("Home-Steuerung übernehmen");
        assertEquals(other + ":eu.ya5.home/.GlobalBackService", Settings.Secure.getString(r, key));
        assertTrue(HomeControl.enabled(home));
        menu("Vorherige Home-Steuerung wiederherstellen");
        assertEquals(other + ":" + fire + ":eu.ya5.home/.GlobalBackService", Settings.Secure.getString(r, key));
        assertEquals("Vorherige Home-Steuerung wiederhergestellt.", ShadowToast.getTextOfLatestToast());
    }

    /** Autostart after a restart: BOOT_COMPLETED opens the chosen target 2.5 s later, only while Autostart is on. */
    @Test public void bootAutostart() throws Exception {
        MainActivity home = home();
        shadowOf(home.getApplication()).grantPermissions(HomeControl.PERMISSION);
        home.mainMenu(); menu("Home-Steuerung"); menu("Home-Steuerung übernehmen");
        menu("Startziel: YA5 OS"); menu("Filme · org.example.movies");
        menu("Autostart beim Neustart: Ein");
        while (GlobalTest.next() != null) ;
        // Picking the item labelled "Ein" switched Autostart off, so this broadcast starts nothing
        // even after 3 s.
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); GlobalTest.idle(3000);
        assertNull(GlobalTest.next());
        menu("Autostart beim Neustart: Aus");
        // Now on, with the start due 2.5 s after the broadcast: nothing is started at 2.4 s, and
        // after 200 ms more, at 2.6 s, the chosen target is.
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); GlobalTest.idle(2400);
        assertNull(GlobalTest.next());
        GlobalTest.idle(200);
        assertEquals("org.example.movies/.Main", GlobalTest.next().getComponent().flattenToShortString());
    }

    /** The remote help, from the main menu and from double back in another app, draws the remote under the key notes. */
    @Test public void remoteHelpDrawsRemote() throws Exception {
        MainActivity home = home();
        home.mainMenu(); menu("Fernbedienung & Tastenhilfe");
        // Robolectric only records the started intent, so the help screen is built from it by hand
        // and destroyed afterwards.
        ActivityController<RemoteHelpActivity> screen = Robolectric.buildActivity(RemoteHelpActivity.class, GlobalTest.next()).setup();
        assertEquals(0xFF0E1116, remotePixel(screen.get().view));
        screen.destroy();
        GlobalBackService s = GlobalTest.service();
        // Two back presses 100 ms apart make the double back. The service then shows its own help
        // view, s.help, which is drawn the same way.
        GlobalTest.press(s, KeyEvent.KEYCODE_BACK, 100); GlobalTest.idle(100); GlobalTest.press(s, KeyEvent.KEYCODE_BACK, 100);
        assertEquals(0xFF0E1116, remotePixel(s.help));
        s.onDestroy();
    }

    /** Draws the view at 1920 x 1080 (scale 1) and reads the point (960, 438), PNG point (420, 700) inside the remote's crop. */
    static int remotePixel(View v) {
        // Exact measure specs and layout fix the size, so the activity's view and the service's
        // view are compared at the same point.
        v.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1920, 1080);
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(960, 438);
    }

    @Test public void screenMirror() throws Exception {
        // With ScreenMirror.AIRSCREEN installed, the mirror dialog is expected to list it as
        // installed, and picking it is expected to start its activity.
        Device.install(ScreenMirror.AIRSCREEN, "AirScreen", 2);
        MainActivity home = home();
        home.mainMenu(); menu("Handy spiegeln");
        assertNotNull(find(WeatherTest.surface().getWindow().getDecorView(), "Installiert · öffnen und Empfang starten"));
        menu("AirScreen-Empfänger");
        assertEquals(ScreenMirror.AIRSCREEN + "/.Main", started(home));
    }

    @Test public void systemAccess() throws Exception {
        MainActivity home = home();
        home.mainMenu(); menu("Fire-TV-Einstellungen");
        // started removes the intent it reads, so the next read sees only what the Bluetooth item
        // starts.
        assertEquals("com.amazon.tv.launcher/.ui.SettingsActivity", started(home));
        home.mainMenu(); menu("Kopfhörer / Bluetooth");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Controller und Bluetooth-Geräte"));
    }

    @Test public void settingsMissing() throws Exception {
        MainActivity home = home();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // Nothing is recorded, and the home screen's fallback toast is expected instead.
        shadowOf(home.getApplication()).checkActivities(true);
        home.mainMenu(); menu("Fire-TV-Einstellungen");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Einstellungen nicht direkt erreichbar"));
    }
}
