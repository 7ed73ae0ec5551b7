/*
 * Tracks one press of a key across its down, repeat and up events. event returns true once, on the
 * up of a press whose first down it saw with the same key code, unless the press was cancelled;
 * a press that began elsewhere (its down went to another window) completes nothing.
 */
package eu.ya5.home;

import android.view.KeyEvent;

final class RemoteHelpPress {
    int key = -1;
    boolean event(int keyCode, int action, int repeat, boolean canceled) {
        if (action == KeyEvent.ACTION_DOWN) { if (repeat == 0) key = keyCode; return false; }
        if (action != KeyEvent.ACTION_UP) return false;
        boolean complete = key == keyCode && !canceled;
        key = -1; return complete;
    }
    void reset() { key = -1; }
}
