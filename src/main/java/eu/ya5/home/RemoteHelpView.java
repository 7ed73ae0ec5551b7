/*
 * Draws a full-screen help sheet that maps the buttons of a TV remote onto a bitmap of the remote,
 * and lets the user switch between help profiles. Everything is laid out on a fixed 1920×1080
 * canvas that onDraw scales to fit. mapX and mapY turn pixel positions in the remote PNG into
 * canvas positions, and note draws each caption with a leader line to its button.
 * RemoteHelpCatalog supplies the per-profile name, logo and key texts, and refreshProfile copies
 * them into name, logo and the content description, so it must run again after each catalog.cycle.
 * All drawing shares one Paint, so each helper sets the style, colour and alignment it needs.
 */
package eu.ya5.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Visual companion to the physical Fire TV remote. Each callout runs from its
 * caption through a small elbow to the corresponding button location.
 */
final class RemoteHelpView extends View {
    Drawable logo;
    String name;
    /**
     * Run when helpPress reports that a back or help press is complete; while it is null those
     * keys are still consumed, but nothing closes.
     */
    Runnable close;
    final Bitmap remote;
    final RemoteHelpCatalog catalog;
    final RemoteHelpPress helpPress = new RemoteHelpPress();
    /**
     * Shared by every drawing helper, so no helper may rely on a style, colour, size or alignment
     * left over from an earlier call.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * True when the described package is the app that hosts this view.
     */
    final boolean os;
    String appName;
    Drawable appLogo;

