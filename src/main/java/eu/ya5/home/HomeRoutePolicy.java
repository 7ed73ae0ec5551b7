/*
 * Decides, for each window change, whether the home screen now shown should be replaced by the
 * target app. All times are uptime milliseconds. systemUntil blocks redirects while system windows
 * are active, amazonSession and amazonGrace let a deliberately opened home screen stay, lastNav
 * holds the last back or confirm key, and lastLaunch keeps launches at least 1200 ms apart.
 */
package eu.ya5.home;

/** Deterministic Home suppression for Amazon Fire TV window transitions. */
final class HomeRoutePolicy {
    boolean amazonSession;
    long systemUntil;
    long amazonGrace;

    String resolvedPackage = "com.amazon.tv.launcher";
    String resolvedClass = "com.amazon.tv.launcher.ui.HomeActivity";
    long lastNav = -1;
    long lastLaunch = -2000;
    String lastPackage = "";
    String lastClass = "";
    boolean homeVisible;

    boolean home(String pkg, String cls) {
        // Matches either the class found by HomeControl.resolve or the hard-coded defaults.
        return (pkg.equals(resolvedPackage) && cls.equals(resolvedClass))
                || (pkg.equals("com.amazon.tv.launcher")
                && cls.equals("com.amazon.tv.launcher.ui.HomeActivity"));
    }

    boolean shell(String pkg) {
        return pkg.equals("com.amazon.tv.launcher")
                || pkg.equals("com.amazon.tv.quicksettings.ui")
                || pkg.equals("com.amazon.tv.settings")
                || pkg.startsWith("com.amazon.tv.settings.");
    }

    void navigation(long at, int key) {
        if (key == android.view.KeyEvent.KEYCODE_BACK
                || key == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || key == android.view.KeyEvent.KEYCODE_ENTER) {
            lastNav = at;
        }
    }

    void settings(long at) {
        systemUntil = at + 2000;
    }

    void amazon(long at) {
        amazonSession = true;
        amazonGrace = at + 2500;
        systemUntil = 0;
    }

    void target(long at) {
        amazonSession = false;
        systemUntil = 0;
        lastLaunch = at;
    }

    boolean window(long at, String pkg, String cls, boolean enabled, String target) {
        // Must be computed before lastPackage and lastClass are overwritten below.
        boolean duplicate = pkg.equals(lastPackage) && cls.equals(lastClass);
        lastPackage = pkg;
        lastClass = cls;
        homeVisible = home(pkg, cls);
        if (pkg.equals(target) || pkg.equals("eu.ya5.home")) {
            amazonSession = false;
            return false;
        }
        if ((pkg.equals("com.amazon.tv.launcher")
                && cls.equals("com.amazon.tv.launcher.ui.SettingsActivity"))
                || pkg.equals("com.android.settings")
                || pkg.equals("com.amazon.tv.settings")
                || pkg.startsWith("com.amazon.tv.settings.")) {
            // min only shortens a window already open: after settings(1000), a settings window at
            // 1200 cuts systemUntil from 3000 to 1700. When systemUntil is 0 it stays 0.
            if (!cls.endsWith("hud.HudActivity")) systemUntil = Math.min(systemUntil, at + 500);
        }
        if (pkg.equals("com.amazon.tv.quicksettings.ui")
                || (shell(pkg) && cls.endsWith("hud.HudActivity"))) {
            systemUntil = Math.max(systemUntil, at + 2500);
            return false;
        }
        // Any app other than the shell packages or system UI ends the session.
        if (amazonSession && !shell(pkg) && !pkg.equals("com.android.systemui")) amazonSession = false;
        if (!enabled || !homeVisible || at < systemUntil) return false;
        if (amazonSession) {
            // Stay in Amazon Home while it settles after opening, on repeated events
            // and right after a back or confirm key press.
            boolean postLaunchSettling = at < amazonGrace;
            boolean stay = postLaunchSettling || duplicate
                    || (lastNav >= 0 && at - lastNav <= 900);
            if (stay) return false;
            amazonSession = false;
        }
        // The initial lastLaunch of -2000 lets the first event pass: at 0 the gap is 2000.
        if (at - lastLaunch < 1200) return false;
        lastLaunch = at;
        return true;
    }

    boolean backReturnsToTarget() {
        return amazonSession && homeVisible;
    }

    boolean retryAllowed(long at) {
        return homeVisible && !amazonSession && at >= systemUntil;
    }
}
