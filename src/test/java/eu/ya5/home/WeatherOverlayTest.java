/*
 * These tests run against the weather stub. loaded starts the stub server, builds the home screen
 * and waits until the weather widget has data and is done loading. at computes the expected times
 * by rounding the current time down to the full hour and adding the row's hours. texts reads every
 * TextView of a subtree in depth-first order, so the expected lists follow the layout's view
 * order. menu opens the header's menu by clicking the header, then picks a label with
 * BackgroundsTest.menu.
 */
package eu.ya5.home;

import static eu.ya5.home.BackgroundsTest.click;
import static eu.ya5.home.BackgroundsTest.idle;
import static eu.ya5.home.BackgroundsTest.settle;
import static eu.ya5.home.HomeTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The weather overlay with its pages and the radar, the header modes and the weather tile of the widget row, against DwdStub's 10382.tsv. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class WeatherOverlayTest {
    /** 10382.tsv, rows 1 to 8 (hours after the stub's issue hour), rounded to °C. */
    static final String[] HOURS = {"-1°", "-1°", "-1°", "-1°", "-1°", "0°", "1°", "2°"};

    @Test public void overlayPagesAndRadar() throws Exception {
        WeatherWidget weather = loaded();
        menu(weather, "Vorhersage");
        WeatherOverlay overlay = weather.overlay;
        assertTrue(overlay.isShowing());
        // Overview: the step of the next hour, then cards for rows 1, 7, 13 and 19.
        assertEquals(Arrays.asList("-1 °C", "Wolkig · Vorhersage für " + at(1, "HH:mm"), "Wind 14,4 km/h  ·  Regen 0,0 mm/h",
            at(1, "EEE HH:mm"), "-1 °C", at(7, "EEE HH:mm"), "1 °C", at(13, "EEE HH:mm"), "6 °C", at(19, "EEE HH:mm"), "5 °C"), texts(overlay.content));
        click(overlay.getWindow().getDecorView(), "8 Stunden");
        List<String> hours = texts(overlay.content);
        // Each hour gives three texts, time, temperature and condition, so hour i is the sublist
        // from 3i to 3i + 3.
        for (int i = 0; i < 8; i++) assertEquals(Arrays.asList(at(i + 1, "HH:mm"), HOURS[i], "Wolkig"), hours.subList(i * 3, i * 3 + 3));
        click(overlay.getWindow().getDecorView(), "8 Tage");
        List<String> days = texts(overlay.content);
        Calendar day = Calendar.getInstance();
        // Day rows start tomorrow; for each day only the shape "a° / b°" of the second text is
        // checked, with an optional minus sign.
        for (int i = 0; i < 8; i++) {
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(new SimpleDateFormat("EE dd.MM.", Locale.GERMANY).format(day.getTime()), days.get(i * 3));
            assertTrue(days.get(i * 3 + 1), days.get(i * 3 + 1).matches("-?\\d+° / -?\\d+°"));
        }
        // Radar: capabilities, then the map of the newest frame as a 420 x 520 PNG.
        click(overlay.getWindow().getDecorView(), "Regenradar");
        // The radar image is the content's second child and gets its drawable only after loading,
        // so settle waits for it.
        ImageView image = (ImageView) overlay.content.getChildAt(1);
        settle(() -> image.getDrawable() != null);
        Bitmap map = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(420, map.getWidth()); assertEquals(520, map.getHeight());
        assertTrue(((TextView) overlay.content.getChildAt(2)).getText().toString().startsWith("DWD-Radarbeobachtung · "));
        assertEquals("Quelle: Deutscher Wetterdienst · Niederschlagsradar / Natural Earth", overlay.stamp.getText().toString());
    }

    @Test public void headerModes() throws Exception {
        WeatherWidget weather = loaded();
        menu(weather, "Tagesvorschau");
        // The header mode is stored in the weatherHeader preference.
        assertEquals("day", weather.p.getString("weatherHeader", ""));
        for (int i = 0; i < 8; i++) assertEquals(at(i + 1, "HH:mm"), weather.header.labels.get(i).getText().toString());
        assertEquals(Arrays.asList(HOURS), texts(weather.header.values));
        menu(weather, "Wochenvorschau");
        Calendar tomorrow = Calendar.getInstance(); tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("EE dd.MM.", Locale.GERMANY).format(tomorrow.getTime()), weather.header.labels.get(0).getText().toString());
        // Details: rows 1-24 and 25-48 of the file.
        menu(weather, "Details");
        assertEquals(Arrays.asList("Heute max", "Heute min", "Heute Regen", "Heute Wolken", "Morgen max", "Morgen min", "Morgen Regen", "Morgen Wolken"), texts(weather.header.labels));
        assertEquals(Arrays.asList("7°", "-1°", "0,0 mm", "44 %", "7°", "-1°", "0,0 mm", "11 %"), texts(weather.header.values));
        menu(weather, "Aktuelles Wetter");
        // The current-weather mode has no label row, only the big temperature.
        assertTrue(weather.header.labels.isEmpty());
        assertEquals("-1°", weather.header.temperature.getText().toString());
    }

    @Test public void weatherTileAddedAndRemoved() throws Exception {
        WeatherWidget weather = loaded();
        MainActivity home = weather.activity;
        home.mainMenu(); BackgroundsTest.menu("Widgets"); BackgroundsTest.menu("+ Widget hinzufügen"); BackgroundsTest.menu("Wetter · Deutscher Wetterdienst");
        // The widgets preference lists the widgets in order, separated by "|"; the weather widget
        // is added at the end.
        assertEquals("clock|calendar|weather", home.p.getString("widgets", ""));
        TextView tile = weather.labels.get(0);
        assertEquals("BERLIN-TEGEL\n-1 °C · Wolkig (" + at(1, "HH:mm") + ") · " + at(7, "HH:mm") + " 1 °C", tile.getText().toString());
        ((View) tile.getParent()).performClick(); idle();
        BackgroundsTest.menu("Entfernen");
        assertEquals("clock|calendar", home.p.getString("widgets", ""));
        assertTrue(weather.labels.isEmpty());
    }

    static WeatherWidget loaded() throws Exception {
        eu.ya5.stubs.StubServer.start();
        WeatherWidget weather = home().widgets.weather;
        // Waits for both conditions, data present and loading finished.
        settle(() -> weather.data != null && !weather.loading);
        return weather;
    }

    /** Picks an item of the header's weather menu. */
    static void menu(WeatherWidget weather, String label) {
        weather.header.performClick(); idle();
        BackgroundsTest.menu(label);
    }

    /** The time the stub gives to the forecast row of that many hours. */
    static String at(int hours, String pattern) {
        long now = System.currentTimeMillis();
        // The remainder against 3600000 ms drops minutes and seconds: at 10:42:15, now % 3600000
        // removes 42:15, giving 10:00, so at(1, "HH:mm") gives "11:00".
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(now - now % 3600000L + hours * 3600000L);
    }

    /**
     * The same texts as the View overload, read in list order from views the widget already holds.
     */
    static List<String> texts(List<TextView> views) {
        List<String> all = new ArrayList<String>();
        for (TextView view : views) all.add(view.getText().toString());
        return all;
    }

    static List<String> texts(View v) {
        List<String> all = new ArrayList<String>();
        // A parent's own text comes before its children's, so a TextView adds only itself unless
        // it is also a ViewGroup.
        if (v instanceof TextView) all.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return all;
    }
}
