/*
 * The status line texts: network reads the active network's transport, connections the Bluetooth
 * state and the number of paired devices. Without permission or hardware the texts say so.
 */
package eu.ya5.home;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

final class DeviceStatus {
    static String network(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network, or no capabilities for it, leads to "Kein Netzwerk".
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return "Kein Netzwerk";
            // Ethernet is checked first, so a network reporting both transports shows as LAN.
            String kind = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "LAN" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "WLAN" : "Netzwerk";
            // Only a validated network counts as online; otherwise it is merely connected.
            return kind + (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? " · online" : " · verbunden");
        } catch (SecurityException e) { return "Netzwerk"; }
    }
    static String connections(Context c) {
        BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        if (adapter == null) return "Kein Bluetooth";
        try {
            // Without the Bluetooth permission these calls throw SecurityException, and the plain
            // label is returned instead.
            if (!adapter.isEnabled()) return "Bluetooth aus";
            int paired = adapter.getBondedDevices().size();
            // The singular "Gerät" is used for exactly one paired device.
            return "Bluetooth an · " + paired + (paired == 1 ? " Gerät" : " Geräte");
        } catch (SecurityException e) { return "Bluetooth"; }
    }
}
