/*
 * Renders a bitmap cropped to fill the view without distortion. It bakes a scaled copy into a
 * view-sized bitmap whenever the size changes, then draws that copy on every frame. In vivid mode,
 * the constructor builds a color filter that onDraw applies at draw time, and onSizeChanged also
 * sharpens the baked copy once. The baked copy is freed on detach and rebuilt on reattach, so the
 * display field is the state shared by the lifecycle methods.
 */
package eu.ya5.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.view.View;

/**
 * Recadre l'image pour remplir la vue, sans déformation. En mode vif, le dessin passe par un
 * filtre de couleur (contraste et saturation) et l'image reçoit une légère accentuation des
 * contours (convolution 3x3 RenderScript), ignorée au-delà de 2560x1440 pixels.
 */
public final class WallpaperPhotoView extends View {

    /**
     * Source bitmap, only read here and never recycled, so whoever created it stays responsible
     * for it.
     */
    final Bitmap original;
    final boolean vivid;
    /**
     * View-sized, already cropped copy; null before the first valid size and after detach.
     */
    Bitmap display;
    /**
     * In vivid mode this paint carries the contrast-then-saturation filter, applied anew on each
     * onDraw rather than baked into display.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public WallpaperPhotoView(Context context, Bitmap bitmap, boolean vivid) {
        super(context);
        this.original = bitmap;
        this.vivid = vivid;
        if (vivid) {
            ColorMatrix saturation = new ColorMatrix();
            saturation.setSaturation(1.28f);
            // Contraste centré sur le gris moyen (128).
            float s = 1.12f, o = (1f - s) * 128f;
            // With s = 1.12 the offset o is -15.36, so a channel at 128 stays 128 while 200
            // becomes 208.64, pushing values away from mid-grey.
            ColorMatrix contrast = new ColorMatrix(new float[]{
                    s, 0, 0, 0, o,
                    0, s, 0, 0, o,
                    0, 0, s, 0, o,
                    0, 0, 0, 1, 0});
            // postConcat makes contrast act first and saturation second on each pixel.
            contrast.postConcat(saturation);
            paint.setColorFilter(new ColorMatrixColorFilter(contrast));
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A zero size would make createBitmap throw, so nothing is built until the view has a real
        // size.
        if (width <= 0 || height <= 0) return;
        if (display != null) display.recycle();
        display = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas layer = new Canvas(display);
        // The larger ratio makes the image cover the view: a 3840x2160 image in a 1080x1920 view
        // gets scale 0.889, a scaled width of about 3413 and an x offset of about -1167, cropping
        // equally from both sides.
        float scale = Math.max((float) width / original.getWidth(), (float) height / original.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - original.getWidth() * scale) / 2f, (height - original.getHeight() * scale) / 2f);
        layer.drawBitmap(original, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The area is computed in long; 1080x1920 (2,073,600 pixels) is sharpened, while 3840x2160
        // exceeds the 3,686,400-pixel limit and keeps only the color filter.
        if (vivid && (long) width * height <= 2560L * 1440L) {
            RenderScript renderer = null;
            Allocation input = null, output = null;
            ScriptIntrinsicConvolve3x3 sharpen = null;
            try {
                renderer = RenderScript.create(getContext());
                input = Allocation.createFromBitmap(renderer, display);
                // Giving the output the input's type keeps the size and format equal, so copyTo
                // can write straight back into display.
                output = Allocation.createTyped(renderer, input.getType());
                sharpen = ScriptIntrinsicConvolve3x3.create(renderer, Element.U8_4(renderer));
                // Noyau d'accentuation : centre renforcé, voisins directs atténués.
                float edge = -0.15f;
                // The coefficients sum to 1.6 - 4 x 0.15 = 1.0, so flat areas keep their
                // brightness and only edges are amplified.
                sharpen.setCoefficients(new float[]{0f, edge, 0f, edge, 1.6f, edge, 0f, edge, 0f});
                sharpen.setInput(input);
                sharpen.forEach(output);
                output.copyTo(display);
            } catch (RuntimeException | LinkageError ignored) {
                // RenderScript indisponible : l'image reste sans accentuation.
            } finally {
                // Each object created so far is released whether or not the filter ran.
                if (sharpen != null) sharpen.destroy();
                if (input != null) input.destroy();
                if (output != null) output.destroy();
                if (renderer != null) renderer.destroy();
            }
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An unchanged size does not trigger onSizeChanged again, so the copy freed on detach is
        // rebuilt here.
        if (display == null && getWidth() > 0 && getHeight() > 0)
            onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override protected void onDraw(Canvas canvas) {
        // display already matches the view size, so it is drawn unscaled at the origin.
        if (display != null) canvas.drawBitmap(display, 0, 0, paint);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the field after recycling lets onAttachedToWindow detect that a rebuild is
        // needed.
        if (display != null) {
            display.recycle();
            display = null;
        }
    }
}
