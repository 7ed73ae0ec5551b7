/*
 * Shows the DWD weather forecast in a dialog with tabs, rebuilding the middle content area on each
 * tab change or data update. render() is the single entry point. It chooses the current section
 * and fills the content area from the shared WeatherWidget data. The radar tab downloads the WMS
 * capabilities and then a map image on a background thread, and posts the result back through
 * weather.ui. A generation counter, raised by every render() and by dismiss(), makes late radar
 * results from an older view get dropped. Dismissing also clears the widget's overlay reference.
 */
package eu.ya5.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** DWD weather dialog with Overview, 8 hours, 8 days, precipitation radar, and view/location settings. */
final class WeatherOverlay extends Dialog {
    final MainActivity activity;
    final WeatherWidget weather;
    /**
     * Tracks presses of the remote's help key so dispatchKeyEvent can decide when to open the help
     * screen.
     */
    final RemoteHelpPress helpPress = new RemoteHelpPress();

    LinearLayout body;
    LinearLayout tabs;
    LinearLayout content;
    TextView stamp;
    /**
     * Index of the shown tab: 0 overview, 1 eight hours, 2 eight days, 3 radar. The fifth tab
     * never sets it and opens the widget menu instead.
     */
    int section;
    /**
     * Radar time shift in minutes relative to the newest frame: -30, -15 or 0.
     */
    int radarOffset;
    /**
     * Raised by each render() and dismiss(). A radar thread keeps the value from its start and
     * only writes to the views if it still matches.
     */
    int generation;
    /**
     * Chooses the northern map extent instead of the whole country for the radar.
     */
    boolean north;

