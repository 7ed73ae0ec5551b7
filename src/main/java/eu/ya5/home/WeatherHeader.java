/*
 * Builds the home-screen weather header: an icon with temperature and condition text, plus a grid
 * of two rows of four cells in any mode other than "current". Each cell holds a label, a small
 * icon and a value. The constructor creates every view once and calls update, which fills them
 * from the widget's forecast and can be called again to refresh. Cell views sit in three parallel
 * lists in row-major order, so index i in labels, icons and values is one cell. Focus highlights
 * the header, and a click or the stored tag opens the widget's menu.
 */
package eu.ya5.home;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class WeatherHeader extends LinearLayout {
    final MainActivity activity;
    final WeatherWidget weather;
    final TextView temperature;
    final TextView condition;
    final WeatherArt hero;
    final ArrayList<WeatherArt> icons = new ArrayList<WeatherArt>();
    final ArrayList<TextView> labels = new ArrayList<TextView>();
    final ArrayList<TextView> values = new ArrayList<TextView>();
    final String mode;

    WeatherHeader(MainActivity a, WeatherWidget w) {
        super(a); activity = a; weather = w;
        mode = WeatherSlots.mode(w.p.getString("weatherHeader", "current"));
        setGravity(Gravity.CENTER);
        // Sitz am Home-Screen: das Wetter ist Menüzugang, nicht nur Anzeige.
        setFocusable(true); setFocusableInTouchMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false); setClipToPadding(false);
        // Any mode but "current" uses the narrower hero sizes and adds the slot grid.
        boolean compact = !mode.equals("current");

        LinearLayout heroRow = new LinearLayout(a);
        heroRow.setGravity(Gravity.CENTER_VERTICAL);
        // The index stays −1 until update sets the current entry.
        this.hero = new WeatherArt(a, w.data, -1, false);
        heroRow.addView(this.hero, new LayoutParams(a.d(compact ? 88 : 120), a.d(90)));
        LinearLayout text = new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams tp = new LayoutParams(a.d(compact ? 78 : 112), LayoutParams.WRAP_CONTENT);
        tp.leftMargin = a.d(compact ? 4 : 10); heroRow.addView(text, tp);
        temperature = text("", compact ? 35 : 42);
        temperature.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        condition = text("", compact ? 11 : 14); condition.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.addView(temperature);
        LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cp.topMargin = a.d(3); text.addView(condition, cp);
        addView(heroRow, new LayoutParams(a.d(compact ? 174 : 242), a.d(96)));

        if (compact) {
            LinearLayout grid = new LinearLayout(a); grid.setOrientation(LinearLayout.VERTICAL);
            LayoutParams gp = new LayoutParams(a.d(300), a.d(94)); gp.leftMargin = a.d(8);
            addView(grid, gp);
            // Eight cells are built, so update needs slot arrays of at most eight entries.
            for (int row = 0; row < 2; row++) {
                LinearLayout line = new LinearLayout(a);
                grid.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
                for (int col = 0; col < 4; col++) {
                    LinearLayout cell = new LinearLayout(a); cell.setOrientation(LinearLayout.VERTICAL);
                    cell.setGravity(Gravity.CENTER);
                    TextView label = text("", 9); label.setGravity(Gravity.CENTER); labels.add(label);
                    cell.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, a.d(13)));
                    LinearLayout value = new LinearLayout(a); value.setGravity(Gravity.CENTER);
                    WeatherArt art = new WeatherArt(a, w.data, -1, false); icons.add(art);
                    // The icon box shrinks in details mode, and the value text shrinks in days
                    // mode.
                    value.addView(art, new LayoutParams(a.d(mode.equals("details") ? 17 : 25), a.d(27)));
                    TextView valueText = text("", mode.equals("days") ? 10 : 11); valueText.setGravity(Gravity.CENTER);
                    values.add(valueText); value.addView(valueText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                    cell.addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, a.d(28)));
                    line.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                }
            }
        }

        setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                // Focus tints the temperature and scales the whole header by 2 % over 140 ms;
                // losing focus restores both.
                temperature.setTextColor(focused ? UiTheme.accent(activity, 0xffffce87)
                    : UiTheme.color(activity, Color.WHITE));
                v.animate().scaleX(focused ? 1.020f : 1).scaleY(focused ? 1.020f : 1)
                    .setDuration(140).start();
            }
        });
        setOnClickListener(new OnClickListener() { public void onClick(View v) { weather.menu(); } });
        // The menu action is also kept as a Runnable in the tag, so code holding this view can run
        // it without a click.
        setTag(new Runnable() { public void run() { weather.menu(); } });
        // This runs last, after every cell view exists, because update indexes the lists.
        update();
    }

    TextView text(String value, int sp) {
        TextView tv = activity.label(value, sp); tv.setGravity(Gravity.LEFT); tv.setIncludeFontPadding(false);
        // The drop shadow is added only outside the light theme.
        if (!UiTheme.light(activity))
            tv.setShadowLayer(activity.d(2), 0, activity.d(1), Color.BLACK);
        return tv;
    }

    void update() {
        DwdForecast f = weather.data; long now = System.currentTimeMillis();
        // n is −1 when there is no data or no entry for now, and then placeholders are shown.
        int n = f == null ? -1 : f.next(now);
        temperature.setText(n < 0 ? "–°" : f.temp(n).replace(" °C", "°"));
        String cond = n < 0 ? (weather.loading ? "Wetter lädt …" : "Wetter öffnen") : f.condition(n);
        // Data counts as saved when the widget reports an error or the station's cache is older
        // than 21600000 ms, i.e. 6 hours. A cache modified 7 hours ago therefore adds " ·
        // gespeichert".
        boolean copy = f != null && (!weather.error.isEmpty() || now - weather.cache(weather.station).lastModified() > 21600000);
        condition.setText(cond + (copy ? " · gespeichert" : "")); hero.forecast = f; hero.index = n; hero.invalidate();
        setContentDescription(temperature.getText() + ". " + cond + ". OK öffnet das Wettermenü.");
        // Current mode has no grid, so the lists are empty and the slot filling is skipped.
        if (mode.equals("current")) return;
        WeatherSlots.Slot[] slots = mode.equals("hours") ? WeatherSlots.hours(f, now)
            : mode.equals("days") ? WeatherSlots.days(f, now) : WeatherSlots.details(f, now);
        for (int i = 0; i < slots.length; i++) {
            WeatherSlots.Slot slot = slots[i]; labels.get(i).setText(slot.label); values.get(i).setText(slot.value);
            // In details mode the columns get sun, night, rain and cloud for columns 0 to 3,
            // whatever the entry; other modes clear forcedIcon.
            WeatherArt art = icons.get(i); art.forecast = f; art.index = slot.index;
            // Im Detailmodus bekommt jede Spalte ein festes Symbol.
            art.forcedIcon = mode.equals("details") ? (i % 4 == 2 ? "rain" : i % 4 == 3
                ? "cloud" : i % 4 == 0 ? "sun" : "night") : null;
            // INVISIBLE rather than GONE keeps the cell layout when a slot has no forecast entry,
            // while details mode always shows its fixed icons.
            art.setVisibility(slot.index < 0 && !mode.equals("details") ? INVISIBLE : VISIBLE);
            art.invalidate();
            ((View) labels.get(i).getParent()).setContentDescription(slot.label + ". " + slot.value + ". " + slot.detail);
        }
    }
}
