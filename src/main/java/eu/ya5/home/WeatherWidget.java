/*
 * The DWD weather shared by the widget tile, the home-screen header and the weather overlay. It
 * downloads the MOSMIX_L point forecast (a KMZ, i.e. a zipped KML) of the chosen station, parses
 * it with DwdForecast and keeps the KML per station in the files dir. A failed download sets
 * error and keeps, or falls back to, the cached forecast. The place search reads DWD's MOSMIX
 * station catalog and stores the chosen station and its name ("weatherStation", "weatherPlace").
 */
package eu.ya5.home;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class WeatherWidget {
    static final String FORECAST = "https://opendata.dwd.de/weather/local_forecasts/mos/MOSMIX_L/single_stations/%1$s/kml/MOSMIX_L_LATEST_%1$s.kmz";
    static final String STATIONS = "https://www.dwd.de/DE/leistungen/met_verfahren_mosmix/mosmix_stationskatalog.cfg?view=nasPublication";
    final MainActivity activity;
    final SharedPreferences p;
    final Handler ui = new Handler(Looper.getMainLooper());
    /** Text views of the widget tiles built by view(); WidgetController clears them on render. */
    final ArrayList<TextView> labels = new ArrayList<TextView>();
    DwdForecast data;
    boolean loading;
    /** Empty after a good download, else the reason the shown data is the stored copy. */
    String error = "";
    String station;
    WeatherOverlay overlay;
    WeatherHeader header;
    /** Time of the last download attempt; refresh(false) waits an hour between attempts. */
    long attempted;

    WeatherWidget(MainActivity activity, SharedPreferences p) {
        this.activity = activity; this.p = p;
        station = p.getString("weatherStation", "10382");
        load();
    }

    File cache(String id) { return new File(activity.getFilesDir(), "dwd-" + id + ".kml"); }

    String place() { return p.getString("weatherPlace", "BERLIN-TEGEL"); }

    /** Reads the stored forecast of the current station, if there is a valid one. */
    void load() {
        File file = cache(station); data = null; attempted = file.lastModified();
        try (InputStream in = new FileInputStream(file)) { data = DwdForecast.parse(read(in, 20000000)); } catch (Exception missing) {}
    }

    void refresh(boolean force) {
        if (loading || !force && System.currentTimeMillis() - attempted < 3600000L) { paint(); return; }
        loading = true; attempted = System.currentTimeMillis(); paint();
        final String id = station;
        new Thread(new Runnable() { public void run() {
            DwdForecast result = null;
            try {
                byte[] kml = null;
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(WeatherOverlay.get(String.format(FORECAST, id), 10000000)));
                for (ZipEntry entry; kml == null && (entry = zip.getNextEntry()) != null; ) if (entry.getName().endsWith(".kml")) kml = read(zip, 50000000);
                if (kml == null) throw new IOException("No KML");
                result = DwdForecast.parse(kml);
                try (FileOutputStream out = new FileOutputStream(cache(id))) { out.write(kml); }
            } catch (Exception failed) {}
            final DwdForecast done = result;
            ui.post(new Runnable() { public void run() {
                loading = false;
                if (!id.equals(station)) return;
                if (done != null) { data = done; error = ""; }
                else { error = "DWD nicht erreichbar"; if (data == null) load(); }
                paint();
            } });
        } }).start();
    }

    void paint() {
        String text = data == null ? (loading ? "Wetter lädt …" : "Keine Wetterdaten" + (error.isEmpty() ? "" : " · " + error))
            : place() + "\n" + data.summary(System.currentTimeMillis(), true) + (error.isEmpty() ? "" : "\ngespeichert");
        for (TextView label : labels) label.setText(text);
        if (header != null) header.update();
        if (overlay != null) overlay.update();
    }

    View view() {
        TextView label = activity.label("", 15); label.setMaxLines(4);
        labels.add(label);
        return label;
    }

    View header() { header = new WeatherHeader(activity, this); return header; }

    void open() { overlay = new WeatherOverlay(activity, this); overlay.show(); }

    /** The weather menu of the header: the forecast, the header mode, the place and a refresh. */
    void menu() {
        final String[] modes = {"current", "day", "week", "details"};
        new TvMenu.Builder(activity).setTitle("Wetter · " + place())
            .setItems(new String[] {"Vorhersage\nÜberblick, Stunden, Tage, Radar", "Obere Leiste\nAktuelles Wetter", "Obere Leiste\nTagesvorschau",
                "Obere Leiste\nWochenvorschau", "Obere Leiste\nDetails", "Ort ändern\n" + place(), "Jetzt aktualisieren\nDWD-Vorhersage neu laden"},
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    if (which == 0) open();
                    else if (which <= 4) { p.edit().putString("weatherHeader", modes[which - 1]).apply(); activity.show(); }
                    else if (which == 5) search();
                    else { refresh(true); activity.toast("DWD-Wetter wird aktualisiert."); }
                } })
            .setArtwork(new String[] {"partly", "sun", "cloud", "rain", "night", "fog", "storm"})
            .setNegativeButton("Zurück", null).show();
    }

    /** The menu of the weather widget tile in the widget row. */
    void legacyMenu() {
        new TvMenu.Builder(activity).setTitle("Wetter · DWD")
            .setItems(new String[] {"Wetter öffnen", "Ort ändern", "Jetzt aktualisieren", "Entfernen"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) open(); else if (which == 1) search(); else if (which == 2) refresh(true);
                    else activity.widgets.remove(WidgetList.WEATHER);
                } })
            .setNegativeButton("Zurück", null).show();
    }

    /** Asks for a place and lists the catalog stations whose name contains it. */
    void search() {
        activity.askName("DWD-Ort suchen", place(), new MainActivity.NameAction() { public void save(final String query) {
            new Thread(new Runnable() { public void run() {
                final ArrayList<String[]> found = new ArrayList<String[]>(); boolean failed = false;
                // The catalog writes names in capitals with umlauts spelt out, such as MUENCHEN.
                String wanted = query.toUpperCase(Locale.GERMANY).replace("Ä", "AE").replace("Ö", "OE").replace("Ü", "UE").replace("ß", "SS");
                try {
                    for (String line : new String(WeatherOverlay.get(STATIONS, 5000000), "ISO-8859-1").split("\r?\n")) {
                        // Fixed columns: ID (5), ICAO (4), NAME (20), then position and height.
                        if (line.length() < 32 || line.startsWith("ID") || line.startsWith("=") || line.startsWith("-")) continue;
                        String name = line.substring(11, 31).trim();
                        if (name.contains(wanted)) found.add(new String[] {line.substring(0, 5).trim(), name});
                    }
                } catch (Exception unavailable) { failed = true; }
                final boolean unreachable = failed;
                ui.post(new Runnable() { public void run() {
                    if (unreachable) { activity.toast("DWD-Ortsliste ist nicht erreichbar."); return; }
                    if (found.isEmpty()) { activity.toast("Kein DWD-Ort gefunden: " + query); return; }
                    String[] names = new String[found.size()];
                    for (int i = 0; i < names.length; i++) names[i] = found.get(i)[1] + "\nStation " + found.get(i)[0];
                    new TvMenu.Builder(activity).setTitle("DWD-Ort wählen").setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            station = found.get(which)[0];
                            p.edit().putString("weatherStation", station).putString("weatherPlace", found.get(which)[1]).apply();
                            error = ""; load(); refresh(true);
                        } }).setNegativeButton("Zurück", null).show();
                } });
            } }).start();
        } });
    }

    /** Reads the whole stream, refusing more than limit bytes. */
    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) { if (out.size() + n > limit) throw new IOException("Too large"); out.write(buffer, 0, n); }
        return out.toByteArray();
    }
}
