/*
 * Decodes tile images by slug and caches the bitmaps, wrapping the cached bitmap in a fresh
 * drawable on each load.
 */
package eu.ya5.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Lädt die Kachelbilder aus dem Artwork-Katalog und hält die dekodierten Bitmaps im Speicher, bis clear() aufgerufen wird.
 */
final class TileArtwork {
    private final HashMap<String, Bitmap> cache = new HashMap<>();
    void clear(){cache.clear();}
    Drawable load(Context context,String slug){try{Bitmap bitmap=cache.get(slug);if(bitmap==null){BitmapFactory.Options options=new BitmapFactory.Options();options.inScaled=false;// Keine Skalierung nach Bildschirmdichte, stattdessen halbe Auflösung.
   // A sample size of 2 halves each side, so a 400 by 240 image decodes to 200 by 120. A null
   // decode is not cached, so later calls retry, and any exception yields null.
   options.inSampleSize=2;InputStream input=ArtworkCatalog.open(context,"tiles/"+slug+".webp");try{bitmap=BitmapFactory.decodeStream(input,null,options);}finally{input.close();}if(bitmap==null)return null;cache.put(slug,bitmap);}return new BitmapDrawable(context.getResources(),bitmap);}catch(Exception ignoriert){return null;}}
}