    RemoteHelpView(Context c, String pkg) {
        super(c);
        os = c.getPackageName().equals(pkg);
        String app = pkg;
        Drawable icon = null;
        // If the package lookup fails, the label stays the raw package name and the icon stays
        // null, so onDraw just draws no app icon.
        try {
            ApplicationInfo i = c.getPackageManager().getApplicationInfo(pkg, 0);
            app = c.getPackageManager().getApplicationLabel(i).toString();
            icon = c.getPackageManager().getApplicationIcon(i);
        } catch (Exception ignored) {
        }
        appName = app;
        appLogo = icon;
        catalog = new RemoteHelpCatalog(c, pkg);
        // Needs both catalog and appName to be set, which is why it runs only after both
        // assignments.
        refreshProfile();
        Bitmap bitmap = null;
        // A missing or undecodable asset leaves remote null; onDraw then skips the bitmap but
        // still draws every callout.
        try {
            InputStream in = c.getAssets().open("remote-cutout.png");
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
        }
        remote = bitmap;
        // The view must hold focus for dispatchKeyEvent to receive remote keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Draws one line of text and overrides the requested colour on light panel tints. The
     * luminance is the 299/587/114 weighted RGB sum scaled by 1000, so 150000 means a luma above
     * 150 on a 0–255 scale. A white tint gives 255000 and switches bold text to near-black and
     * regular text to dark slate. Alignment comes from whatever the paint already has.
     */
    void text(Canvas c, String s, float x, float y, int sp, int color, boolean bold) {
        int bg = OverlayStyle.tint(getContext());
        int luminance = Color.red(bg) * 299 + Color.green(bg) * 587
                + Color.blue(bg) * 114;
        int contrast = color;
        if (luminance > 150000) {
            contrast = bold ? 0xFF11151D : 0xFF39495E;
        }
        paint.setColor(contrast);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(sp);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD
                : Typeface.NORMAL));
        c.drawText(s, x, y, paint);
    }

    // Precise crop: the remote body occupying x 165..677, y 39..1856 in the PNG.
    float mapX(float sourceX) {
        // The factor 220/512 squeezes the 512-pixel-wide crop into 220 canvas units starting at x
        // 850, so mapX(165) is 850 and mapX(677) is 1070.
        return 850f + (sourceX - 165f) * 220f / 512f;
    }

    float mapY(float sourceY) {
        // The factor 815/1817 maps the 1817-pixel crop height to 815 units starting at y 142, so
        // mapY(39) is 142 and mapY(1856) is 957; the bitmap and the callout targets use the same
        // mapping, which keeps the dots on their buttons.
        return 142f + (sourceY - 39f) * 815f / 1817f;
    }

    /**
     * Greedy word wrap at the given size: words join the current line until its measured width
     * would exceed max. Each line break in body starts a new line, and the -1 limit keeps trailing
     * empty paragraphs as empty lines. A word wider than max still gets a line to itself, because
     * a break only happens when the line already has content.
     */
    String[] wrap(String body, float max, int sp) {
        paint.setTextSize(sp);
        ArrayList<String> lines = new ArrayList<String>();
        String[] paragraphs = body.split("\\n", -1);
        for (String paragraph : paragraphs) {
            String[] words = paragraph.split(" +");
            String l = "";
            for (String w : words) {
                String t = l.length() == 0 ? w : l + " " + w;
                if (paint.measureText(t) > max && l.length() > 0) {
                    lines.add(l);
                    l = w;
                } else {
                    l = t;
                }
            }
            lines.add(l);
        }
        return lines.toArray(new String[lines.size()]);
    }

    void note(Canvas c, boolean left, int i, String title, String body, float sx, float sy) {
        // Each row sits 82 units below the one before it, starting at baseline 222, so row 8 lands
        // at 878, above the footer text at 983.
        float y = 222 + i * 82;
        float leaderStartX = left ? 690 : 1230;
        float elbowX = left ? 790 : 1130;
        float tx = mapX(sx);
        float ty = mapY(sy);
        paint.setColor(0xFF76DFED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        // The leader runs horizontally from the caption edge to the elbow at elbowX, then diagonally
        // to a point 18 units short of the target on the caption's side, then in a short
        // horizontal stub into the dot.
        Path p = new Path();
        p.moveTo(leaderStartX, y + 6);
        p.lineTo(elbowX, y + 6);
        p.lineTo(left ? tx - 18 : tx + 18, ty);
        p.lineTo(tx, ty);
        c.drawPath(p, paint);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(tx, ty, 4f, paint);

        // Left-column captions are right-aligned at x 670, so they end before the leader starts at
        // 690; right-column captions start at 1250, just past the leader start at 1230.
        float lx = left ? 670 : 1250;
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        text(c, title, lx, y, 28, 0xFFF1F7FF, true);
        // Body text starts at size 23 and shrinks one step at a time while it wraps to more than
        // two lines; it stops at 18 even if three or more lines remain.
        int size = 23;
        String[] lines = wrap(body, 595f, size);
        while (lines.length > 2 && size > 18) {
            size--;
            lines = wrap(body, 595f, size);
        }
        for (int n = 0; n < lines.length; n++) {
            text(c, lines[n], lx, y + 28 + n * 24, size, 0xFFC0CEDB, false);
        }
        // Reset because text() inherits the paint's alignment, and the later calls in onDraw
        // expect left-aligned text.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        float W = 1920, H = 1080;
        // A uniform scale fits the 1920×1080 design inside the view, and the translate centres it.
        // A 1920×1200 view gets s = 1 and a 60-unit top offset; a 1280×720 view gets s ≈ 0.667 and
        // no offset.
        float s = Math.min(getWidth() / W, getHeight() / H);
        cv.save();
        cv.translate((getWidth() - W * s) / 2f, (getHeight() - H * s) / 2f);
        cv.scale(s, s);
        paint.setStyle(Paint.Style.FILL);
        Drawable glass = OverlayStyle.panel(getContext(), 1.3f);
        glass.setBounds(18, 18, 1902, 1062);
        glass.draw(cv);
        if (logo != null) {
            // Fits the logo into a 140×72 box, keeps its aspect ratio and centres it vertically in
            // the band from y 45; the max calls keep a zero size from dividing by zero. For a 2:1
            // logo the width is min(140, 144) = 140 and the height is min(72, 70) = 70, so the
            // bounds run from y 46 to 116.
            float logoRatio = (float) logo.getIntrinsicWidth()
                    / Math.max(1, logo.getIntrinsicHeight());
            int logoWidth = Math.min(140, Math.round(72f * logoRatio));
            int logoHeight = Math.min(72, Math.round(140f / Math.max(0.1f, logoRatio)));
            int logoY = 45 + (72 - logoHeight) / 2;
            logo.setBounds(65, logoY, 65 + logoWidth, 45 + (logoHeight + 72) / 2);
            logo.draw(cv);
        }
        // Names longer than 45 characters are cut to 44 plus an ellipsis, so the shown text is at
        // most 45 characters.
        text(cv, name.length() > 45 ? name.substring(0, 44) + "\u2026" : name, 230, 72,
                30, 0xFFA9CDDD, false);
        text(cv, "Fernbedienung & Tastenhilfe", 230, 119, 38, Color.WHITE, true);

        if (remote != null) {
            // The source rectangle is the crop described at mapX, and the destination is that same
            // crop passed through mapX and mapY.
            cv.drawBitmap(remote, new Rect(165, 39, 677, 1856),
                    new RectF(mapX(165), mapY(39), mapX(677), mapY(1856)), paint);
        }

        // Each note gets a button point in PNG coordinates. Bodies wrapped in catalog.key come
        // from the active profile, with the literal passed as the second argument; the other
        // bodies are fixed.
        note(cv, true, 0, "Ein / Aus", "Gerätesteuerung", 275, 165);
        note(cv, true, 1, "Alexa", "Gedrückt halten: Sprachsteuerung", 420, 270);
        note(cv, true, 2, "Steuerkranz ↑ ↓ ← →", catalog.key("dpad", "Auswahl in Pfeilrichtung bewegen"), 235, 560);
        note(cv, true, 3, "Zurück", catalog.key("back", "App: zurück · Halten: YA5-Overlay¹"), 275, 840);
        note(cv, true, 4, "Rücklauf", catalog.key("rewind", "Keine eigene Rücklaufaktion"), 275, 980);
        note(cv, true, 5, "Stumm", "Gerätesteuerung", 275, 1125);
        note(cv, true, 6, "Lautstärke +", "Gerätesteuerung", 420, 1125);
        note(cv, true, 7, "Prime Video", "Fire-TV-Direkttaste", 315, 1386);
        note(cv, true, 8, "Disney+", "Fire-TV-Direkttaste", 315, 1500);

        note(cv, false, 0, "OK", catalog.key("ok", "Markierte Aktion bestätigen"), 420, 570);
        note(cv, false, 1, "Home", "Eingerichteter Startbildschirm", 420, 840);
        note(cv, false, 2, "Menü · drei Striche", catalog.key("menu", "Sichtbare Menü-Schaltfläche auswählen"), 565, 840);
        note(cv, false, 3, "Play / Pause", catalog.key("play", "Keine eigene Wiedergabeaktion"), 420, 980);
        note(cv, false, 4, "Vorlauf", catalog.key("forward", "Keine eigene Vorlaufaktion"), 565, 980);
        note(cv, false, 5, "TV / Programmführer", "YA5-Tastenhilfe, falls durchgereicht¹", 565, 1125);
        note(cv, false, 6, "Lautstärke \u2212", "Gerätesteuerung", 420, 1265);
        note(cv, false, 7, "Netflix", "Fire-TV-Direkttaste", 525, 1386);
        note(cv, false, 8, "Amazon Music", "Fire-TV-Direkttaste", 525, 1500);

        text(cv, catalog.note(), 76, 983, 21, 0xFFA9BDCE, false);
        text(cv, "← / →: andere Anleitung   ·   Zurück: schließen", 76, 1030, 24,
                Color.WHITE, true);
        text(cv, "TV-Taste: Hilfe, sofern Fire TV sie durchreicht", 1120, 1030, 21,
                0xFFA9BDCE, false);
        cv.restore();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Back and help keys go to helpPress with their action, repeat count and cancel flag, and
        // helpPress decides from the whole press whether to close. They are consumed either way,
        // so they go no further.
        if (code == KeyEvent.KEYCODE_BACK || RemoteHelpKeys.isHelp(code)) {
            if (helpPress.event(code, event.getAction(), event.getRepeatCount(),
                    event.isCanceled()) && close != null) {
                close.run();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Only the first down event switches profiles, so holding left or right moves one step
            // instead of repeating; up and repeat events are still consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                catalog.cycle(code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                refreshProfile();
                invalidate();
            }
            return true;
        }
        // Centre and the arrow key codes from up to right are consumed here, so they never reach
        // the default View handling; left and right were already handled above.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code >= KeyEvent.KEYCODE_DPAD_UP
                && code <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The logo is chosen in order of precedence. The app icon is used unless the profile is
     * manual. A loadable asset named by the profile replaces it, and decodable live logo bytes
     * replace that in turn when the profile is not manual. A failed load or decode keeps the
     * earlier choice.
     */
    void refreshProfile() {
        name = catalog.name(appName);
        logo = catalog.manual ? null : appLogo;
        String asset = catalog.logo();
        if (asset.length() > 0) {
            try {
                InputStream in = getContext().getAssets().open(asset);
                try {
                    logo = Drawable.createFromStream(in, asset);
                } finally {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (!catalog.manual && catalog.liveLogo != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(catalog.liveLogo, 0,
                        catalog.liveLogo.length);
                if (bitmap != null) {
                    logo = new BitmapDrawable(getResources(), bitmap);
                }
            } catch (Exception ignored) {
            }
        }
        // Rebuilt on each profile change so that accessibility services read the current profile's
        // name and key texts.
        setContentDescription("Fernbedienung für " + name + ". "
                + catalog.key("dpad", "") + ". OK: " + catalog.key("ok", "")
                + ". Zurück: schließen.");
    }

    void dispose() {
        // Frees the remote bitmap's pixels; the isRecycled check lets repeated calls pass without
        // a second recycle.
        if (remote != null && !remote.isRecycled()) {
            remote.recycle();
        }
    }
}
