/*
 * Draws a catalog wallpaper as a downsampled thumbnail, decoding it on the first draw and sharing
 * the result through a cache supplied by the caller. Later draws with the same key reuse the
 * cached bitmap. While decoding fails or yields nothing, a colored placeholder with centered text
 * is drawn instead.
 */
package eu.ya5.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.InputStream;

import org.json.JSONObject;

/** Miniature d'un fond d'écran du catalogue, décodée au huitième et mise en cache. */
final class WallpaperThumbnail extends Drawable {

    final Context context;
    final ArtworkCatalog catalog;
    final String logical;
    final LruCache<String, Bitmap> cache;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    WallpaperThumbnail(Context context, ArtworkCatalog catalog, String logical,
                       LruCache<String, Bitmap> cache) {
        this.context = context;
        this.catalog = catalog;
        this.logical = logical;
        this.cache = cache;
    }

    /**
     * Reports a 3840x2160 size so layouts give the thumbnail a 16:9 shape whatever the decoded
     * bitmap's size.
     */
    @Override public int getIntrinsicWidth() {
        return 3840;
    }

    @Override public int getIntrinsicHeight() {
        return 2160;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        JSONObject entry = catalog.find(logical, catalog.entries);
        // Without a catalog entry the logical name is the key; otherwise the entry's sha256 field
        // is, so entries with equal hashes share one bitmap.
        String key = entry == null ? logical : entry.optString("sha256");
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            try (InputStream input = ArtworkCatalog.open(context, logical)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps one pixel per 8x8 block, so a 3840x2160 source decodes to 480x270.
                options.inSampleSize = 8;
                bitmap = BitmapFactory.decodeStream(input, null, options);
                // A null result is not cached, so decoding is retried on the next draw; exceptions
                // are swallowed and fall through to the placeholder.
                if (bitmap != null) cache.put(key, bitmap);
            } catch (Exception ignored) { }
        }
        if (bitmap != null) {
            // A null source rectangle stretches the whole bitmap into the bounds.
            canvas.drawBitmap(bitmap, null, bounds, paint);
            return;
        }
        paint.setColor(0xFF25354A);
        canvas.drawRect(bounds, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size follows the width, 340 pixels giving 20, but never drops below 12.
        paint.setTextSize(Math.max(12f, bounds.width() / 17f));
        canvas.drawText("Wird geladen …", bounds.centerX(), bounds.centerY(), paint);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
