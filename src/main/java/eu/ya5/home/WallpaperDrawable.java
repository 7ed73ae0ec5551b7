/*
 * A drawn wallpaper style as a Drawable, for the background cards: it lays out a WallpaperView of
 * the same kind at the bounds' size and lets it paint into the canvas, so the preview is the
 * wallpaper itself.
 */
package eu.ya5.home;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

final class WallpaperDrawable extends Drawable {
    final WallpaperView view;
    WallpaperDrawable(MainActivity activity, int style) { view = new WallpaperView(activity, style); }
    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.width() < 1 || b.height() < 1) return;
        if (view.getWidth() != b.width() || view.getHeight() != b.height()) {
            view.measure(View.MeasureSpec.makeMeasureSpec(b.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(b.height(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, b.width(), b.height());
        }
        int save = canvas.save(); canvas.translate(b.left, b.top); canvas.clipRect(0, 0, b.width(), b.height());
        view.draw(canvas); canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { view.setAlpha(alpha / 255f); }
    @Override public void setColorFilter(ColorFilter filter) { }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
