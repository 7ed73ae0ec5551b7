/*
 * "Bundesliga · Spieltag & Tabelle": a glass panel with the current matchday and the league table
 * from OpenLigaDB. Opened by menu gesture 2 (MainActivity, GlobalBackService), the OS menu and the
 * overlay shortcut; the "launcherBackdrop" extra puts a blurred home-screen snapshot behind the
 * panel. Both lists load on a background thread; the season is the year it started, so a date
 * before July belongs to the previous year. A failed load shows an error text. Back closes it.
 */
package eu.ya5.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out a header, a status line, two side-by-side cards (matches on the left, table on the
 * right) and a footer hint, then fills the cards once the background load returns.
 */
public final class BundesligaActivity extends Activity {
    static final String API = "https://api.openligadb.de/";
    float scale; ImageView backdrop; Bitmap image; TextView status; LinearLayout matches, table;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The same 960×540 reference as the other overlays.
        scale = Math.min(metrics.widthPixels / 960f, metrics.heightPixels / 540f);
        // The window is opaque in the theme colour, unlike the transparent info screens, so the
        // backdrop or this colour fills the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(UiTheme.color(this, 0xFF0F1829)));
        FrameLayout root = new FrameLayout(this);
        backdrop = new ImageView(this); backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (getIntent().getBooleanExtra("launcherBackdrop", false)) {
            Bitmap snapshot = MainActivity.backdropSnapshot();
            // Only the blurred copy is kept, so the snapshot is recycled right away. When blur is
            // off, blurred returns null and no backdrop image is set.
            if (snapshot != null) { image = OverlayStyle.blurred(this, snapshot); snapshot.recycle(); backdrop.setImageBitmap(image); }
        }
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(24), px(18), px(24), px(16)); panel.setBackground(OverlayStyle.panel(this, scale));
        root.addView(panel, new FrameLayout.LayoutParams(px(880), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        panel.addView(copy("YA5 OS " + AppVersion.name(this) + "  /  BUNDESLIGA", 11, 0xff91a6c2));
        panel.addView(copy("Bundesliga · Spieltag & Tabelle", 26, Color.WHITE));
        status = copy("Spieltag und Tabelle werden geladen …", 13, 0xffb5c4d8); status.setPadding(0, px(4), 0, px(12)); panel.addView(status);
        LinearLayout columns = new LinearLayout(this); panel.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both columns have equal weight, so matches and table split the panel width evenly.
        matches = column(columns); table = column(columns);
        panel.addView(copy("Zurück: schließen", 11, 0xffb5c4d8));
        setContentView(root);
        // The season is computed once on the UI thread, so the request and the displayed season
        // name agree.
        int season = season(System.currentTimeMillis());
        new Thread(() -> {
            try {
                // The matchday request has no season, so the server picks its current matchday.
                // The two requests run one after the other, and a failure in either, including bad
                // JSON, ends in the catch block.
                JSONArray day = new JSONArray(new String(WeatherOverlay.get(API + "getmatchdata/bl1", 2000000), "UTF-8"));
                JSONArray standings = new JSONArray(new String(WeatherOverlay.get(API + "getbltable/bl1/" + season, 2000000), "UTF-8"));
                // Results that arrive after the screen has closed are dropped, so views of a
                // destroyed activity are never touched.
                runOnUiThread(() -> { if (!isDestroyed()) show(day, standings, season); });
            } catch (Exception problem) {
                runOnUiThread(() -> { if (!isDestroyed()) status.setText("Bundesliga-Daten konnten nicht geladen werden. Bitte Internetverbindung prüfen."); });
            }
        }, "bundesliga").start();
    }

    static int season(long now) {
        Calendar date = Calendar.getInstance(); date.setTimeInMillis(now);
        // Calendar months are zero-based. For example, 15 March 2025 (month 2, before JULY) gives
        // 2024, and 1 August 2025 gives 2025.
        return date.get(Calendar.YEAR) - (date.get(Calendar.MONTH) < Calendar.JULY ? 1 : 0);
    }
    /**
     * The second year is shortened to two digits: 2024 gives "2024/25" and 2099 gives "2099/00".
     */
    static String seasonName(int season) { return season + "/" + String.format(Locale.ROOT, "%02d", (season + 1) % 100); }

    /**
     * An empty table means the server has no data for the season: only that is said. Matches show
     * the final (resultTypeID 2) score once there is one, otherwise the kickoff.
     */
    void show(JSONArray day, JSONArray standings, int season) {
        // Returning here also leaves the matches card empty.
        if (standings.length() == 0) { status.setText("Für die Saison " + seasonName(season) + " gibt es noch keine Tabelle."); return; }
        // The matchday name is taken from the first match's group.
        String group = day.length() > 0 ? day.optJSONObject(0).optJSONObject("group").optString("groupName") : "Kein Spieltag";
        status.setText(group + " · Saison " + seasonName(season));
        // Kickoff times are parsed as zone-less ISO timestamps and shown in a short German form.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT), out = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY);
        for (int i = 0; i < day.length(); i++) {
            JSONObject match = day.optJSONObject(i); String middle = null;
            JSONArray results = match.optJSONArray("matchResults");
            // If several results have type 2, the last one wins. A missing results array skips the
            // loop.
            for (int r = 0; results != null && r < results.length(); r++) {
                JSONObject result = results.optJSONObject(r);
                if (result.optInt("resultTypeID") == 2) middle = result.optInt("pointsTeam1") + ":" + result.optInt("pointsTeam2");
            }
            // A missing or unparsable kickoff shows a dash.
            if (middle == null) try { middle = out.format(in.parse(match.optString("matchDateTime"))); } catch (Exception unparsable) { middle = "–"; }
            // Both team names share the leftover width around a fixed 92-unit middle, aligned
            // towards it.
            row(matches, 24, new String[]{match.optJSONObject("team1").optString("teamName"), middle, match.optJSONObject("team2").optString("teamName")},
                    new int[]{0, 92, 0}, new int[]{Gravity.END, Gravity.CENTER, Gravity.START}, Color.WHITE);
        }
        int[] widths = {26, 0, 30, 44, 36}, gravities = {Gravity.START, Gravity.START, Gravity.END, Gravity.END, Gravity.END};
        row(table, 20, new String[]{"#", "Verein", "Sp.", "Diff.", "Pkt."}, widths, gravities, 0xff91a6c2);
        for (int i = 0; i < standings.length(); i++) {
            JSONObject team = standings.optJSONObject(i); int diff = team.optInt("goalDiff");
            // The rank comes from list order, not from a field. A positive difference gets a plus
            // sign: 12 gives "+12", while -3 and 0 stay as they are.
            row(table, 20, new String[]{(i + 1) + ".", team.optString("teamName"), String.valueOf(team.optInt("matches")),
                    (diff > 0 ? "+" : "") + diff, String.valueOf(team.optInt("points"))}, widths, gravities, Color.WHITE);
        }
    }

    /** One line of cells; a width of 0 shares the rest of the line. */
    void row(LinearLayout parent, int height, String[] cells, int[] widths, int[] gravities, int color) {
        LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < cells.length; i++) {
            TextView cell = copy(cells[i], 13, color); cell.setSingleLine(true); cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setGravity(gravities[i] | Gravity.CENTER_VERTICAL);
            // Width 0 becomes weight 1, so such a cell takes whatever the fixed cells leave.
            line.addView(cell, widths[i] == 0 ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(px(widths[i]), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Every line has the same scaled height, whatever its content.
        parent.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(height)));
    }
    LinearLayout column(LinearLayout parent) {
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(px(12), px(8), px(12), px(8)); column.setBackground(OverlayStyle.card(this, scale, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(px(4), px(4), px(4), px(8));
        parent.addView(column, params); return column;
    }
    TextView copy(String text, int size, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size)); view.setTextColor(OverlayStyle.ink(this, color)); return view; }
    int px(float dp) { return Math.round(dp * scale); }

    /**
     * The ImageView lets go of the bitmap before it is recycled, so it never draws a recycled
     * bitmap.
     */
    @Override public void onDestroy() { backdrop.setImageDrawable(null); if (image != null) { image.recycle(); image = null; } super.onDestroy(); }
}
