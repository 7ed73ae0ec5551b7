/*
 * Draws one weather picture into a view: a condition icon for one forecast entry or, when chart is
 * set, a temperature curve over the next 24 entries. For the icon, the condition text is mapped to
 * a drawable name, loaded through a static cache, cropped to its visible pixels and scaled to fit.
 * Both static maps are shared by all instances and keyed by icon name.
 */
package eu.ya5.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

final class WeatherArt extends View {
    final MainActivity activity;
    DwdForecast forecast;
    int index;
    boolean chart;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Überschreibt das aus der Vorhersage abgeleitete Symbol.
    String forcedIcon;
    static final HashMap<String, Drawable.ConstantState> icons = new HashMap<String, Drawable.ConstantState>();
    /**
     * Filled by visibleBounds and never cleared, so the first bitmap measured under a name fixes
     * its crop for every later draw.
     */
    static final HashMap<String, Rect> bounds = new HashMap<String, Rect>();
    WeatherArt(MainActivity a, DwdForecast forecast, int index, boolean chart) { super(a); activity = a; this.forecast = forecast; this.index = index; this.chart = chart; }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); if (chart) graph(c); else drawIcon(c);
    }

    void drawIcon(Canvas c) {
        // Without a forecast the text "Wolkig" matches no branch below and so yields "partly".
        String cond = forecast == null ? "Wolkig" : forecast.condition(index);
        String icon = cond.equals("Sonnig") ? "sun" : cond.equals("Regen") ? "rain" :
            cond.equals("Schnee") ? "snow" : cond.equals("Gewitter") ? "storm" :
            cond.equals("Nebel") ? "fog" : cond.equals("Bewölkt") ? "cloud" : "partly";
        if (forcedIcon != null) icon = forcedIcon;
        // A forced icon skips this check; otherwise a sunny entry before 7:00 or from 20:00 on,
        // such as one at 21:00, shows "night" instead of "sun".
        if (forcedIcon == null && forecast != null && index >= 0 && icon.equals("sun")) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(forecast.times.get(index));
            int h = cal.get(Calendar.HOUR_OF_DAY);
            if (h < 7 || h >= 20) icon = "night";
        }
        Drawable image = getIcon(activity, icon);
        // getIcon returns null when no drawable named weather_<icon> exists, and then nothing is
        // drawn.
        if (image == null) return;
        if (image instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            Rect src = visibleBounds(icon, bitmap);
            // Fit while keeping the aspect ratio: a 60×60 crop in a 120×90 view scales by min(2,
            // 1.5) = 1.5 to 90×90, centred from x 15 to 105.
            float scale = Math.min((float) getWidth() / src.width(), (float) getHeight() / src.height());
            float w = src.width() * scale, h = src.height() * scale;
            p.setFilterBitmap(true);
            c.drawBitmap(bitmap, src, new RectF((getWidth() - w) / 2, (getHeight() - h) / 2,
                (getWidth() + w) / 2, (getHeight() + h) / 2), p);
        } else { image.setBounds(0, 0, getWidth(), getHeight()); image.draw(c); }
    }

    /**
     * Takes the box of pixels with alpha above 48 and pads it by 6 pixels, clamped to the bitmap.
     * For example, visible columns 20–79 of a 100-wide bitmap give 14–86. With no such pixel the
     * whole bitmap is used.
     */
    static Rect visibleBounds(String id, Bitmap bitmap) {
        Rect hit = bounds.get(id);
        if (hit != null) return hit;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = 0, bottom = 0;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if ((pixels[y * width + x] >>> 24) > 48) {
                    left = Math.min(left, x); top = Math.min(top, y);
                    right = Math.max(right, x + 1); bottom = Math.max(bottom, y + 1);
                }
        if (right <= left || bottom <= top) hit = new Rect(0, 0, width, height);
        else hit = new Rect(Math.max(0, left - 6), Math.max(0, top - 6),
            Math.min(width, right + 6), Math.min(height, bottom + 6));
        bounds.put(id, hit);
        return hit;
    }

    /**
     * The first request returns the loaded drawable and stores its constant state; later requests
     * build a new drawable from that state.
     */
    static Drawable getIcon(MainActivity a, String icon) {
        Drawable.ConstantState cached = icons.get(icon);
        if (cached != null) return cached.newDrawable(a.getResources());
        int id = a.getResources().getIdentifier("weather_" + icon, "drawable", a.getPackageName());
        if (id == 0) return null;
        Drawable d = a.getResources().getDrawable(id);
        icons.put(icon, d.getConstantState());
        return d;
    }

    void graph(Canvas c) {
        if (forecast == null) return;
        int start = forecast.next(System.currentTimeMillis());
        if (start < 0) return;
        float left = activity.d(34), top = activity.d(25);
        float width = getWidth() - left - activity.d(22), height = getHeight() - top - activity.d(38);
        // If every temperature in the window is NaN, low stays above high and nothing is drawn.
        double low = 999, high = -999;
        for (int i = start; i < Math.min(start + 24, forecast.times.size()); i++) {
            double t = forecast.value("TTT", i) - 273.15;
            if (!Double.isNaN(t)) { low = Math.min(low, t); high = Math.max(high, t); }
        }
        if (low > high) return;
        // Pad by 2 degrees and round outward, so 3.4–11.2 becomes 1–14. Since high − low is then
        // at least 4, the division below never hits zero.
        low = Math.floor(low - 2); high = Math.ceil(high + 2);
        p.setTextSize(activity.d(12)); p.setColor(UiTheme.color(activity, 0xffb5c4d8));
        // Gridlines sit at thirds of the range; for 1–14 their labels read 14, 10, 5 and 1 from
        // top to bottom.
        for (int i = 0; i < 4; i++) {
            float y = top + height * i / 3;
            c.drawText(Math.round(high - (high - low) * i / 3) + "°", 0, y + 4, p);
            p.setColor(UiTheme.color(activity, 0xff526981)); p.setStrokeWidth(1);
            c.drawLine(left, y, left + width, y, p);
            p.setColor(UiTheme.color(activity, 0xffb5c4d8));
        }
        Path path = new Path();
        boolean open = false;
        // x spreads the 24 slots over 23 gaps. A NaN temperature ends the current segment, and the
        // next valid point starts a new one with moveTo.
        for (int i = 0; i < 24 && start + i < forecast.times.size(); i++) {
            double t = forecast.value("TTT", start + i) - 273.15;
            float x = left + width * i / 23;
            if (Double.isNaN(t)) { open = false; continue; }
            float y = top + (float) ((high - t) / (high - low)) * height;
            if (!open) path.moveTo(x, y); else path.lineTo(x, y);
            open = true;
            // Time labels at steps 0, 6, 12 and 18 appear only when that step has a temperature,
            // because NaN steps leave the loop body early.
            if (i % 6 == 0) {
                p.setColor(UiTheme.color(activity, 0xffb5c4d8));
                c.drawText(new SimpleDateFormat("HH:mm", Locale.GERMANY)
                    .format(new Date(forecast.times.get(start + i))), x - activity.d(16), top + height + activity.d(22), p);
            }
        }
        // The style goes back to FILL so that later text drawn with this shared paint is not
        // stroked.
        p.setColor(0xff4eabff); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(activity.d(3)); c.drawPath(path, p); p.setStyle(Paint.Style.FILL);
    }
}
