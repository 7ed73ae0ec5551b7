/*
 * The remote keys that open the key help: the TV / programme guide key and a help key, where the
 * device passes them on.
 */
package eu.ya5.home;

import android.view.KeyEvent;

final class RemoteHelpKeys {
    static boolean isHelp(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_TV || keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_HELP;
    }
}
