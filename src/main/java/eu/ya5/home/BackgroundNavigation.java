/*
 * D-pad moves in the background grid of four cards per row. target returns the card a key moves
 * to, or index itself when the move would leave the grid (the caller then lets focus go to the
 * tabs above or the footer below). Down from a row above a shorter last row lands on its last card.
 */
package eu.ya5.home;

import android.view.KeyEvent;

final class BackgroundNavigation {
    static final int COLUMNS = 4;
    static int target(int index, int count, int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return index % COLUMNS > 0 ? index - 1 : index;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return index % COLUMNS < COLUMNS - 1 && index + 1 < count ? index + 1 : index;
            case KeyEvent.KEYCODE_DPAD_UP: return index >= COLUMNS ? index - COLUMNS : index;
            case KeyEvent.KEYCODE_DPAD_DOWN: return index + COLUMNS < count ? index + COLUMNS : index / COLUMNS < (count - 1) / COLUMNS ? count - 1 : index;
            default: return index;
        }
    }
}
