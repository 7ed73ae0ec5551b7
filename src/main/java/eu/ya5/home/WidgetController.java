/*
 * Shows a paged row of home-screen widgets that mixes built-in clock, date, connection-status and
 * weather tiles with Android app widgets hosted through AppWidgetHost. The order of the tiles
 * lives in a WidgetList that is saved as a pipe-joined string under "widgets", and each change
 * saves it and then calls activity.show(). Adding an app widget runs bind, then the system
 * permission activity (BIND) if it is needed, then the provider's configure activity (CONFIG) if
 * it has one, then finish. The allocated id is held in prefs so that result() can resume the
 * chain, and cancelPending() frees that id on any failure. render() builds the three cells of the
 * current page, and their menus reorder, resize, open or remove entries.
 */
package eu.ya5.home;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class WidgetController {
    /**
     * Request codes passed to startActivityForResult; result() uses them to claim only its own
     * activity results.
     */
    static final int BIND = 81;
    static final int CONFIG = 82;
    
    final MainActivity activity;
    final SharedPreferences prefs;
    final AppWidgetManager manager;
    final AppWidgetHost host;
    final WeatherWidget weather;
    final WidgetList items;
    /**
     * Device tiles built by the latest render(); refresh() rewrites their text, and render()
     * clears the list first so stale views are never updated.
     */
    final ArrayList<TextView> networkLabels = new ArrayList<TextView>();
    boolean listening = false;
    /**
     * Zero-based page index with three items per page; render() clamps it before use.
     */
    int page = 0;
    /**
     * The frame whose hosted widget currently holds focus inside it, or null; back() uses it to
     * hand focus back to the frame.
     */
    View activeWidget;
    
    WidgetController(MainActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
        AppWidgetManager manager = null;
        AppWidgetHost host = null;
        // If the platform throws here, manager and host stay null; later methods either check for
        // null or catch the resulting exception.
        try {
            manager = AppWidgetManager.getInstance(activity);
            host = new AppWidgetHost(activity, 105);
        } catch (Exception ignored) {}
        this.manager = manager;
        this.host = host;
        weather = new WeatherWidget(activity, prefs);
        // With nothing stored, the row starts with clock and calendar.
        items = WidgetList.parse(prefs.getString("widgets", "clock|calendar"));
    }
    
    void save() {
        prefs.edit().putString("widgets", items.encode()).apply();
    }
    
    void start() {
        if (host != null) {
            // listening only becomes true if startListening returns without throwing.
            try { host.startListening(); listening = true; }
            catch (Exception ignored) { listening = false; }
        }
    }
    
    void stop() {
        if (host != null) {
            try { host.stopListening(); }
            catch (Exception ignored) {}
        }
        listening = false;
    }
    
    /**
     * Built-in keys get fixed labels. Any other key is parsed as an app widget id, and a
     * non-numeric key, a null manager or an unknown id all end in the "not available" label.
     */
    String name(String key) {
        if (key.equals(WidgetList.CLOCK)) return "Uhr";
        if (key.equals(WidgetList.CALENDAR)) return "Kalenderdatum";
        if (key.equals(WidgetList.DEVICE)) return "Verbindungen";
        if (key.equals(WidgetList.WEATHER)) return "Wetter · DWD";
        try {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(Integer.parseInt(key));
            return info != null ? info.loadLabel(activity.getPackageManager()).toString() : "Widget nicht verfügbar";
        } catch (Exception ignored) { return "Widget nicht verfügbar"; }
    }
    
    void addBuiltin(String key) {
        // A key that is already present is not added again, but the page still jumps to the last
        // one: with 7 items, (7 - 1) / 3 = 2, the third page.
        if (!items.contains(key)) { items.add(key); save(); }
        page = Math.max(0, (items.size() - 1) / 3);
        activity.show();
    }
    
    void addMenu() {
        // The order of values must match the first four labels below, because the click index
        // picks from this array; index 4 opens the provider chooser instead.
        final String[] values = new String[]{WidgetList.CLOCK, WidgetList.CALENDAR, WidgetList.DEVICE, WidgetList.WEATHER};
        TvMenu.Builder dialog = new TvMenu.Builder(activity)
            .setTitle("Widget hinzufügen")
            .setItems(new String[]{
                "Uhr", "Kalenderdatum", "Verbindungen", "Wetter · Deutscher Wetterdienst",
                "Widget aus installierter App"
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    if (which < 4) addBuiltin(values[which]);
                    else chooseProvider(0);
                }
            })
            .setNegativeButton("Zurück", null);
        dialog.show();
    }
    
    void manage() { managePage(0); }
    
    void managePage(int slot) {
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("+ Widget hinzufügen");
        for (int i = 0; i < items.size(); i++) labels.add(name(items.get(i)));
        TvMenu.Builder dialog = new TvMenu.Builder(activity)
            .setTitle("Widgets verwalten")
            .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Row 0 is the add entry, so row n stands for items.get(n - 1).
                    if (which == 0) addMenu(); else menu(items.get(which - 1));
                }
            })
            .setNegativeButton("Zurück", null);
        dialog.show();
    }
    
    void chooseProvider(int slot) {
        final ArrayList<AppWidgetProviderInfo> providers = new ArrayList<AppWidgetProviderInfo>();
        // If the query throws or manager is null, the list stays empty and the explanatory message
        // is shown instead.
        try { if (manager != null) providers.addAll(manager.getInstalledProviders()); }
        catch (Exception ignored) {}
        TvMenu.Builder dialog;
        if (providers.isEmpty()) {
            dialog = new TvMenu.Builder(activity)
                .setTitle("Android-Widgets")
                .setMessage("Keine installierte App bietet ein Widget an, oder dieses Fire-TV-Gerät stellt den Widget-Dienst nicht bereit. Uhr, Kalender und Verbindungen funktionieren direkt. Wetter funktioniert direkt über das eingebaute DWD-Widget.")
                .setPositiveButton("OK", null);
        } else {
            // Sorts by label, ignoring case; providers is final and holds this sorted order, so a
            // click index maps straight to the matching provider in bind().
            Collections.sort(providers, new Comparator<AppWidgetProviderInfo>() {
                public int compare(AppWidgetProviderInfo a, AppWidgetProviderInfo b) {
                    return a.loadLabel(activity.getPackageManager()).toString()
                        .compareToIgnoreCase(b.loadLabel(activity.getPackageManager()).toString());
                }
            });
            ArrayList<String> labels = new ArrayList<String>();
            for (AppWidgetProviderInfo info : providers) labels.add(info.loadLabel(activity.getPackageManager()).toString());
            dialog = new TvMenu.Builder(activity)
                .setTitle("Widget auswählen")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) { bind(providers.get(which)); }
                })
                .setNegativeButton("Zurück", null);
        }
        dialog.show();
    }
    
    /**
     * Size bounds in dp, given both to a direct bind and to the system bind dialog: 240 to 400
     * wide and 90 to 160 high.
     */
    Bundle sizeOptions() {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 240);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 160);
        return options;
    }
    
    void bind(AppWidgetProviderInfo info) {
        if (host == null || manager == null) return;
        // Frees any half-finished id from an earlier attempt before allocating a new one.
        cancelPending();
        int id;
        try {
            id = host.allocateAppWidgetId();
            // commit() writes synchronously, so the pending id is stored before another activity
            // comes to the front and result() later reads it back.
            prefs.edit().putInt("pendingWidgetId", id).putString("pendingWidgetStage", "bind").commit();
            // A true result means binding is already allowed and the chain goes straight on to
            // configure; otherwise the system bind dialog is started and its answer comes back
            // through result() with BIND.
            if (manager.bindAppWidgetIdIfAllowed(id, info.provider, sizeOptions())) {
                configure(id);
            } else {
                Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, sizeOptions());
                activity.startActivityForResult(bind, BIND);
            }
        } catch (Exception e) {
            cancelPending();
            activity.toast("Dieses Gerät erlaubt das Hinzufügen von Android-Widgets nicht. Die eingebauten Widgets funktionieren weiterhin.");
        }
    }
    
    /**
     * A null info here means the id has no provider bound. If the provider declares a configure
     * activity, it is launched and its answer returns through result() with CONFIG; otherwise the
     * widget is finished at once.
     */
    void configure(int id) {
        try {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
            if (info == null) {
                cancelPending();
                activity.toast("Widget konnte nicht verbunden werden.");
                return;
            }
            if (info.configure != null) {
                prefs.edit().putString("pendingWidgetStage", "configure").commit();
                Intent config = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                activity.startActivityForResult(config, CONFIG);
            } else {
                finish(id);
            }
        } catch (Exception e) {
            cancelPending();
            activity.toast("Die Einrichtung dieses Widgets konnte nicht geöffnet werden.");
        }
    }
    
    /**
     * Confirms that the id still has a provider, then stores it as a decimal key, clears the
     * pending entries, saves and jumps to the last page. A missing provider cancels without a
     * message; an exception cancels with one.
     */
    void finish(int id) {
        try {
            AppWidgetProviderInfo info = manager == null ? null : manager.getAppWidgetInfo(id);
            if (info == null) { cancelPending(); return; }
        } catch (Exception ignored) {
            cancelPending();
            activity.toast("Das Widget ist nicht mehr verfügbar.");
            return;
        }
        String key = String.valueOf(id);
        if (!items.contains(key)) items.add(key);
        prefs.edit().remove("pendingWidgetId").remove("pendingWidgetStage").commit();
        save();
        page = Math.max(0, (items.size() - 1) / 3);
        activity.show();
    }
    
    void cancelPending() {
        // -1 marks that nothing is pending. Deleting the id releases it from the host, and both
        // pending entries are removed even when no id was stored.
        int id = prefs.getInt("pendingWidgetId", -1);
        if (id != -1 && host != null) {
            try { host.deleteAppWidgetId(id); }
            catch (Exception ignored) {}
        }
        prefs.edit().remove("pendingWidgetId").remove("pendingWidgetStage").commit();
    }
    
    boolean result(int request, int result, Intent data) {
        // Returns false for other request codes so the activity can handle them itself. Returns
        // true even when no id is pending, so the result is still treated as handled.
        if (request != BIND && request != CONFIG) return false;
        int id = prefs.getInt("pendingWidgetId", -1);
        if (id < 0) return true;
        // Cancel or failure frees the id and redraws. Success after BIND moves on to configure,
        // which may start CONFIG, and success after CONFIG finishes.
        if (result != MainActivity.RESULT_OK) {
            cancelPending();
            activity.show();
            return true;
        }
        if (request == BIND) configure(id);
        else finish(id);
        return true;
    }
    
    void remove(String key) {
        items.remove(key);
        try {
            // Clock, calendar and device keys are skipped. For the weather key, parseInt throws
            // and the catch absorbs it, so only numeric keys reach deleteAppWidgetId.
            if (host != null && !key.equals(WidgetList.CLOCK) && !key.equals(WidgetList.CALENDAR)
                && !key.equals(WidgetList.DEVICE)) host.deleteAppWidgetId(Integer.parseInt(key));
        } catch (Exception ignored) {}
        save();
        activity.show();
    }
    
    void menu(final String key) {
        // Weather has its own menu in WeatherWidget.
        if (key.equals(WidgetList.WEATHER)) {
            weather.legacyMenu();
            return;
        }
        // Indices for app widgets: 0 left, 1 right, 2 resize, 3 open app, 4 remove. Built-ins get
        // only left, right and remove, so their index 2 falls through to remove because external
        // is false.
        final boolean external = !key.equals(WidgetList.CLOCK)
            && !key.equals(WidgetList.CALENDAR) && !key.equals(WidgetList.DEVICE);
        TvMenu.Builder dialog = new TvMenu.Builder(activity)
            .setTitle(name(key))
            .setItems(external
                ? new String[]{"Nach links", "Nach rechts", "Größe ändern", "App öffnen", "Entfernen"}
                : new String[]{"Nach links", "Nach rechts", "Entfernen"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which < 2) {
                            int position = items.indexOf(key);
                            // Swaps the key with its neighbour and moves to the target's page:
                            // target 4 gives page 4 / 3 = 1. At either end nothing changes and no
                            // redraw happens.
                            int target = which == 0 ? position - 1 : position + 1;
                            if (target >= 0 && target < items.size()) {
                                Collections.swap(items, position, target);
                                save();
                                page = target / 3;
                                activity.show();
                            }
                        } else if (external && which != 4) {
                            if (which == 2) {
                                // The chosen height goes into one shared "widgetHeight"
                                // preference, which render() uses for the whole row, not only for
                                // this widget.
                                final int[] dp = new int[]{84, 112, 144};
                                new TvMenu.Builder(activity)
                                    .setTitle("Widget-Zeilenhöhe")
                                    .setItems(new String[]{"Kompakt", "Normal", "Groß"},
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int choice) {
                                            prefs.edit().putInt("widgetHeight", dp[choice]).apply();
                                            activity.show();
                                        }
                                    })
                                    .setNegativeButton("Zurück", null)
                                    .show();
                            } else {
                                try {
                                    AppWidgetProviderInfo info = manager.getAppWidgetInfo(Integer.parseInt(key));
                                    Intent open = activity.getPackageManager()
                                        .getLaunchIntentForPackage(info.provider.getPackageName());
                                    // Falls back to the leanback launch intent for apps that can
                                    // only be started from a TV launcher. A non-numeric key or
                                    // missing info throws and ends in the toast.
                                    if (open == null) open = activity.getPackageManager()
                                        .getLeanbackLaunchIntentForPackage(info.provider.getPackageName());
                                    if (open != null) activity.startActivity(open);
                                    else activity.toast("Die Widget-App hat keine eigene Startseite.");
                                } catch (Exception ignored) {
                                    activity.toast("Widget-App ist nicht verfügbar.");
                                }
                            }
                        } else {
                            remove(key);
                        }
                    }
                })
            .setNegativeButton("Zurück", null);
        dialog.show();
    }
    
    /**
     * Updates the weather tile and rewrites each device tile with the network line and the
     * connections line.
     */
    void refresh() {
        weather.refresh(false);
        for (TextView text : networkLabels) {
            text.setText(DeviceStatus.network(activity) + "\n" + DeviceStatus.connections(activity));
        }
    }
    
    void render(LinearLayout parent) {
        // Clears both label lists so that refresh() only touches views made in this pass; with no
        // items, nothing is added to parent.
        networkLabels.clear();
        weather.labels.clear();
        activeWidget = null;
        if (items.isEmpty()) return;
        page = items.clampPage(page);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row height is stored in dp (112 by default) and converted with activity.d.
        int rowHeight = prefs.getInt("widgetHeight", 112);
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(rowHeight)));
        if (items.size() > 3) {
            row.addView(activity.button("‹", new Runnable() { public void run() {
                // (size + 2) / 3 is the page count, rounded up. With 7 items there are 3 pages,
                // and from page 0 the back arrow gives (0 - 1 + 3) % 3 = 2, wrapping to the last
                // page.
                page = (page - 1 + (items.size() + 2) / 3) % ((items.size() + 2) / 3);
                activity.show();
            }}), new LinearLayout.LayoutParams(activity.d(34), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Shows items page*3 up to page*3+2. With 5 items, page 1 shows indices 3 and 4.
        for (int n = page * 3; n < Math.min(items.size(), page * 3 + 3); n++) {
            final String key = items.get(n);
            FrameLayout frame = new FrameLayout(activity);
            activity.focus(frame);
            frame.setPadding(activity.d(10), activity.d(5), activity.d(10), activity.d(5));
            // Blocks focus to children so that D-pad focus lands on the frame itself; a click
            // unblocks it for app widgets that have focusable content.
            frame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            frame.setContentDescription(name(key) + ". Menü-Taste zum Bearbeiten.");
            View view;
            if (key.equals(WidgetList.CLOCK) || key.equals(WidgetList.CALENDAR)) {
                TextClock clock = new TextClock(activity);
                clock.setTextColor(UiTheme.color(activity, Color.WHITE));
                if (!UiTheme.light(activity)) clock.setShadowLayer(activity.d(2), 0, activity.d(1), Color.BLACK);
                clock.setGravity(Gravity.CENTER);
                clock.setTextSize((key.equals(WidgetList.CLOCK) ? 38 : 21) * activity.unit);
                clock.setFormat12Hour(key.equals(WidgetList.CLOCK) ? "HH:mm" : "EEEE\nd. MMMM yyyy");
                // Both formats are the same pattern, so the clock shows 24-hour time whatever the
                // device setting.
                clock.setFormat24Hour(clock.getFormat12Hour());
                view = clock;
            } else if (key.equals(WidgetList.WEATHER)) {
                view = weather.view();
            } else if (key.equals(WidgetList.DEVICE)) {
                TextView label = activity.label("", 17);
                label.setMaxLines(2);
                networkLabels.add(label);
                view = label;
            } else {
                try {
                    int id = Integer.parseInt(key);
                    AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
                    // A missing info, or a null manager or host, ends in the catch and shows a
                    // placeholder that can still be removed through the menu.
                    if (info == null) throw new Exception();
                    final AppWidgetHostView hosted = host.createView(activity, id, info);
                    hosted.setAppWidget(id, info);
                    hosted.setPadding(0, 0, 0, 0);
                    // Report the actual cell size in dp to the widget whenever it changes.
                    hosted.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int width = right - left;
                            int height = bottom - top;
                            // Skips zero sizes and sizes that did not change, then converts pixels
                            // to dp and reports the same value as minimum and maximum: 480 px at
                            // density 2 becomes 240 dp.
                            if (width <= 0 || height <= 0
                                || width == oldRight - oldLeft && height == oldBottom - oldTop) return;
                            float density = activity.getResources().getDisplayMetrics().density;
                            int dpWidth = (int) (width / density);
                            int dpHeight = (int) (height / density);
                            hosted.updateAppWidgetSize(null, dpWidth, dpHeight, dpWidth, dpHeight);
                        }
                    });
                    view = hosted;
                } catch (Exception ignored) {
                    TextView missing = activity.label("Widget nicht verfügbar\nMenü: entfernen", 15);
                    missing.setMaxLines(2);
                    view = missing;
                }
            }
            frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { menu(key); return true; }
            });
            // The tag holds an action that opens this cell's menu.
            frame.setTag(new Runnable() { public void run() { menu(key); }});
            frame.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int code, KeyEvent e) {
                    // Reacts only to key-down, so the matching key-up does not open the menu a
                    // second time.
                    if (e.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_MENU) {
                        menu(key);
                        return true;
                    }
                    return false;
                }
            });
            frame.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Built-in tiles open their menu on click. App widgets unblock focus and move
                    // it to the first focusable child, recording the frame so back() can leave it
                    // again; a widget with nothing focusable opens the menu instead.
                    if (key.equals(WidgetList.CLOCK) || key.equals(WidgetList.CALENDAR)
                        || key.equals(WidgetList.DEVICE) || key.equals(WidgetList.WEATHER)) {
                        menu(key);
                        return;
                    }
                    frame.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    View child = firstFocusable(frame);
                    if (child != null) {
                        activeWidget = frame;
                        child.requestFocus();
                    } else {
                        menu(key);
                    }
                }
            });
            // Zero width with weight 1 makes the cells share the row width equally.
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            cell.setMargins(activity.d(5), activity.d(5), activity.d(5), activity.d(5));
            row.addView(frame, cell);
        }
        if (items.size() > 3) {
            row.addView(activity.button("›", new Runnable() { public void run() {
                // Going forward from the last page wraps to page 0.
                page = (page + 1) % ((items.size() + 2) / 3);
                activity.show();
            }}), new LinearLayout.LayoutParams(activity.d(34), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Fills the new device labels and the weather tile right after the views are built.
        refresh();
    }
    
    /**
     * Depth-first search in child order; a focusable, visible child is returned before anything
     * nested inside it. A ViewGroup that is not itself returned is still searched.
     */
    View firstFocusable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.isFocusable() && child.getVisibility() == View.VISIBLE) return child;
            if (child instanceof ViewGroup) {
                View nested = firstFocusable((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }
    
    /**
     * Returns false when no widget interior has focus, so the caller can handle back as usual.
     * Otherwise it blocks descendant focus again and puts focus back on the frame.
     */
    boolean back() {
        if (activeWidget == null) return false;
        ((ViewGroup) activeWidget).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        activeWidget.requestFocus();
        activeWidget = null;
        return true;
    }
}
