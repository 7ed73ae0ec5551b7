package eu.ya5.home;

import static eu.ya5.home.BackgroundsTest.find;
import static eu.ya5.home.BackgroundsTest.idle;
import static eu.ya5.home.BackgroundsTest.menu;
import static eu.ya5.home.BackgroundsTest.settle;
import static eu.ya5.home.HomeTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        menu("Ort ändern");
        TvMenu.Surface ask = surface();
        edit(ask.getWindow().getDecorView()).setText("München");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> surface() != null && find(surface().getWindow().getDecorView(), "MUENCHEN/FLUGHAFEN") != null);
        menu("MUENCHEN-STADT");
        settle(() -> "10865".equals(weather.station) && !weather.loading && weather.data != null);
        assertEquals("MUENCHEN-STADT", weather.place());
        assertEquals("-5°", weather.header.temperature.getText().toString());

        // DWD unreachable: a new home screen keeps the stored Munich forecast and says why.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        try {
            WeatherWidget again = home().widgets.weather;
            again.header.performClick(); idle();
            menu("Jetzt aktualisieren");
            settle(() -> !again.loading && !again.error.isEmpty());
            assertEquals("DWD nicht erreichbar", again.error);
            assertEquals("-5°", again.header.temperature.getText().toString());
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }
    }

    /** The menu shown last; the update prompt that the start may raise meanwhile is not one. */
    static TvMenu.Surface surface() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof TvMenu.Surface && shown.get(i).isShowing()) return (TvMenu.Surface) shown.get(i);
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
