/*
 * Opens the Bundesliga screen against the local stub and checks the matchday header, two fixtures
 * and the full league table, then opens it again with HTTPS routed to a dead proxy and expects the
 * error text. The expected table is built from the same table endpoint the screen reads, so the
 * test does not hard-code standings.
 */
package eu.ya5.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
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
    @Test public void matchdayAndReceivedTable() throws Exception {
        eu.ya5.stubs.StubServer.start();
        String shown = String.join("|", open());
        Calendar now = Calendar.getInstance();
        // Before July counts as the previous season: March 2025 gives 2024, shown as 2024/25;
        // August 2025 gives 2025/26.
        int season = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) < Calendar.JULY ? 1 : 0);
        assertTrue(shown, shown.contains("3. Spieltag · Saison " + season + "/" + String.format("%02d", (season + 1) % 100)));
        assertTrue(shown, shown.contains("Hertha BSC|1:2|FC Bayern München") && shown.contains("1. FC Köln|10.01. 17:30|Borussia Dortmund"));
        // The table shows each row the server sent, in its order.
        JSONArray rows;
        try (InputStream in = new URL(BundesligaActivity.API + "getbltable/bl1/" + season).openStream()) { rows = new JSONArray(new String(in.readAllBytes(), "UTF-8")); }
        StringBuilder table = new StringBuilder("Pkt.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject team = rows.getJSONObject(i); int diff = team.getInt("goalDiff");
            // Each expected row is rank, name, matches, signed goal difference and points; a
            // difference of 5 becomes "+5", 0 stays "0" and -2 keeps its own minus.
            table.append("|").append(i + 1).append(".|").append(team.getString("teamName")).append("|").append(team.getInt("matches"))
                .append("|").append(diff > 0 ? "+" : "").append(diff).append("|").append(team.getInt("points"));
        }
        // Without at least one row, the expected text would be just "Pkt." and would match almost
        // anything.
        assertTrue(rows.length() > 0);
        assertTrue(shown, shown.contains(table));
        // Server unreachable: the screen says so instead of an empty table.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        // Nothing listens on port 9 of the loopback address, so every HTTPS fetch fails; the
        // finally block removes the proxy again for later tests.
        try {
            assertTrue(open().contains("Bundesliga-Daten konnten nicht geladen werden. Bitte Internetverbindung prüfen."));
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }
    }

    static List<String> open() throws Exception {
        BundesligaActivity screen = Robolectric.buildActivity(BundesligaActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), BundesligaActivity.class).putExtra("launcherBackdrop", true)).setup().get();
        // There is no early exit: thirty rounds of looper idling and 100 ms sleeps give the
        // screen's background loading about three seconds.
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        return WeatherOverlayTest.texts(screen.getWindow().getDecorView());
    }
}
