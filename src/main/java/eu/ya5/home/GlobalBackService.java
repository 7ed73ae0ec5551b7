/*
 * Turns remote-control keys and window changes into system-wide back, menu and key-help behaviour
 * through the Android accessibility service. onKeyEvent sends back keys to BackDoublePress, menu
 * keys to MenuDoublePress and MenuHoldPress, and help keys to RemoteHelpPress. Delayed results run
 * as Handler runnables. Window-state events track the foreground package and the private and menu
 * context flags. A change of foreground app drops any pending delayed action. Two full-screen
 * accessibility overlays, the app-action panel and the key help, are added to the WindowManager.
 * openHelp closes the panel first, and the panel opens only after the help is closed.
 */
package eu.ya5.home;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

/** Systemweite Zurück-/Menütaste über die Android-Bedienungshilfe. */
public final class GlobalBackService extends AccessibilityService {
    /**
     * Set in onServiceConnected, and every overlay method uses it without a null check.
     */
    WindowManager windows;
    GlobalOverlayView overlay;
    RemoteHelpView help;
    /**
     * Read when the help closes: true reopens the action panel that the help was opened from.
     */
    boolean helpReturnsToMenu;
    final RemoteHelpPress helpPress = new RemoteHelpPress();
    /**
     * Static flags that other classes read. They are recomputed from window class names in
     * onAccessibilityEvent.
     */
    static boolean privateContext;
    static boolean menuContext;
    /**
     * The live instance, or null before connection and after onDestroy; status and the overlay
     * text check it.
     */
    static GlobalBackService connected;
    final MenuDoublePress menuDouble = new MenuDoublePress();
    /**
     * Posted 80 ms after a held menu release. Any non-menu key-down and any change of foreground
     * app cancel it before it runs.
     */
    final Runnable systemMenu = () -> {
        closeOverlay(); closeHelp(false); SystemAccess.open(this, false);
    };
    final Handler handler = new Handler();
    final BackDoublePress backDouble = new BackDoublePress();
    /**
     * Empty until the first window event from a package other than systemui; while empty, callers
     * fall back to this app's own package.
     */
    String foreground = "";
    /**
     * Posted 80 ms after a back release that BackDoublePress reports as result 3.
     */
    final Runnable heldMenu = () -> { closeHelp(false); openOverlay(); };
    /**
     * Posted 350 ms after a back release with result 4. It runs singleBack only if
     * backDouble.expire returns true for the current uptime.
     */
    final Runnable backSingle = () -> {
        if (backDouble.expire(SystemClock.uptimeMillis())) singleBack();
    };

