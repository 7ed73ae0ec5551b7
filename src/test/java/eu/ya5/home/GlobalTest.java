/*
 * Tests GlobalBackService directly: service() installs the test app, creates and connects the
 * service and reports that app as the foreground window. press() sends a key down, advances the
 * main looper's clock by the hold time and sends the up. next() pops the activities that were
 * started. Delayed work on the main looper runs only as idle(ms) advances its clock, which makes
 * the timings exact. Other tests build the actions, help and info screens from the intents the
 * panel starts, and check the home screen's appointment label against a calendar stub.
 */
package eu.ya5.home;

import static android.view.KeyEvent.*;
import static eu.ya5.home.BackgroundsTest.click;
import static eu.ya5.home.WeatherOverlayTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Global back/menu gestures, the app-action screen, the appointment label. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class GlobalTest {
    static final String PKG = "org.example.movies";

    @Test public void backGestures() {
        GlobalBackService s = service();
        List<Integer> done = shadowOf(s).getGlobalActionsPerformed();
        press(s, KEYCODE_BACK, 100); idle(100);
        assertTrue(done.isEmpty()); // waits for a possible second press
        // The delayed back arrives between 100 and 400 ms after the up, and exactly once.
        idle(300); assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), done);
        press(s, KEYCODE_BACK, 100); idle(100); press(s, KEYCODE_BACK, 100); // double: key help
        assertTrue(s.help.getContentDescription().toString().startsWith("Fernbedienung für Filme"));
        press(s, KEYCODE_BACK, 100); idle(400);
        // The list still holds one action, so the back that closed the help sent no global back.
        assertNull(s.help); assertEquals(1, done.size()); // closed the help only
        press(s, KEYCODE_BACK, 900); assertNull(s.overlay); idle(100); // held: app panel after 80 ms
        assertTrue(texts(s.overlay).contains("Filme"));
        // Clicking the info row starts AppInfoActivity for the foreground package and dismisses
        // the panel, as the following asserts check.
        click(s.overlay, "Infos zum Spiel / zur App   ·   Beschreibung & Anleitung");
        Intent info = next(); assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(PKG, info.getStringExtra("target")); assertNull(s.overlay);
        s.onDestroy();
    }

    @Test public void menuGestures() {
        GlobalBackService s = service();
        // A false return means the single menu up was not consumed; a second press inside the
        // short window is consumed and opens the Bundesliga screen.
        assertFalse(press(s, KEYCODE_MENU, 100)); idle(100); // a single menu press reaches the app
        assertTrue(press(s, KEYCODE_MENU, 100));
        assertEquals(BundesligaActivity.class.getName(), next().getComponent().getClassName());
        // A 900 ms hold starts nothing at release; the settings screen follows once 100 ms more
        // have passed.
        press(s, KEYCODE_MENU, 900); assertNull(next()); idle(100);
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
        s.onDestroy();
    }

    @Test public void helpKey() {
        GlobalBackService s = service();
        long t = SystemClock.uptimeMillis(); // an up whose down went elsewhere completes nothing
        // The up is swallowed, but with no matching down it opens no help.
        assertTrue(s.onKeyEvent(new KeyEvent(t, t, ACTION_UP, KEYCODE_GUIDE, 0)));
        assertNull(s.help);
        press(s, KEYCODE_GUIDE, 100);
        assertTrue(s.help.getContentDescription().toString().startsWith("Fernbedienung für Filme"));
        // The HELP key also closes the help that GUIDE opened.
        press(s, KEYCODE_HELP, 100);
        assertNull(s.help);
        s.onDestroy();
    }

    @Test public void homeRedirect() {
        GlobalBackService s = service();
        // commit() writes synchronously, so the service sees the redirect settings before the
        // window events below.
        HomeControl.prefs(s).edit().putBoolean("enabled", true).putString("target", PKG).commit();
        event(s, "com.android.settings", "com.android.settings.Settings"); idle(600);
        // The launcher's home window appearing makes the service start the target package.
        event(s, "com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity");
        assertEquals(PKG, next().getComponent().getPackageName());
        event(s, "com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity");
        assertNull(next()); // no second launch within 1200 ms
        s.onDestroy();
    }

    @Test public void actionsScreen() {
        Device.install(PKG, "Filme", 7);
        ActivityController<GlobalActionsActivity> c = Robolectric.buildActivity(GlobalActionsActivity.class, new Intent().putExtra("target", PKG)).setup();
        GlobalOverlayView panel = c.get().surface;
        assertTrue(texts(panel).contains("Filme"));
        click(panel, "Fernbedienung & Tastenhilfe");
        // The help screen is built from the intent the panel started, so it describes the same
        // app.
        ActivityController<RemoteHelpActivity> h = Robolectric.buildActivity(RemoteHelpActivity.class, next()).setup();
        assertTrue(h.get().view.getContentDescription().toString().startsWith("Fernbedienung für Filme"));
        click(panel, "Infos zum Spiel / zur App   ·   Beschreibung & Anleitung");
        ActivityController<AppInfoActivity> a = Robolectric.buildActivity(AppInfoActivity.class, next()).setup();
        String shown = String.join("\n", texts(a.get().getWindow().getDecorView()));
        assertTrue(shown.contains("Filme\nPaket: " + PKG + "\nVersion: 7.0 (7)"));
        long t = panel.backPress.shownAt; // back begun before the panel: ignored; on it: closes
        c.get().dispatchKeyEvent(new KeyEvent(t - 1, t, ACTION_UP, KEYCODE_BACK, 0));
        assertFalse(c.get().isFinishing());
        c.get().dispatchKeyEvent(new KeyEvent(t, t, ACTION_DOWN, KEYCODE_BACK, 0));
        c.get().dispatchKeyEvent(new KeyEvent(t, t + 50, ACTION_UP, KEYCODE_BACK, 0));
        assertTrue(c.get().isFinishing());
        a.destroy(); h.destroy(); c.destroy();
    }

    @Test public void appointment() throws Exception {
        // The stub answers under the authority the home screen queries for the next appointment.
        Robolectric.setupContentProvider(eu.ya5.stubs.CalendarStub.class, "eu.ya5.cal.next");
        Device.install("eu.ya5.cal", "YA5 CAL", 1);
        // A plain LAUNCHER filter is added beside Device's leanback one, because clicking the
        // label is expected to launch this package.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN); launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("eu.ya5.cal", "eu.ya5.cal.Main"), launcher);
        MainActivity home = home();
        assertEquals("24.12. 17:00 · Bescherung", home.appointmentLabel.getText().toString());
        while (next() != null) ;
        // The loop above emptied the started-activity queue, so next() returns only what this
        // click starts.
        home.appointmentLabel.performClick();
        assertEquals("eu.ya5.cal", next().getComponent().getPackageName());
    }

    @Test public void noCalendar() throws Exception {
        MainActivity home = home();
        assertEquals("CAL · Kalender einmal öffnen", home.appointmentLabel.getText().toString());
        // With no calendar app installed, the click only shows a toast.
        home.appointmentLabel.performClick();
        assertEquals("YA5 CAL ist nicht installiert.", ShadowToast.getTextOfLatestToast());
    }

    static MainActivity home() throws Exception {
        MainActivity home = HomeTest.home();
        // Waits up to about five seconds while the label still contains "geladen".
        for (int i = 0; i < 50 && home.appointmentLabel.getText().toString().contains("geladen"); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        return home;
    }
    static GlobalBackService service() {
        Device.install(PKG, "Filme", 7);
        GlobalBackService s = Robolectric.buildService(GlobalBackService.class).create().get();
        // The window event tells the service which app is in front, which is why the help and
        // panel name "Filme".
        s.onServiceConnected(); event(s, PKG, PKG + ".Main");
        return s;
    }
    static void event(GlobalBackService s, String pkg, String cls) {
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg); e.setClassName(cls); s.onAccessibilityEvent(e);
    }
    /** Down now, up after hold ms; returns whether the up was consumed. */
    static boolean press(GlobalBackService s, int code, long hold) {
        long t = SystemClock.uptimeMillis();
        s.onKeyEvent(new KeyEvent(t, t, ACTION_DOWN, code, 0)); idle(hold);
        // The up keeps the down time t and uses the current clock as its event time, so the
        // service can measure the hold.
        return s.onKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), ACTION_UP, code, 0));
    }
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Returns the oldest started activity not yet taken, or null when there is none.
     */
    static Intent next() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
}
