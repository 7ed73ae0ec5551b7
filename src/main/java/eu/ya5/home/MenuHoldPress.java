/*
 * Reports a press that is still down, not cancelled, not yet fired and held at least LONG ms.
 */
package eu.ya5.home;

final class MenuHoldPress {
    static final long LONG = 800L;
    static boolean held(boolean down, boolean alreadyFired, boolean cancelled, long started, long time) {
        return down && !alreadyFired && !cancelled && time >= started && time - started >= LONG;
    }
}
