/*
 * The launcher's own version name from its package, for menu titles; empty if it can't be read.
 */
package eu.ya5.home;

import android.content.Context;

final class AppVersion {
    static String name(Context c) {
        try { String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; return name == null ? "" : name; }
        catch (Exception ignored) { return ""; }
    }
}
