/*
 * Started by Android after the device restart (BOOT_COMPLETED); HomeControl.boot opens the chosen
 * start target when Home control and "Autostart beim Neustart" are on.
 */
package eu.ya5.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        HomeControl.boot(c);
    }
}
