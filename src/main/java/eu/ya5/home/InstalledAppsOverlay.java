/*
 * Shows a dialog that lists every installed package as a four-column grid of focusable cards. Each
 * card has an icon, a label and a status text that is refreshed every five seconds. show() builds
 * the dialog, then loads and sorts the packages on a background thread and posts them to the
 * main-thread handler, which fills packages and calls render. render builds the cards, links D-pad
 * focus between them and the dialog buttons, and starts tick, which calls refresh until the dialog
 * is dismissed. details is kept index for index with packages, so refresh writes each status by
 * position.
 */
package eu.ya5.home;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class InstalledAppsOverlay {
    final MainActivity activity;
    /**
     * Sorted package list, filled only on the main thread; render and refresh both walk it by
     * index.
     */
    final ArrayList<PackageInfo> packages = new ArrayList<>();
    final ArrayList<TextView> details = new ArrayList<>();
    /**
     * Handler on the main looper that carries the loader result and the repeating tick; the
     * dismiss listener clears everything queued on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<View> cards = new ArrayList<>();
    TvMenu.Surface dialog;
    ScrollView scroll;
    /**
     * Set by the dismiss listener and checked by every posted callback, so a load or refresh that
     * finishes late changes nothing once the dialog is gone.
     */
    boolean closed;
    String selected = "";

    InstalledAppsOverlay(MainActivity activity) { this.activity = activity; }

    void show() {
        scroll = new ScrollView(activity);
        scroll.setClipToPadding(false);
        scroll.setPadding(activity.d(6), activity.d(6), activity.d(6), activity.d(6));
        scroll.setFillViewport(true);
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        content.addView(TvMenu.text(activity, "Installierte Apps werden geladen …", 16, Color.WHITE));

        dialog = new TvMenu.Builder(activity).setTitle("Installierte Apps").setSection("APP-VERWALTUNG")
                .setMessage("● läuft / im Speicher · ○ nicht aktiv · ? Status unbekannt · UPDATE: neue YA5-Version")
                .setHint("Pfeiltasten: scrollen · OK / ☰: App-Aktionen · Play / Zurück: schließen")
                .setView(scroll).setViewHeight(294).setPositiveButton("Hintergrundapps stoppen", (d, w) -> activity.stopBackgroundApps())
                .setNegativeButton("Zurück", null).create();
        activity.taskOverlay = dialog;
        // installedOverlay is cleared only when it still points to this instance, so a newer
        // overlay stored there is left untouched.
        dialog.setOnDismissListener(d -> { closed = true; handler.removeCallbacksAndMessages(null); if (activity.installedOverlay == this) activity.installedOverlay = null; });
        dialog.show();
        // The comparator calls name, which loads labels from the package manager, so the sort runs
        // on this thread together with the query.
        new Thread(() -> {
            final List<PackageInfo> installed;
            try { installed = activity.getPackageManager().getInstalledPackages(0); }
            catch (Exception e) { handler.post(() -> { if (!closed) { content.removeAllViews(); content.addView(TvMenu.text(activity, "App-Liste konnte nicht geladen werden. Bitte erneut öffnen.", 16, Color.WHITE)); } }); return; }
            // Sorting ignores case and uses the same display name as the cards, so a custom name
            // also decides the position.
            Collections.sort(installed, (left, right) -> name(left).compareToIgnoreCase(name(right)));
            // The closed check keeps a load that finishes after dismissal from rendering into a
            // closed dialog.
            handler.post(() -> { if (closed) return; packages.addAll(installed); render(content); });
        }, "YA5-Installed-Apps").start();
    }

    String name(PackageInfo pkg) {
        // A stored name under the package's key overrides the system label. The label is loaded as
        // the default argument, so if that load throws, the raw package name is returned.
        try { return activity.p.getString("name:" + pkg.packageName, pkg.applicationInfo.loadLabel(activity.getPackageManager()).toString()); }
        catch (Exception ignored) { return pkg.packageName; }
    }

    /**
     * Reuses the activity's own App entry for the package when one exists; otherwise a new App is
     * built whose icon stays null if loading it fails.
     */
    MainActivity.App app(PackageInfo pkg) {
        for (MainActivity.App app : activity.apps) if (app.id.equals(pkg.packageName)) return app;
        Drawable icon = null;
        try { icon = pkg.applicationInfo.loadIcon(activity.getPackageManager()); } catch (Exception ignored) {}
        return new MainActivity.App(pkg.packageName, name(pkg), icon);
    }

    void render(LinearLayout content) {
        // Clearing details and cards keeps their indexes aligned with packages, which refresh and
        // the focus links rely on.
        content.removeAllViews(); details.clear(); cards.clear();
        LinearLayout row = null;
        ArrayList<MainActivity.App> shownApps = new ArrayList<>();
        for (int index = 0; index < packages.size(); index++) {
            PackageInfo pkg = packages.get(index); MainActivity.App app = app(pkg); shownApps.add(app);
            // A new row starts at every fourth package: indexes 0 to 3 fill the first row and 4 to
            // 7 the second.
            if (index % 4 == 0) { row = new LinearLayout(activity); content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(146))); }
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(activity.d(10), activity.d(8), activity.d(10), activity.d(6));
            card.setId(View.generateViewId()); card.setFocusable(true); card.setFocusableInTouchMode(true); card.setBackground(TvMenu.card(activity, false));
            ImageView icon = new ImageView(activity); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setImageDrawable(app.image); card.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(53)));
            TextView label = TvMenu.text(activity, app.name, 14, Color.WHITE); label.setMaxLines(1); label.setEllipsize(TextUtils.TruncateAt.END); card.addView(label);
            TextView status = TvMenu.text(activity, "", 10, 0xffc5d6e9); status.setMaxLines(4); status.setEllipsize(TextUtils.TruncateAt.END); card.addView(status); details.add(status);
            // The action records the package, closes this dialog and then opens the activity's
            // task actions for the app.
            final Runnable action = () -> { selected = pkg.packageName; dialog.dismiss(); activity.taskActions(app); }; card.setTag(action);
            card.setOnClickListener(v -> action.run()); card.setOnLongClickListener(v -> { action.run(); return true; });
            // On gaining focus, the package is stored in installedSelected so that a later render
            // focuses it again, and the card is scrolled into view with some extra space above and
            // below.
            card.setOnFocusChangeListener((v, has) -> { v.setBackground(TvMenu.card(activity, has)); v.setElevation(has ? activity.d(5) : 0); if (has) { activity.installedSelected = pkg.packageName; v.requestRectangleOnScreen(new Rect(0, -activity.d(6), v.getWidth(), v.getHeight() + activity.d(6)), false); } });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); params.setMargins(activity.d(4), activity.d(4), activity.d(4), activity.d(4)); row.addView(card, params); cards.add(card);
        }
        // Pads a partial last row with empty weighted views so its cards keep a quarter width.
        // With 10 packages, fill runs 2 and 3 and adds two spacers; with 8 it starts at 0 and adds
        // none.
        if (row != null) for (int fill = packages.size() % 4; fill > 0 && fill < 4; fill++) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        final Button stop = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button back = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        for (int index = 0; index < cards.size(); index++) {
            // Left and right stay inside the row, with the edge cards pointing to themselves, and
            // up stops at the top row. Down goes four ahead or falls to the back button: with 10
            // cards, index 5 goes down to 9 and index 6 to back.
            View card = cards.get(index); card.setNextFocusLeftId(cards.get(index % 4 == 0 ? index : index - 1).getId());
            card.setNextFocusRightId(cards.get(index % 4 == 3 || index + 1 == cards.size() ? index : index + 1).getId());
            card.setNextFocusUpId(cards.get(index < 4 ? index : index - 4).getId());
            card.setNextFocusDownId(index + 4 < cards.size() ? cards.get(index + 4).getId() : back.getId());
        }
        if (!cards.isEmpty()) {
            int firstIndex = 0;
            // The last package matching installedSelected wins; with no match, the first card gets
            // focus.
            for (int index = 0; index < packages.size(); index++) if (packages.get(index).packageName.equals(activity.installedSelected)) firstIndex = index;
            // requestFocus is posted on the scroll view so it runs after the new cards are laid
            // out; both buttons move up to that card.
            final View first = cards.get(firstIndex); stop.setNextFocusUpId(first.getId()); back.setNextFocusUpId(first.getId()); scroll.post(first::requestFocus);
        }
        // tick runs whether or not tileUpdates exists, so status texts fill right away and then
        // every five seconds.
        if (activity.tileUpdates != null) activity.tileUpdates.refresh(shownApps); tick.run();
    }

    /**
     * Reschedules itself every 5000 ms until closed is set; the dismiss listener also removes any
     * pending run.
     */
    final Runnable tick = new Runnable() { public void run() { if (closed) return; refresh(); handler.postDelayed(this, 5000); } };

    void refresh() {
        if (closed) return;
        // Importance for each package from the running processes; a package listed in several
        // processes keeps the value of the last one seen.
        HashMap<String, Integer> importances = new HashMap<>();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes) if (process.pkgList != null) for (String pkg : process.pkgList) importances.put(pkg, process.importance);
        } catch (Exception ignored) {}
        boolean usageAllowed = false;
        // The uid lookup below is attempted only when the usage-stats app op is allowed for this
        // app.
        try { AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE); usageAllowed = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_ALLOWED; } catch (Exception ignored) {}
        for (int index = 0; index < packages.size(); index++) {
            PackageInfo pkg = packages.get(index); Integer value = importances.get(pkg.packageName);
            if (usageAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && am != null) try {
                // The method is looked up by reflection; any failure is ignored and the
                // process-based value is kept.
                Integer uidImportance = (Integer) ActivityManager.class.getMethod("getUidImportance", int.class).invoke(am, pkg.applicationInfo.uid);
                String[] siblings = activity.getPackageManager().getPackagesForUid(pkg.applicationInfo.uid);
                // An active uid importance is only attributed when the uid belongs to this package alone.
                if (uidImportance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE || (siblings != null && siblings.length == 1)) value = uidImportance;
            } catch (Exception ignored) {}
            // With no other information, a package marked FLAG_STOPPED is shown as not active by
            // treating it as 1000.
            try { if (value == null && (activity.getPackageManager().getApplicationInfo(pkg.packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) value = ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE; } catch (Exception ignored) {}
            // Bands: null is unknown, 1000 and up is not active, 400 to 999 is in memory, 100 or
            // less is active, and 101 to 399 is background; for example, 200 shows as background.
            String state = value == null ? "? Status unbekannt" : value >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE ? "○ Nicht aktiv" : value >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED ? "● Im Speicher" : value <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? "● Aktiv" : "● Im Hintergrund";
            // A non-empty update version from tileUpdates adds a flagged update line above the
            // version line; without tileUpdates there is none and the date is the install date.
            String update = activity.tileUpdates == null ? "" : activity.tileUpdates.version(pkg.packageName); if (!update.isEmpty()) update = "⚑ UPDATE " + update + "\n";
            // versionCode is shown when the package has no versionName.
            details.get(index).setText(update + "Version " + (pkg.versionName == null ? String.valueOf(pkg.versionCode) : pkg.versionName) + "\n" + (activity.tileUpdates == null ? "Installiert: " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(pkg.lastUpdateTime)) : activity.tileUpdates.installedDate(pkg)) + "\n" + state);
        }
    }
}
