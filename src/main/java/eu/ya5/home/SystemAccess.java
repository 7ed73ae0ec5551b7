/*
 * Opens a settings screen by trying a fixed list of intents in order and stopping at the first
 * that starts, with the list chosen by the bluetooth flag. If every attempt fails, a toast
 * describes the manual path instead.
 */
package eu.ya5.home;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

/** Öffnet die Systemeinstellungen oder die Bluetooth-Seite und probiert dafür mehrere Ziele nacheinander. */
final class SystemAccess {
  static void open(Context context, boolean bluetooth) {
    HomeControl.beforeSettings();
    Intent tvSettings = new Intent(Settings.ACTION_SETTINGS).setComponent(new ComponentName("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.SettingsActivity"));
    Intent[] attempts = bluetooth ? new Intent[]{new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),new Intent("com.amazon.tv.settings.CONTROLLERS_AND_BLUETOOTH"),tvSettings,new Intent(Settings.ACTION_SETTINGS)} : new Intent[]{tvSettings,new Intent(Settings.ACTION_SETTINGS),new Intent("com.amazon.tv.settings.OPEN_SETTINGS"),new Intent().setComponent(new ComponentName("com.amazon.tv.settings", "com.amazon.tv.settings.MainSettingsActivity"))};
    // NEW_TASK lets a context that is not an Activity start them, and a missing target or a
    // SecurityException moves on to the next intent. The pairing hint appears after whichever
    // target opened, including the generic fallback.
    for(Intent candidate:attempts) try { context.startActivity(candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); if(bluetooth)Toast.makeText(context,"Controller und Bluetooth-Geräte → Andere Bluetooth-Geräte → Kopfhörer auswählen",Toast.LENGTH_LONG).show(); return; } catch(ActivityNotFoundException | SecurityException ignored) {}
    Toast.makeText(context,"Einstellungen nicht direkt erreichbar. Home lange drücken → Einstellungen → Controller und Bluetooth-Geräte.",Toast.LENGTH_LONG).show();
  }
}
