/*
 * Classifies back-key presses, like MenuDoublePress does for the menu key. press records a
 * key-down and returns true when it finds an earlier single tap that is still pending but past GAP
 * or from another device: that back is due now. release returns 1 (back now: a press longer than a
 * tap), 2 (double tap), 3 (held LONG ms), 4 (single tap, pending for GAP ms) or 0 (cancelled).
 * takePending and expire hand out a pending single tap once.
 */
package eu.ya5.home;

final class BackDoublePress {
    static final long GAP = 350L, MAX_TAP = 500L, LONG = 800L;
    boolean down, second;
    long started, lastUp = -1L;
    int device, lastDevice;
    boolean press(long time, int eventDevice) {
        if (down) return false;
        boolean due = false;
        if (lastUp >= 0L) {
            second = eventDevice == lastDevice && time >= lastUp && time - lastUp <= GAP;
            due = !second; lastUp = -1L;
        } else second = false;
        down = true; started = time; device = eventDevice; return due;
    }
    int release(long time, boolean cancelled) {
        if (!down) return 0;
        boolean wasSecond = second; down = false; second = false;
        if (cancelled) return 0;
        long length = time - started;
        if (length >= LONG) return 3;
        if (length > MAX_TAP) return 1;
        if (wasSecond) return 2;
        lastUp = time; lastDevice = device; return 4;
    }
    boolean takePending() { if (lastUp < 0L) return false; lastUp = -1L; return true; }
    boolean expire(long now) { if (lastUp < 0L || now - lastUp < GAP) return false; lastUp = -1L; return true; }
    void reset() { down = false; second = false; lastUp = -1L; }
}
