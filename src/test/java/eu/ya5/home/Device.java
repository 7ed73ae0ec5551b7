/*
 * Registers a fake app with Robolectric's shadow package manager. It sets the package version,
 * with versionName built from the code (7 gives "7.0"), and the label as the non-localized name.
 * It also adds a .Main activity with a MAIN and LEANBACK_LAUNCHER filter, so code that lists TV
 * launcher activities finds it.
 */
package eu.ya5.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/** Test helper: installs launchable apps into Robolectric's package manager, as a TV would have them. */
final class Device {
    static void install(String pkg, String label, int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg; info.versionCode = versionCode; info.versionName = versionCode + ".0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg; info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Installing the same package again does not add a second activity.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }
}
