/*
 * Filters back-key events for an overlay. event returns true only for an up whose time equals the
 * recorded time of a first, non-repeated down at or after shownAt, and only when it is not a long
 * press. Every up clears started.
 */
package eu.ya5.home;

import android.view.KeyEvent;

// A press that started before the overlay was shown is ignored; one started on
// the overlay closes it once.
final class OverlayBackPress {
    final long shownAt; long started = -1L;
    OverlayBackPress(long shownAt) { this.shownAt = shownAt; }
    boolean event(int action, int repeat, long time, boolean longPress) {
        if (action == KeyEvent.ACTION_DOWN) {
            if (repeat == 0) started = time < shownAt ? -1L : time;
            return false;
        }
        if (action != KeyEvent.ACTION_UP) return false;
        boolean close = started >= shownAt && started == time && !longPress;
        started = -1L; return close;
    }
}