    WeatherOverlay(MainActivity activity, WeatherWidget weather) {
        super(activity);
        this.activity = activity;
        this.weather = weather;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.d(18), activity.d(12), activity.d(18), activity.d(12));
        body.setBackground(new GlassBackdrop(activity, TvMenu.panel(activity)));
        setContentView(body);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The header icon gets index -1 when there is no forecast, the same fallback render()
        // uses.
        top.addView(new WeatherArt(activity, weather.data, weather.data == null ? -1 : weather.data.next(System.currentTimeMillis()), false), new LinearLayout.LayoutParams(activity.d(58), activity.d(46)));
        top.addView(activity.label("Wetter · " + weather.place(), 21), new LinearLayout.LayoutParams(0, activity.d(36), 1));
        top.addView(activity.button("Schließen", new Runnable() { public void run() { dismiss(); } }), new LinearLayout.LayoutParams(activity.d(110), activity.d(36)));
        body.addView(top);
        tabs = new LinearLayout(activity);
        String[] names = {"Überblick", "8 Stunden", "8 Tage", "Regenradar", "Ansicht / Ort"};
        for (int i = 0; i < names.length; i++) {
            final int tab = i;
            tabs.addView(activity.button(names[i], new Runnable() {
                public void run() {
                    // The settings tab does not switch sections; it closes this dialog and hands
                    // over to the widget's own menu.
                    if (tab == 4) { dismiss(); weather.menu(); }
                    else { section = tab; render(); }
                }
            }), new LinearLayout.LayoutParams(0, activity.d(42), 1));
        }
        body.addView(tabs);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, activity.d(10), 0, activity.d(6));
        body.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        stamp = activity.label("", 11);
        body.addView(stamp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(26)));
        render();
        // Puts focus on the button of the current section so remote navigation starts there.
        tabs.getChildAt(section).requestFocus();
    }

    @Override protected void onStart() {
        super.onStart();
        // A transparent window background and no dimming let the GlassBackdrop of body show as the
        // whole panel.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The width is the smaller of 880 scaled units and the display width less a 36-unit
        // margin, so the dialog never reaches the screen edges. The height is capped the same way.
        int width = Math.min(activity.d(880), activity.getResources().getDisplayMetrics().widthPixels - activity.d(36));
        int height = Math.min(activity.d(476), activity.getResources().getDisplayMetrics().heightPixels - activity.d(24));
        getWindow().setLayout(width, height);
    }

    /**
     * Refreshes on new forecast data only for forecast tabs. Redrawing the radar tab would start
     * another download and discard the shown image.
     */
    void update() { if (isShowing() && section != 3 && section != 4) render(); }

    void render() {
        // Raising generation first invalidates any radar download still running for the previous
        // view.
        generation++;
        content.removeAllViews();
        DwdForecast data = weather.data;
        // The issue time is shortened by text replacement, for example "…T09:00:00.000Z" becomes
        // "… 09:00 UTC". A non-empty weather.error adds a note that stored data is shown.
        stamp.setText("Quelle: Deutscher Wetterdienst · MOSMIX-Vorhersage" + (data == null ? "" : " · DWD-Ausgabe " + data.issued.replace("T", " ").replace(":00.000Z", " UTC")) + (!weather.error.isEmpty() ? " · Gespeicherte Daten" : ""));
        if (section == 3) { radar(); return; }
        if (section == 4) { dismiss(); weather.menu(); return; }
        // next() gives the index of the forecast step for the current time. A negative value means
        // there is no usable step, and a loading or hint message is shown instead.
        int now = data == null ? -1 : data.next(System.currentTimeMillis());
        if (now < 0) { content.addView(activity.label(weather.loading ? "DWD-Wetter wird geladen …" : "Keine gültige Vorhersage. Unter Anzeige / Ort aktualisieren.", 22)); return; }
        if (section == 0) {
            LinearLayout hero = new LinearLayout(activity); hero.setGravity(Gravity.CENTER_VERTICAL);
            hero.addView(new WeatherArt(activity, data, now, false), new LinearLayout.LayoutParams(activity.d(210), activity.d(190)));
            LinearLayout facts = new LinearLayout(activity); facts.setOrientation(LinearLayout.VERTICAL);
            facts.addView(activity.label(data.temp(now), 50)); facts.addView(activity.label(data.condition(now) + " · Vorhersage für " + time(data.times.get(now), "HH:mm"), 20));
            // FF is multiplied by 3.6 to turn metres per second into km/h, for example 5.0 becomes
            // "18,0 km/h".
            double wind = data.value("FF", now), rain = data.value("RR1c", now);
            facts.addView(activity.label("Wind " + number(wind * 3.6) + " km/h  ·  Regen " + number(rain) + " mm/h", 16));
            hero.addView(facts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); content.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Four small cards placed six forecast steps apart: indices now, now+6, now+12 and
            // now+18.
            cards(data, now, 4, 6);
        } else if (section == 1) forecastGrid(data, WeatherSlots.hours(data, System.currentTimeMillis()), false);
        else week(data);
    }

    /**
     * NaN, for a missing value, is shown as a dash. Otherwise the value has one decimal with a
     * German comma.
     */
    String number(double value) { return Double.isNaN(value) ? "–" : String.format(Locale.GERMANY, "%.1f", value); }
    /**
     * A new formatter is made per call and uses the device's default time zone.
     */
    String time(long value, String pattern) { return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(value)); }

    void cards(final DwdForecast data, int first, int count, int step) {
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < count; i++) {
            // Stops early when a card would fall past the end of the forecast, so fewer than count
            // cards may appear.
            int index = first + i * step; if (index >= data.times.size()) break;
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setBackground(TvMenu.card(activity, false));
            card.addView(activity.label(time(data.times.get(index), "EEE HH:mm"), 12)); card.addView(new WeatherArt(activity, data, index, false), new LinearLayout.LayoutParams(activity.d(60), activity.d(48))); card.addView(activity.label(data.temp(index), 17));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.d(103), 1); params.setMargins(activity.d(3), 0, activity.d(3), 0); row.addView(card, params);
        }
        content.addView(row);
    }

    /**
     * Fills a two-by-four grid, so items must hold at least eight slots. The grid rows take the
     * remaining height equally.
     */
    void forecastGrid(final DwdForecast data, WeatherSlots.Slot[] items, boolean daily) {
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            LinearLayout row = new LinearLayout(activity); content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int column = 0; column < 4; column++) {
                WeatherSlots.Slot item = items[rowIndex * 4 + column];
                LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setBackground(TvMenu.card(activity, false));
                card.addView(activity.label(item.label, 16));
                // A slot with a negative index has no forecast step and gets a "Keine Daten" text
                // in place of the icon.
                View icon = item.index >= 0 ? new WeatherArt(activity, data, item.index, false) : activity.label("Keine Daten", 14);
                card.addView(icon, item.index >= 0 ? new LinearLayout.LayoutParams(activity.d(82), activity.d(76)) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(76)));
                card.addView(activity.label(item.value, 22)); card.addView(activity.label(item.detail, 12));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); params.setMargins(activity.d(4), activity.d(4), activity.d(4), activity.d(4)); row.addView(card, params);
            }
        }
        content.addView(activity.label(daily ? "Tageshöchst- und Tiefstwerte der verfügbaren Vorhersage · ab morgen" : "Acht kommende Stunden · Uhrzeiten am Standort des Geräts", 11), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(20)));
    }

    void week(DwdForecast data) { forecastGrid(data, WeatherSlots.days(data, System.currentTimeMillis()), true); }

    void settings() {
        String header = weather.p.getString("weatherHeader", "current");
        // Any stored header value other than "day" or "week" is shown as current weather, matching
        // the preference default.
        content.addView(activity.label("Obere Leiste: " + (header.equals("day") ? "Tagesvorschau" : header.equals("week") ? "Wochenvorschau" : "Aktuelles Wetter") + "\nOrt: " + weather.place(), 22));
        String[] labels = {"Aktuelles Wetter", "Tagesvorschau", "Wochenvorschau", "Ort ändern", "Jetzt aktualisieren"};
        for (int i = 0; i < labels.length; i++) { final int option = i; content.addView(activity.button(labels[i], new Runnable() { public void run() {
            // The first three buttons store the header mode as "current", "day" or "week" in that
            // order. The widget is then repainted before this view is redrawn.
            if (option < 3) { weather.p.edit().putString("weatherHeader", new String[] {"current", "day", "week"}[option]).apply(); weather.paint(); render(); }
            else if (option == 3) { dismiss(); weather.search(); }
            else { weather.refresh(true); activity.toast("DWD-Wetter wird aktualisiert."); }
        } }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(43))); }
    }

    void radar() {
        LinearLayout choices = new LinearLayout(activity);
        int[] offsets = {-30, -15, 0};
        for (int i = 0; i < offsets.length; i++) {
            final int offset = offsets[i];
            choices.addView(activity.button(new String[] {"−30 Min", "−15 Min", "Aktuell"}[i], new Runnable() { public void run() { radarOffset = offset; render(); } }), new LinearLayout.LayoutParams(0, activity.d(34), 1));
        }
        choices.addView(activity.button(north ? "Deutschland" : "Norddeutschland", new Runnable() { public void run() { north = !north; render(); } }), new LinearLayout.LayoutParams(activity.d(180), activity.d(34)));
        content.addView(choices);
        final ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xffdce7ee); content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        final TextView info = activity.label("DWD-Regenradar wird geladen …", 12); content.addView(info);
        // Generation, area and offset are copied into finals so the background thread uses the
        // choices made when this view was built.
        final int request = generation; final boolean wantNorth = north; final int selected = radarOffset;
        new Thread(new Runnable() { public void run() {
            Bitmap picture = null; String message = "Regenradar derzeit nicht verfügbar · bitte erneut wählen";
            try {
                // The capabilities document may be large, so it is read with a limit of 8,000,000
                // bytes.
                byte[] xml = get("https://maps.dwd.de/geoserver/dwd/wms?service=WMS&request=GetCapabilities", 8000000);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); factory.setNamespaceAware(true);
                // Documents with a DOCTYPE or entity declaration are refused before parsing.
                String xmlText = new String(xml, "UTF-8"); if (xmlText.contains("<!DOCTYPE") || xmlText.contains("<!ENTITY")) throw new IOException();
                NodeList layers = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagNameNS("*", "Layer"); String time = null;
                // Only a Layer without sublayers is checked, by its first Name descendant, which
                // is its own Name ahead of its styles' Names; parent layers are skipped. The radar
                // layer's time dimension default gives the newest frame; if several layers match,
                // the last one wins.
                for (int i = 0; i < layers.getLength(); i++) { Element layer = (Element) layers.item(i); NodeList names = layer.getElementsByTagNameNS("*", "Name"); if (layer.getElementsByTagNameNS("*", "Layer").getLength() == 0 && names.getLength() > 0 && names.item(0).getTextContent().endsWith("Radar_wn-analysis_1x1km_ger")) { NodeList dimensions = layer.getElementsByTagNameNS("*", "Dimension"); for (int j = 0; j < dimensions.getLength(); j++) { Element dimension = (Element) dimensions.item(j); if (dimension.getAttribute("name").equals("time")) time = dimension.getAttribute("default"); } } }
                if (time == null) throw new IOException();
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The offset in minutes becomes milliseconds, for example -15 moves the request
                // 900,000 ms before the newest frame.
                long target = parser.parse(time.replace(".000Z", "Z")).getTime() + selected * 60000L;
                // Both extents are in Web Mercator metres (EPSG:3857) and share the same northern
                // edge. The image width below, 570 or 420 at a height of 520, follows the extent's
                // shape.
                String box = wantNorth ? "667917,6710219,1502813,7459516" : "556597,5942074,1781112,7459516";
                String url = "https://maps.dwd.de/geoserver/dwd/wms?service=WMS&version=1.1.1&request=GetMap&layers=dwd:Natural_Earth_Map,dwd:Radar_wn-analysis_1x1km_ger&styles=&srs=EPSG:3857&bbox=" + box + "&width=" + (wantNorth ? 570 : 420) + "&height=520&format=image/png&transparent=false&time=" + URLEncoder.encode(parser.format(new Date(target)), "UTF-8");
                // A body that BitmapFactory cannot decode is treated like a failed download.
                byte[] png = get(url, 3000000); picture = BitmapFactory.decodeByteArray(png, 0, png.length); if (picture == null) throw new IOException();
                message = "DWD-Radarbeobachtung · " + time(target, "dd.MM. HH:mm") + " · Blau: schwach / Grün–Gelb: stärker / Rot: kräftig";
            } catch (Exception ignored) {}
            final Bitmap done = picture; final String text = message;
            // The result is applied on the UI thread only if the dialog is still showing and no
            // render() or dismiss() has happened since the request.
            weather.ui.post(new Runnable() { public void run() { if (isShowing() && request == generation) { if (done != null) image.setImageBitmap(done); info.setText(text); stamp.setText("Quelle: Deutscher Wetterdienst · Niederschlagsradar / Natural Earth"); } } });
        } }).start();
    }

    static byte[] get(String location, int limit) throws Exception {
        // Redirects are not followed, so any response other than a direct 200 fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection(); connection.setConnectTimeout(12000); connection.setReadTimeout(18000); connection.setInstanceFollowRedirects(false);
        // The stream and the connection are closed in finally blocks even when the response code
        // check or the limited read throws.
        try { if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(); InputStream input = connection.getInputStream(); try { return WeatherWidget.read(input, limit); } finally { input.close(); } } finally { connection.disconnect(); }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Every event of the help key is consumed. helpPress decides which press sequence opens
        // RemoteHelpActivity for this package.
        if (RemoteHelpKeys.isHelp(event.getKeyCode())) {
            if (helpPress.event(event.getKeyCode(), event.getAction(), event.getRepeatCount(), event.isCanceled())) activity.startActivity(new Intent(activity, RemoteHelpActivity.class).putExtra("target", activity.getPackageName()));
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Media keys act only on their first down event, closing the dialog and opening the
            // task switcher. Their other events are swallowed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) { dismiss(); activity.taskSwitcher(); } return true;
        }
        // The menu key is handled by the activity with two actions: one opens the main menu and
        // the other only closes this dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) return activity.handleMenuKey(event, new Runnable() { public void run() { dismiss(); activity.mainMenu(); } }, new Runnable() { public void run() { dismiss(); } });
        return super.dispatchKeyEvent(event);
    }
    /**
     * Raising generation stops pending radar results from touching the closed views. The widget's
     * reference is cleared only if it still points to this dialog.
     */
    @Override public void dismiss() { generation++; activity.cancelMenuHold(); super.dismiss(); if (weather.overlay == this) weather.overlay = null; }
}
