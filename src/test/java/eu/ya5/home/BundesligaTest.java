package eu.ya5.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Opens the screen as the OS menu does, against BundesligaStub (stubs/data/bundesliga/season.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BundesligaTest {
    @Test public void matchdayAndComputedTable() throws Exception {
        eu.ya5.stubs.StubServer.start();
        String shown = String.join("|", open());
        assertTrue(shown, shown.contains("3. Spieltag · Saison " + BundesligaActivity.seasonName(BundesligaActivity.season(System.currentTimeMillis()))));
        assertTrue(shown, shown.contains("Hertha BSC|1:2|FC Bayern München") && shown.contains("1. FC Köln|10.01. 17:30|Borussia Dortmund"));
        assertTrue(shown, shown.contains("Pkt.|1.|FC Bayern München|3|+6|9|2.|Werder Bremen|3|+1|5|3.|Borussia Dortmund|2|+1|3"
            + "|4.|Hamburger SV|3|-2|2|5.|Hertha BSC|3|-3|1|6.|1. FC Köln|2|-3|1"));
        // Server unreachable: the screen says so instead of an empty table.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        try {
            assertTrue(open().contains("Bundesliga-Daten konnten nicht geladen werden. Bitte Internetverbindung prüfen."));
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }
    }

    static List<String> open() throws Exception {
        BundesligaActivity screen = Robolectric.buildActivity(BundesligaActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), BundesligaActivity.class).putExtra("launcherBackdrop", true)).setup().get();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        return WeatherOverlayTest.texts(screen.getWindow().getDecorView());
    }
}
