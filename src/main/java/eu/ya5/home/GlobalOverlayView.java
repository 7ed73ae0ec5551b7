/*
 * Builds the full-screen app-action panel that GlobalBackService adds as an accessibility overlay.
 * The panel shows the target app's label, a 3×2 grid of action cards, a glass-settings row, an
 * app-info row and three shortcut buttons. Most controls report an index through Actions.choose
 * (cards 0–5, glass 6, key help 7, info 8), and the service maps each index to its action. The
 * Bundesliga and Bluetooth shortcuts close the panel and start their target themselves. All sizes
 * scale from a 960×540 reference, and explicit focus ids keep D-pad movement inside the panel.
 * Back keys go to OverlayBackPress, which decides when close runs.
 */
package eu.ya5.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class GlobalOverlayView extends FrameLayout {
    interface Actions { void choose(int action); }
    final Context context; final float scale; final ImageView backdrop; final LinearLayout panel;
    /**
     * Receives the view's creation time; its event result alone decides whether a back key closes
     * the panel.
     */
    final View first; final OverlayBackPress backPress = new OverlayBackPress(SystemClock.uptimeMillis());
    /**
     * close is set by the service after construction; image is the blurred bitmap this view owns
     * until dispose.
     */
    Runnable close; Bitmap image;

    GlobalOverlayView(Context context, String packageName, Actions actions) {
        super(context); this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller ratio keeps the 960×540 layout inside the screen. At 1920×1080 scale is 2.0,
        // so the 820-unit panel is 1640 px wide. At 1280×800 scale is min(1.333, 1.481) = 1.333.
        scale = Math.min(metrics.widthPixels / 960f, metrics.heightPixels / 540f);
        backdrop = new ImageView(context); backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backdrop, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panel = new LinearLayout(context); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(24), px(18), px(24), px(16)); panel.setBackground(OverlayStyle.panel(context, scale));
        addView(panel, new FrameLayout.LayoutParams(px(820), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Falls back to the raw package name if the label lookup throws.
        String label; try { label = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString(); } catch (Exception ignored) { label = packageName; }
        panel.addView(copy("YA5 OS " + AppVersion.name(context) + "  /  APP-AKTIONEN", 11, 0xff91a6c2));
        TextView title = copy(label, 26, Color.WHITE); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); panel.addView(title);
        TextView info = copy(GlobalBackService.connected != null ? "Systemweit aktiv · Was möchtest du mit dieser App tun?"
                : "Nur im OS · Systemweit aktivieren: Menü → Darstellung → Globale Zurücktaste", 13, 0xffb5c4d8);
        info.setPadding(0, px(4), 0, px(12)); panel.addView(info);
        String[] labels = {"Verlassen", "Stopp erzwingen", "Neu öffnen", "Updates prüfen", "Android-Appdetails", "Zurück zur App"};
        String[] descriptions = {"Zur Übersicht von YA5 OS", "Systemseite zum Beenden öffnen", "App in den Vordergrund holen", "Neue Version suchen", "Einstellungen dieser App öffnen", "Schließen und fortfahren"};
        // index = row*2 + column, so even indexes sit in the left column.
        View[] buttons = new View[6];
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(context); panel.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(60)));
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column; LinearLayout card = new LinearLayout(context); card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(px(16), px(8), px(16), px(8)); card.setId(View.generateViewId());
                card.setFocusable(true); card.setFocusableInTouchMode(true); card.setBackground(OverlayStyle.card(context, scale, false));
                card.addView(copy(labels[index], 18, Color.WHITE)); card.addView(copy(descriptions[index], 11, 0xffb5c4d8));
                card.setOnFocusChangeListener((view,focused)->view.setBackground(OverlayStyle.card(context,scale,focused)));
                card.setOnClickListener(v -> actions.choose(index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                params.setMargins(px(4), px(4), px(4), px(4)); line.addView(card, params); buttons[index] = card;
            }
        }
        TextView style = copy("Glas einstellen   ·   Transparenz, Farbe, Unschärfe", 13, Color.WHITE); style.setId(View.generateViewId()); style.setGravity(Gravity.CENTER);
        style.setFocusable(true); style.setFocusableInTouchMode(true);
        style.setBackground(OverlayStyle.card(context, scale, false));
        style.setOnFocusChangeListener((view,focused)->view.setBackground(OverlayStyle.card(context,scale,focused)));
        style.setOnClickListener(v->actions.choose(6));
        LinearLayout.LayoutParams styleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(38));
        styleParams.setMargins(px(4), px(8), px(4), 0); panel.addView(style, styleParams);
        for (int i = 0; i < buttons.length; i++) {
            // Edges point back to the card itself, so focus never leaves the grid sideways or
            // upward, and the bottom row leads down to the glass row. For example, card 3 goes
            // left to 2, right to itself, up to 1 and down to 5.
            buttons[i].setNextFocusLeftId(buttons[i % 2 == 0 ? i : i - 1].getId()); buttons[i].setNextFocusRightId(buttons[i % 2 == 0 ? i + 1 : i].getId());
            buttons[i].setNextFocusUpId(buttons[i < 2 ? i : i - 2].getId()); buttons[i].setNextFocusDownId(i >= 4 ? style.getId() : buttons[i + 2].getId());
        }
        // The down target set here is replaced further below once the info row exists.
        style.setNextFocusUpId(buttons[4].getId()); style.setNextFocusDownId(style.getId()); style.setNextFocusLeftId(style.getId()); style.setNextFocusRightId(style.getId());
        first = buttons[0];
        TextView about = copy("Infos zum Spiel / zur App   ·   Beschreibung & Anleitung", 15, Color.WHITE);
        about.setId(View.generateViewId()); about.setGravity(Gravity.CENTER); about.setFocusable(true); about.setFocusableInTouchMode(true);
        about.setBackground(OverlayStyle.card(context, scale, false));
        about.setOnFocusChangeListener((view, focused) -> view.setBackground(OverlayStyle.card(context, scale, focused)));
        about.setOnClickListener(v -> actions.choose(8));
        LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(40));
        aboutParams.setMargins(px(4), px(6), px(4), px(6)); panel.addView(about, aboutParams);
        LinearLayout shortcuts = new LinearLayout(context); panel.addView(shortcuts, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(38)));
        View[] shortcutButtons = new View[3];
        for (int shortcut = 0; shortcut < 3; shortcut++) {
            TextView button = copy(shortcut == 0 ? "Bundesliga · Spieltag & Tabelle"
                    : shortcut == 1 ? "Kopfhörer / Bluetooth"
                    : "Fernbedienung & Tastenhilfe", 12, Color.WHITE); button.setGravity(Gravity.CENTER); button.setFocusable(true); button.setId(View.generateViewId());
            button.setBackground(OverlayStyle.card(context, scale, false));
            button.setOnFocusChangeListener((view,focused)->view.setBackground(OverlayStyle.card(context,scale,focused)));
            // The loop counter is copied into a final local for the lambda. Slot 2 leaves closing
            // to the service, whose openHelp removes the panel. The other slots close first and
            // then open Bluetooth access or Bundesliga.
            int slot = shortcut; button.setOnClickListener(v -> {
                if (slot == 2) { actions.choose(7); return; }
                performClose();
                if (slot == 1) SystemAccess.open(context, true);
                else context.startActivity(new Intent(context, BundesligaActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            });
            shortcuts.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)); shortcutButtons[shortcut] = button;
        }
        style.setNextFocusDownId(about.getId()); about.setNextFocusUpId(style.getId()); about.setNextFocusDownId(shortcutButtons[0].getId());
        about.setNextFocusLeftId(about.getId()); about.setNextFocusRightId(about.getId());
        for (int shortcut = 0; shortcut < 3; shortcut++) {
            shortcutButtons[shortcut].setNextFocusUpId(about.getId()); shortcutButtons[shortcut].setNextFocusDownId(shortcutButtons[shortcut].getId());
            // Clamped at both ends, so the outer shortcuts point to themselves.
            shortcutButtons[shortcut].setNextFocusLeftId(shortcutButtons[Math.max(0, shortcut - 1)].getId());
            shortcutButtons[shortcut].setNextFocusRightId(shortcutButtons[Math.min(2, shortcut + 1)].getId());
        }
        TextView help = copy("Pfeiltasten: auswählen   ·   OK: öffnen   ·   Zurück: schließen", 11, 0xffb5c4d8); help.setPadding(px(4), px(10), 0, 0); panel.addView(help);
        // Lets the container take focus even when no card holds it.
        setFocusableInTouchMode(true);
    }
    /**
     * size is in reference units and is scaled to pixels; OverlayStyle.ink adjusts the colour.
     */
    TextView copy(String text, int size, int color) { TextView view = new TextView(context); view.setText(text); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size)); view.setTextColor(OverlayStyle.ink(context,color)); return view; }
    /**
     * Rounds to whole pixels, e.g. px(24) at scale 1.333 is 32.
     */
    int px(float dp) { return Math.round(dp * scale); }
    /**
     * If blurring yields null, the current backdrop stays; otherwise the previous owned bitmap is
     * recycled before it is replaced.
     */
    void showBackdrop(Bitmap input) { Bitmap blurry = OverlayStyle.blurred(context, input); if (blurry == null) return; if (image != null) image.recycle(); image = blurry; backdrop.setImageBitmap(image); }
    void focus() { first.requestFocus(); }
    /**
     * Detaches the image before recycling so the view never draws a recycled bitmap; the service
     * calls this after removing the view.
     */
    void dispose() { backdrop.setImageDrawable(null); if (image != null) { image.recycle(); image = null; } }
    /**
     * Every back event is consumed here, and close runs only when backPress.event returns true.
     * Other keys follow normal focus handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (backPress.event(event.getAction(), event.getRepeatCount(),
                    event.getDownTime(), event.isCanceled())) performClose();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Does nothing until the service has set close.
     */
    void performClose() { if (close != null) close.run(); }
}
