/*
 * Holds the Home-key redirect state in static fields and a private preferences file, and feeds
 * window and key events into one shared HomeRoutePolicy. It launches the chosen target when the
 * policy asks. A launch can arm delayed retries tied to the current generation, and any later
 * increment stops them. activate and rollback rewrite the secure accessibility-services list,
 * which needs PERMISSION, and the list as it was before the first change is saved for rollback.
 */
package eu.ya5.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.TreeMap;

final class HomeControl {
    static final String PERMISSION = "android.permission.WRITE_SECURE_SETTINGS";
    static final String GRANT = "pm grant eu.ya5.home " + PERMISSION;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("home-control", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    static boolean allowed(Context c) {
        return c.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

    static String target(Context c) {
        return prefs(c).getString("target", c.getPackageName());
    }

    static String services(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    static final HomeRoutePolicy policy = new HomeRoutePolicy();
    /**
     * Token for the retry chain: launchTarget with armRetry stores ++generation, and each pending
     * retry runs only while the value is unchanged, so any other increment cancels it.
     */
    static long generation;
    /**
     * Set before the lookup, so resolve runs once per process even if the lookup throws or finds
     * no match.
     */
    static boolean resolved;
    static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    static void resolve(Context c) {
        if (resolved) return;
        resolved = true;
        try {
            android.content.pm.ResolveInfo info =
                    c.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
            // Replaces the policy's default home class only when the resolved home activity
            // belongs to the hard-coded launcher package and its class name lacks "Resolver";
            // otherwise the defaults stay.
            if (info != null && info.activityInfo != null
                    && info.activityInfo.packageName.equals("com.amazon.tv.launcher")
                    && !info.activityInfo.name.contains("Resolver")) {
                policy.resolvedPackage = info.activityInfo.packageName;
                policy.resolvedClass = info.activityInfo.name;
            }
        } catch (RuntimeException ignored) {}
    }

    static void event(Context c, String packageName, String className, boolean home) {
        resolve(c);
        // enabled and home are folded into one flag, so the policy still records the last window
        // and session state while the feature is off.
        if (policy.window(SystemClock.uptimeMillis(), packageName, className,
                enabled(c) && home, target(c)))
            launchTarget(c, true);
        if (packageName.equals(target(c)) || packageName.equals(c.getPackageName()))
            generation++;
    }

    static void key(android.view.KeyEvent event) {
        // Only ACTION_DOWN is recorded; its event time uses the same uptime clock that the policy
        // compares against.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
            policy.navigation(event.getEventTime(), event.getKeyCode());
    }

    static void beforeSettings() {
        // Cancels any retry chain before settings open and gives the policy a 2000 ms window in
        // which the home screen is not redirected.
        generation++;
        policy.settings(SystemClock.uptimeMillis());
    }

    static void launchTarget(Context c, boolean armRetry) {
        Context a = c.getApplicationContext();
        String t = target(a);
        // Lookup order is this app's MainActivity for its own package, then the package's leanback
        // launch intent, then its ordinary launch intent, and finally MainActivity with a warning
        // toast.
        Intent i = t.equals(a.getPackageName()) ? new Intent(a, MainActivity.class)
                : a.getPackageManager().getLeanbackLaunchIntentForPackage(t);
        if (i == null) i = a.getPackageManager().getLaunchIntentForPackage(t);
        if (i == null) {
            lastStatus = "Startziel nicht installiert";
            android.widget.Toast.makeText(a,
                    "Home-Startziel nicht gefunden. YA5 OS wird geöffnet.",
                    android.widget.Toast.LENGTH_LONG).show();
            i = new Intent(a, MainActivity.class);
        }
        try {
            a.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            lastStatus = "Startziel aufgerufen";
        } catch (RuntimeException e) {
            lastStatus = "Start vom System verzögert";
        }
        if (armRetry) retry(a, ++generation, 1);
    }

    static void retry(Context a, long value, int attempt) {
        // Allows at most five follow-up launches 1200 ms apart, at about 1.2 s, 2.4 s and so on up
        // to 6.0 s; retry(…, 6) then returns at once. Any check that fails ends the chain without
        // rescheduling.
        if (attempt > 5) return;
        handler.postDelayed(() -> {
            if (value == generation && enabled(a) && policy.retryAllowed(SystemClock.uptimeMillis())) {
                launchTarget(a, false);
                retry(a, value, attempt + 1);
            }
        }, 1200);
    }

    static boolean back(Context c) {
        // Applies only while the policy reports the home screen inside a session opened by
        // amazon(); true means the key was handled here.
        if (enabled(c) && policy.backReturnsToTarget()) {
            // Clears the session and records a launch time, so the window event this launch causes
            // is not redirected again within 1200 ms; generation++ drops pending retries.
            policy.target(SystemClock.uptimeMillis());
            generation++;
            launchTarget(c, false);
            return true;
        }
        return false;
    }

    static void amazon(Context c) {
        // The policy is told before leaving, so the home window that follows gets the 2500 ms
        // grace instead of being redirected back.
        generation++;
        policy.amazon(SystemClock.uptimeMillis());
        // Prefers the accessibility service's global Home action, falling back to a HOME intent if
        // the service is not connected or the action fails.
        if (GlobalBackService.connected != null
                && GlobalBackService.connected.performGlobalAction(android.accessibilityservice
                        .AccessibilityService.GLOBAL_ACTION_HOME)) return;
        try {
            c.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            android.widget.Toast.makeText(c, "Amazon-Oberfläche konnte nicht geöffnet werden.",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    static String lastStatus = "Bereit";

    static boolean activate(MainActivity a) {
        if (!allowed(a)) {
            permission(a);
            return false;
        }
        String current = services(a);
        SharedPreferences p = prefs(a);
        // The pre-change list is saved only once, so repeated activations keep the original, and a
        // null list is stored as "". A failed commit aborts before anything is changed.
        if (!p.contains("previousServices")
                && !p.edit().putString("previousServices", current == null ? "" : current).commit()) {
            a.toast("Einrichtung konnte nicht gespeichert werden.");
            return false;
        }
        // The new list is the current one minus every PACKAGE entry, plus this app's service in
        // short form unless it is already listed in either full or short form.
        java.util.List<String> values = HomeServiceList.parse(HomeServiceList.pause(current));
        String ya5 = new ComponentName(a, GlobalBackService.class).flattenToString();
        String shortName = new ComponentName(a, GlobalBackService.class).flattenToShortString();
        boolean present = false;
        for (String item : values) present |= item.equals(ya5) || item.equals(shortName);
        if (!present) values.add(shortName);
        try {
            if (!Settings.Secure.putString(a.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, HomeServiceList.join(values))) {
                throw new SecurityException();
            }
            Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            if (!p.edit().putBoolean("enabled", true).commit()) throw new IllegalStateException();
            resolve(a);
            lastStatus = "Eigene Home-Steuerung aktiv";
            a.toast("YA5 übernimmt die Home-Taste. Home on Fire ist deaktiviert.");
            return true;
        } catch (RuntimeException e) {
            // The feature is switched off, and any PACKAGE entry from the list read before the
            // change is put back into the list now stored.
            p.edit().putBoolean("enabled", false).commit();
            try {
                Settings.Secure.putString(a.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        HomeServiceList.restore(services(a), current));
            } catch (RuntimeException ignored) {}
            a.toast("Einrichtung fehlgeschlagen. Freigabe in YA5 Connect prüfen.");
            return false;
        }
    }

    static void permission(MainActivity a) {
        new TvMenu.Builder(a).setTitle("Home-Steuerung einrichten")
                .setMessage("In YA5 Connect einmal ausführen: " + GRANT)
                .setItems(new String[]{"Freigabe erneut prüfen\nDanach kann YA5 die Home-Steuerung übernehmen"}, 
                         (d, w) -> { if (allowed(a)) menu(a); else permission(a); })
                .setNegativeButton("Zurück", null).show();
    }

    static String name(Context c) {
        try {
            return c.getPackageManager().getApplicationLabel(c.getPackageManager()
                    .getApplicationInfo(target(c), 0)).toString();
        } catch (Exception e) {
            return target(c);
        }
    }

    static void menu(MainActivity a) {
        String status = (enabled(a) ? "Home-Taste → " + name(a) : "Eigene Home-Steuerung aus")
                + " · Dienst: " + GlobalBackService.status(a);
        boolean fireHome = HomeServiceList.contains(services(a));
        new TvMenu.Builder(a).setTitle("YA5 · Home-Steuerung").setSection("FERNBEDIENUNG")
                .setMessage(status + (fireHome ? " · Home on Fire noch aktiv" : "") + " · " + lastStatus)
                .setItems(new String[]{
                        "Home-Steuerung übernehmen\nYA5-Dienst aktivieren und Home on Fire ablösen",
                        "Startziel: " + name(a) + "\nApp für die kurze Home-Taste auswählen",
                        "Autostart beim Neustart: " + (prefs(a).getBoolean("boot", true) ? "Ein" : "Aus")
                                + "\nGewähltes Startziel nach dem Geräte-Neustart öffnen",
                        "Amazon-Oberfläche öffnen\nZurück bringt dich von Amazon Home zum Startziel",
                        "Fire-TV-Einstellungen\nGerät, WLAN, Bild und Ton öffnen",
                        "Kopfhörer / Bluetooth\nBluetooth-Einstellungen öffnen",
                        "Home-Steuerung deaktivieren\nAmazon-Standard; globale YA5-Kürzel bleiben aktiv",
                        "Vorherige Home-Steuerung wiederherstellen\nGesicherte Home-on-Fire-Zuordnung zurückholen"},
                        (d, w) -> {
                            // Each index matches the item order above; after a failed activation
                            // the menu is not reopened, since activate has already shown a toast.
                            if (w == 0 && activate(a)) menu(a);
                            if (w == 1) choose(a);
                            if (w == 2) { prefs(a).edit().putBoolean("boot", !prefs(a).getBoolean("boot", true)).apply(); menu(a); }
                            if (w == 3) amazon(a);
                            if (w == 4) SystemAccess.open(a, false);
                            if (w == 5) SystemAccess.open(a, true);
                            // Disabling only clears the flag and cancels retries; the
                            // accessibility list is left as it is.
                            if (w == 6) { prefs(a).edit().putBoolean("enabled", false).commit(); generation++; menu(a); }
                            if (w == 7) rollback(a);
                        }).setNegativeButton("Zurück", null).show();
    }

    static void choose(MainActivity a) {
        // TreeMap keys and values iterate in the same key order, so labels[w] and packages[w]
        // below match. added lets each package through once, from its first activity, with the
        // leanback category searched first. This app is offered only under its fixed label, and
        // PACKAGE and the hard-coded launcher package are left out.
        TreeMap<String, String> apps = new TreeMap<>();
        apps.put("YA5 OS", a.getPackageName());
        PackageManager pm = a.getPackageManager();
        java.util.Set<String> added = new java.util.HashSet<>();
        added.add(a.getPackageName());
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String pkg = info.activityInfo.packageName;
                if (added.add(pkg) && !pkg.equals(HomeServiceList.PACKAGE)
                        && !pkg.equals("com.amazon.tv.launcher"))
                    apps.put(info.loadLabel(pm).toString() + " · " + pkg, pkg);
            }
        }
        String[] labels = apps.keySet().toArray(new String[0]);
        String[] packages = apps.values().toArray(new String[0]);
        new TvMenu.Builder(a).setTitle("Home-Taste · Startziel").setItems(labels, (d, w) -> {
            prefs(a).edit().putString("target", packages[w]).apply();
            menu(a);
        }).setNegativeButton("Zurück", null).show();
    }

    static void rollback(MainActivity a) {
        if (!allowed(a)) { permission(a); return; }
        String previous = prefs(a).getString("previousServices", null);
        if (previous == null) {
            a.toast("Keine vorherige Home-Steuerung gespeichert.");
            return;
        }
        // The flag is cleared and retries are cancelled before the write, so they stay off even if
        // restoring fails. restore puts the saved PACKAGE entry back near its old index but leaves
        // this app's service listed.
        prefs(a).edit().putBoolean("enabled", false).commit();
        generation++;
        try {
            if (!Settings.Secure.putString(a.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    HomeServiceList.restore(services(a), previous))) throw new SecurityException();
            a.toast("Vorherige Home-Steuerung wiederhergestellt.");
        } catch (RuntimeException e) {
            a.toast("Wiederherstellung benötigt die Freigabe in YA5 Connect.");
        }
        menu(a);
    }

    static void boot(Context c) {
        // Waits 2500 ms after this call and checks enabled again when the delay ends; the launch
        // arms the usual retries.
        if (enabled(c) && prefs(c).getBoolean("boot", true))
            handler.postDelayed(() -> { if (enabled(c)) launchTarget(c, true); }, 2500);
    }
}
