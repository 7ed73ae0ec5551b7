/*
 * Classifies menu-key presses. press records a key-down and reports whether it follows a single
 * tap from the same device within GAP ms. release then returns NONE, SINGLE or DOUBLE. held and
 * cancelPending turn the current press into a non-tap.
 */
package eu.ya5.home;

// Double-press detection for the menu key.
final class MenuDoublePress {
    static final int NONE = 0, SINGLE = 1, DOUBLE = 2;
    static final long GAP = 350L, MAX_TAP = 500L;
    boolean down, second, longFired;
    long started, lastUp = -1L;
    int device, lastDevice;
    boolean press(long time, int repeatCount, int eventDevice) {
        if (down) return second;
        if (repeatCount != 0) return false;
        second = lastUp >= 0L && time >= lastUp && time - lastUp <= GAP && eventDevice == lastDevice; lastUp = -1L;
        down = true; longFired = false; started = time; device = eventDevice; return second;
    }
    int release(long time, boolean cancelled) {
        if (!down) return NONE;
        // Only a short press counts as a tap: down at 1000 and up at 1400 is a tap, while up at
        // 1600 exceeds MAX_TAP.
        boolean tap = !cancelled && !longFired && time >= started && time - started <= MAX_TAP;
        boolean wasSecond = second; down = false; second = false; longFired = false;
        if (!tap) { lastUp = -1L; return NONE; }
        if (wasSecond) { lastUp = -1L; return DOUBLE; }
        lastUp = time; lastDevice = device; return SINGLE;
    }
    void held() { longFired = true; lastUp = -1L; }
    void cancelPending() { lastUp = -1L; if (down) longFired = true; }
    void reset() { down = false; second = false; longFired = false; lastUp = -1L; }
}
