package eu.ya5.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The weather header of the home screen against DwdStub: two stations, then a failed download. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WeatherTest {
    @Test public void stationsSearchAndCacheFallback() throws Exception {
        eu.ya5.stubs.StubServer.start();
        MainActivity home = home();
        WeatherWidget weather = home.widgets.weather;
        // The start downloads the forecast of the default station, Berlin-Tegel (10382.tsv: -0.6 °C).
        settle(() -> weather.data != null && !weather.loading);
        assertEquals("-1°", weather.header.temperature.getText().toString());
        assertTrue(weather.cache("10382").isFile());

        // Place search from the header's menu: "München" finds both Munich stations of the catalog.
        weather.header.performClick(); idle();
        click(surface().getWindow().getDecorView(), "Ort ändern");
        TvMenu.Surface ask = surface();
        edit(ask.getWindow().getDecorView()).setText("München");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> surface() != null && find(surface().getWindow().getDecorView(), "MUENCHEN/FLUGHAFEN") != null);
        click(surface().getWindow().getDecorView(), "MUENCHEN-STADT");
        settle(() -> "10865".equals(weather.station) && !weather.loading && weather.data != null);
        assertEquals("MUENCHEN-STADT", weather.place());
        assertEquals("-5°", weather.header.temperature.getText().toString());

        // DWD unreachable: a new home screen keeps the stored Munich forecast and says why.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        try {
            WeatherWidget again = home().widgets.weather;
            again.header.performClick(); idle();
            click(surface().getWindow().getDecorView(), "Jetzt aktualisieren");
            settle(() -> !again.loading && !again.error.isEmpty());
            assertEquals("DWD nicht erreichbar", again.error);
            assertEquals("-5°", again.header.temperature.getText().toString());
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }
    }

    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
    }

    /** The menu shown last; the update prompt that the start may raise meanwhile is not one. */
    static TvMenu.Surface surface() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof TvMenu.Surface && shown.get(i).isShowing()) return (TvMenu.Surface) shown.get(i);
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); }
        assertTrue(done.getAsBoolean());
        idle();
    }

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

    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
