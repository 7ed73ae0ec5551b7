/*
 * The glass look shared by the overlays and menus. The tint is the "overlayColor" preference of the
 * "home" preferences, or the theme's panel colour; "overlayTransparency" (default 35 %) sets the
 * panel alpha and "overlayBlur" (default 12, 0 = off) the blur. ink turns light text dark on a
 * light tint so it stays readable.
 */
package eu.ya5.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

final class OverlayStyle {
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("home", Context.MODE_PRIVATE); }
    static int tint(Context c) { return 0xFF000000 | prefs(c).getInt("overlayColor", UiTheme.color(c, 0xFF24344B)); }
    static boolean lightTint(Context c) { return luminance(tint(c)) > 150000; }
    static int luminance(int color) { return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114; }
    static int ink(Context c, int color) {
        if (!lightTint(c) || luminance(color) <= 150000) return color;
        return color == Color.WHITE ? 0xFF11151D : 0xFF39495E;
    }
    static int alpha(Context c) { return (100 - Math.max(0, Math.min(100, prefs(c).getInt("overlayTransparency", 35)))) * 255 / 100; }
    static GradientDrawable panel(Context c, float scale) {
        GradientDrawable d = new GradientDrawable();
        d.setColor((alpha(c) << 24) | (tint(c) & 0xFFFFFF));
        d.setCornerRadius(20 * scale);
        d.setStroke(Math.max(1, Math.round(scale)), lightTint(c) ? 0x33000000 : 0x33FFFFFF);
        return d;
    }
    static GradientDrawable card(Context c, float scale, boolean focused) {
        GradientDrawable d = new GradientDrawable();
        boolean light = lightTint(c);
        d.setColor(focused ? (light ? 0x2E000000 : 0x47FFFFFF) : (light ? 0x12000000 : 0x1AFFFFFF));
        d.setCornerRadius(10 * scale);
        if (focused) d.setStroke(Math.max(1, Math.round(2 * scale)), UiTheme.accent(c, 0xFFEFC36B));
        return d;
    }
    /** A blurred copy for the backdrop: shrinking with filtering, the view scales it back up. Null when blur is off. */
    static Bitmap blurred(Context c, Bitmap input) {
        int radius = prefs(c).getInt("overlayBlur", 12);
        if (input == null || radius <= 0) return null;
        int factor = Math.max(2, radius);
        return Bitmap.createScaledBitmap(input, Math.max(1, input.getWidth() / factor), Math.max(1, input.getHeight() / factor), true);
    }
    /** The system's blur behind the window (Android 12 and later). */
    static void nativeBlur(Context c, WindowManager.LayoutParams params) {
        int radius = prefs(c).getInt("overlayBlur", 12);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || radius <= 0) return;
        params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        params.setBlurBehindRadius(radius);
    }
    static void nativeBlur(Context c, Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        nativeBlur(c, params);
        window.setAttributes(params);
    }
}
