/*
 * The key texts the remote help shows. Profile 0 belongs to the target package: the launcher's own
 * gestures when it is this app, the plain fallbacks for any other app, whose banner (if it has
 * one) is the live logo. The manual profiles after it describe common kinds of apps; cycle steps
 * through all profiles, wrapping at both ends.
 */
package eu.ya5.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

final class RemoteHelpCatalog {
    static final String[] MANUALS = {"YA5 OS", "Video- und Mediathek-Apps", "Musik-Apps"};
    static final String[][] TEXTS = {
        {"dpad", "Kachel, Reiter oder Menüpunkt wählen", "ok", "App öffnen · Menüpunkt bestätigen", "back", "Zurück · zweimal: Tastenhilfe · halten: App-Aktionen¹",
         "menu", "Menü · auf einer Kachel: bearbeiten · zweimal: Bundesliga · halten: Systemzugang", "play", "Zuletzt genutzte Apps ein- und ausblenden"},
        {"dpad", "Im Player ←/→: spulen · sonst Auswahl bewegen", "ok", "Wiedergabe anhalten oder fortsetzen", "play", "Wiedergabe anhalten oder fortsetzen",
         "rewind", "Zurückspulen", "forward", "Vorspulen", "menu", "Untertitel und Tonspur, sofern die App es anbietet"},
        {"ok", "Titel abspielen", "play", "Wiedergabe anhalten oder fortsetzen", "rewind", "Vorheriger Titel · halten: zurückspulen",
         "forward", "Nächster Titel · halten: vorspulen"}};
    final boolean os;
    final byte[] banner;
    int profile;
    boolean manual;
    byte[] liveLogo;
    Map<String, String> keys = new HashMap<String, String>();

    RemoteHelpCatalog(Context c, String pkg) {
        os = c.getPackageName().equals(pkg);
        banner = os ? null : banner(c, pkg);
        select(os ? 1 : 0);
    }

    static byte[] banner(Context c, String pkg) {
        try {
            Drawable d = c.getPackageManager().getApplicationBanner(pkg);
            if (d == null || d.getIntrinsicWidth() < 1 || d.getIntrinsicHeight() < 1) return null;
            Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, b.getWidth(), b.getHeight()); d.draw(new Canvas(b));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out); b.recycle();
            return out.toByteArray();
        } catch (Exception ignored) { return null; }
    }

    /** Profile 0 is the target app; 1.. are MANUALS. The launcher's own help starts at its manual. */
    void select(int index) {
        profile = index; manual = index > 0 || os; liveLogo = manual ? null : banner; keys.clear();
        if (index == 0) return;
        String[] texts = TEXTS[index - 1];
        for (int i = 0; i + 1 < texts.length; i += 2) keys.put(texts[i], texts[i + 1]);
    }
    void cycle(int step) { int count = MANUALS.length + 1; select(((profile + step) % count + count) % count); }
    String name(String appName) { return profile == 0 ? appName : MANUALS[profile - 1]; }
    String logo() { return ""; }
    String key(String id, String fallback) { String text = keys.get(id); return text == null ? fallback : text; }
    String note() { return "Anleitung " + (profile + 1) + "/" + (MANUALS.length + 1) + "   ·   ¹ Systemweit nur mit aktiver Bedienungshilfe „Globale Zurücktaste“"; }
}