    /**
     * Registers the static instance and asks for key filtering; without
     * FLAG_REQUEST_FILTER_KEY_EVENTS the system would not deliver keys to onKeyEvent. Event types
     * are narrowed to window-state changes. If getServiceInfo returns null, none of this is
     * applied.
     */
    @Override protected void onServiceConnected() {
        super.onServiceConnected(); connected = this; HomeControl.resolve(this);
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) { info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS; info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED; setServiceInfo(info); }
    }

    /**
     * Searches the colon-separated secure setting for this service, comparing against both the
     * full and the short flattened component name, ignoring case. A missing setting counts as
     * disabled.
     */
    static boolean enabled(Context c) {
        String enabled = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        String full = new ComponentName(c, GlobalBackService.class).flattenToString();
        if (enabled == null) return false;
        for (String item : enabled.split(":")) if (full.equalsIgnoreCase(item) || new ComponentName(c, GlobalBackService.class).flattenToShortString().equalsIgnoreCase(item)) return true;
        return false;
    }
    /**
     * A connected instance wins over the setting, so "enabled but not yet started" is shown only
     * while connected is null.
     */
    static String status(Context c) { return connected != null ? "Aktiv · systemweit" : enabled(c) ? "Freigegeben · Dienst startet" : "Nicht aktiv · nur im OS"; }

    /**
     * HomeControl receives every window-state event. Its last argument is true only when no
     * overlay or app activity of ours is showing. The tracking below is skipped entirely while any
     * of them is showing.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && e.getPackageName() != null)
            HomeControl.event(this, e.getPackageName().toString(), e.getClassName() == null ? "" : e.getClassName().toString(),
                    overlay == null && help == null && !RemoteHelpActivity.active && !GlobalActionsActivity.active && !AppInfoActivity.active);
        if (overlay != null || help != null || RemoteHelpActivity.active || GlobalActionsActivity.active
                || AppInfoActivity.active
                || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || e.getPackageName() == null) return;
        String packageName = e.getPackageName().toString();
        String className = e.getClassName() == null ? "" : e.getClassName().toString();
        // Leaving a package clears the private flag; within the same package the class name
        // decides. For example, ...PrivateActivity sets it, ...MainActivity clears it, and any
        // other class keeps the old value.
        if (!packageName.equals(foreground)) privateContext = false;
        if (className.contains("PrivateActivity")) privateContext = true;
        else if (className.endsWith("MainActivity")) privateContext = false;
        menuContext = className.contains("Dialog") || className.contains("TvMenu");
        // System UI windows neither replace the foreground package nor cancel pending presses.
        if (!packageName.equals("com.android.systemui")) {
            if (!foreground.equals(packageName)) {
                // Switching apps discards every pending delayed action and press state, so nothing
                // fires inside the newly opened app.
                handler.removeCallbacks(systemMenu); menuDouble.cancelPending();
                handler.removeCallbacks(backSingle); backDouble.reset(); handler.removeCallbacks(heldMenu);
            }
            foreground = packageName;
        }
    }

    /**
     * Cancels every posted runnable, resets all three press trackers and removes both overlays;
     * onDestroy reuses it.
     */
    @Override public void onInterrupt() { handler.removeCallbacks(heldMenu); handler.removeCallbacks(backSingle); handler.removeCallbacks(systemMenu); backDouble.reset(); helpPress.reset(); menuDouble.reset(); closeOverlay(); closeHelp(false); }

    /**
     * Returning true consumes the key. HomeControl sees every key first. Back is handled entirely
     * by backKey.
     */
    @Override protected boolean onKeyEvent(KeyEvent e) {
        HomeControl.key(e);
        if (e.getKeyCode() != KeyEvent.KEYCODE_MENU && e.getAction() == KeyEvent.ACTION_DOWN)
            handler.removeCallbacks(systemMenu);
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) { menuDouble.cancelPending(); return backKey(e); }
        // A different key pressed while a single back is still pending flushes that back at once,
        // so it takes effect before the new key.
        if (e.getAction() == KeyEvent.ACTION_DOWN && backDouble.takePending()) {
            handler.removeCallbacks(backSingle); singleBack();
        }
        if (e.getKeyCode() == KeyEvent.KEYCODE_MENU) return menuKey(e);
        menuDouble.cancelPending();
        // While the help activity is open, ordinary keys pass through to it.
        if (RemoteHelpActivity.active) return false;
        // Help keys are always consumed. When helpPress reports a completed press, it toggles the
        // help: closing restores the panel if the help came from it.
        if (RemoteHelpKeys.isHelp(e.getKeyCode())) {
            if (helpPress.event(e.getKeyCode(), e.getAction(), e.getRepeatCount(), e.isCanceled())) {
                if (help != null) closeHelp(helpReturnsToMenu); else openHelp(foreground.length() > 0 ? foreground : getPackageName(), overlay != null);
            }
            return true;
        }
        return false;
    }
    /**
     * Priority order: key help, action panel, app-info screen (plain global back), then
     * HomeControl. The global back action is used if HomeControl declines.
     */
    void singleBack() {
        if (help != null) closeHelp(helpReturnsToMenu);
        else if (overlay != null) closeOverlay();
        else if (AppInfoActivity.active) performGlobalAction(GLOBAL_ACTION_BACK);
        else if (!HomeControl.back(this)) performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * Every back event is consumed. Only the first non-repeated down registers a press, and if
     * press returns true, back acts immediately. On release: 4 waits 350 ms for a second press, 1
     * acts now, 2 opens the key help unless it is already showing, 3 opens the action panel after
     * 80 ms, and any other code does nothing.
     */
    boolean backKey(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (!backDouble.down && e.getRepeatCount() == 0) {
                boolean first = backDouble.press(e.getEventTime(), e.getDeviceId()); handler.removeCallbacks(backSingle); handler.removeCallbacks(heldMenu);
                if (first) singleBack();
            }
            return true;
        }
        if (e.getAction() == KeyEvent.ACTION_UP) {
            int result = backDouble.release(e.getEventTime(), e.isCanceled());
            if (result == 4) handler.postDelayed(backSingle, BackDoublePress.GAP);
            else if (result == 1) singleBack();
            else if (result == 2) {
                if (help == null && !RemoteHelpActivity.active)
                    openHelp(foreground.length() > 0 ? foreground : getPackageName(), overlay != null);
            }
            else if (result == 3) { handler.removeCallbacks(heldMenu); handler.postDelayed(heldMenu, 80L); }
            return true;
        }
        return true;
    }

    boolean menuKey(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) return menuDouble.press(e.getEventTime(), e.getRepeatCount(), e.getDeviceId());
        if (e.getAction() == KeyEvent.ACTION_UP) {
            // held is computed from the press state before release() is called on the same
            // tracker.
            boolean held = MenuHoldPress.held(menuDouble.down, menuDouble.longFired, e.isCanceled(), menuDouble.started, e.getEventTime());
            // Without a hold, the up is consumed only when it ends a second press; a plain single
            // menu press reaches the foreground app.
            boolean consume = menuDouble.second || held;
            if (held) menuDouble.held();
            int result = menuDouble.release(e.getEventTime(), e.isCanceled());
            if (held) { handler.removeCallbacks(systemMenu); handler.postDelayed(systemMenu, 80L); return true; }
            if (result == MenuDoublePress.DOUBLE) { openBundesliga(); return true; }
            return consume;
        }
        return false;
    }
    void openBundesliga() {
        // Computed before the overlays are closed, because closing sets overlay and help to null
        // and would make the check meaningless.
        boolean launcherBackdrop = foreground.equals(getPackageName()) && help == null && overlay == null
                && !RemoteHelpActivity.active && !GlobalActionsActivity.active
                && !AppInfoActivity.active;
        closeOverlay(); closeHelp(false); backDouble.reset(); handler.removeCallbacks(backSingle);
        handler.removeCallbacks(heldMenu); menuDouble.reset();
        try {
            startActivity(new Intent(this, BundesligaActivity.class)
                    .putExtra("launcherBackdrop", launcherBackdrop)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } catch (Exception problem) {
            // Start failures are caught so a missing activity only shows this message.
            Toast.makeText(this, "Bundesliga konnte nicht geöffnet werden. Bitte über das OS-Menü erneut versuchen.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing if the panel is already open. The panel fills the screen in a translucent
     * window. target is captured once, so every action refers to the app that was
     * in front when the panel opened.
     */
    void openOverlay() {
        if (overlay != null) return;
        final String target = foreground.length() > 0 ? foreground : getPackageName();
        try {
            Context themed = new ContextThemeWrapper(this, android.R.style.Theme_Material_NoActionBar);
            overlay = new GlobalOverlayView(themed, target, i -> action(i, target)); overlay.close = this::closeOverlay;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER; OverlayStyle.nativeBlur(this, params); windows.addView(overlay, params);
            overlay.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Focuses the first card so D-pad navigation works immediately.
            overlay.focus();
            // Über der eigenen Oberfläche dient ein unscharfes Abbild als Hintergrund.
            if (target.equals(getPackageName())) {
                Bitmap backdrop = MainActivity.backdropSnapshot();
                if (backdrop != null) { overlay.showBackdrop(backdrop); backdrop.recycle(); }
            }
        } catch (Exception e) {
            closeOverlay();
            Toast.makeText(this, "System-Overlay konnte nicht geöffnet werden. Bedienungshilfe prüfen.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Clears the field before removeView, so a nested call through the view's close callback finds
     * null. Removal errors are ignored, and dispose always frees the backdrop bitmap.
     */
    void closeOverlay() { if (overlay != null) { GlobalOverlayView old = overlay; overlay = null; try { windows.removeView(old); } catch (Exception ignored) {} old.dispose(); } }
    /**
     * Codes come from GlobalOverlayView: cards 0–5, glass row 6, key help 7, app info 8. 0 and 6
     * open MainActivity (6 with overlaySettings), 2 relaunches the target, 1 and 4 open its system
     * details page, and 5 just closes. 3 or any other code opens GlobalActionsActivity with action
     * 3.
     */
    void action(int which, String target) {
        if (which == 8) {
            try {
                Intent intent = new Intent(this, AppInfoActivity.class)
                        .putExtra("target", target)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                closeOverlay(); startActivity(intent);
            } catch (Exception problem) {
                Toast.makeText(this, "Die App-Info konnte nicht geöffnet werden.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // true makes closing the help reopen this panel.
        if (which == 7) { openHelp(target, true); return; }
        if (which == 5) { closeOverlay(); return; }
        try { Intent intent;
            if (which == 0 || which == 6) { intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); if (which == 6) intent.putExtra("overlaySettings", true); }
            else if (which == 2) { intent = getPackageManager().getLeanbackLaunchIntentForPackage(target); if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(target); if (intent == null) { Toast.makeText(this, "Diese App kann nicht direkt geöffnet werden.", Toast.LENGTH_LONG).show(); return; } }
            else if (which == 1 || which == 4) intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + target));
            else intent = new Intent(this, GlobalActionsActivity.class).putExtra("target", target).putExtra("action", 3);
            // The panel closes only once an intent exists; if no launch intent is found for code
            // 2, it stays open.
            closeOverlay(); startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception e) { Toast.makeText(this, "Aktion auf diesem Gerät nicht verfügbar.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Clears both overlays first, so at most one of our windows is added; the flag must be set
     * before the close lambda can run.
     */
    void openHelp(String target, boolean returnToMenu) {
        closeOverlay(); closeHelp(false); helpReturnsToMenu = returnToMenu;
        try {
            Context themed = new ContextThemeWrapper(this, android.R.style.Theme_Material_NoActionBar);
            // The lambda reads helpReturnsToMenu when it runs, not when it is created.
            help = new RemoteHelpView(themed, target); help.close = () -> closeHelp(helpReturnsToMenu);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER; OverlayStyle.nativeBlur(this, params); windows.addView(help, params);
            help.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            help.requestFocus();
        } catch (Exception e) {
            // Removes a half-added help view before telling the user.
            closeHelp(false);
            Toast.makeText(this, "Tastenhilfe konnte nicht geöffnet werden.", Toast.LENGTH_LONG).show();
        }
    }
    void closeHelp(boolean returnToMenu) {
        // Same clear-then-remove order as closeOverlay.
        if (help != null) { RemoteHelpView old = help; help = null; try { windows.removeView(old); } catch (Exception ignored) {} old.dispose(); }
        if (returnToMenu) openOverlay();
    }
    /**
     * Clears connected only if it still points to this instance.
     */
    @Override public void onDestroy() { onInterrupt(); if (connected == this) connected = null; super.onDestroy(); }

}
