/*
 * Draws one launcher tile. The artwork is fitted into a padded area, or two initials are drawn
 * when there is no image. Around it come an optional blurred shadow cached as a bitmap, a focus
 * outline, an update badge and a label strip. Focus changes animate progress between 0 and 1 over
 * 160 ms, and progress drives scale, elevation, on-screen clamping and outline alpha. configure
 * reads zoom and shadow settings. The shadow bitmap is built once on first draw from the values
 * then current, and is rebuilt only after the view is detached.
 */
package eu.ya5.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class TileView extends View {
    final String name;
    final Drawable image;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path clip = new Path();
    final int look;
    final int effect;
    final int accent;
    final boolean favorite;
    final int shadow;
    final int zoom;
    final int labels;
    final int artSize;
    boolean brandArtwork = false;
    boolean uniformArtwork = false;
    String updateVersion = "";
    /** The package whose update badge this tile shows; empty for tiles that are no app. */
    String updatePackage = "";
    int zoomPercent = 115;
    int shadowColor;
    int shadowRadius = 16;
    int shadowX = 0;
    int shadowY = 6;
    int shadowSpread = 0;
    Bitmap shadowBitmap;
    RectF shadowBounds;
    float progress = 0f;
    ValueAnimator animator;

    /**
     * version must not be null, since equals is called on it. An empty string means no update,
     * which hides the badge and drops the accessibility suffix.
     */
    public void setUpdateVersion(String version) { if (version.equals(updateVersion)) return; updateVersion = version; setContentDescription(name + (version.isEmpty() ? "" : " · Update verfügbar · " + version)); invalidate(); }
    public void setUniformArtwork(boolean value) { uniformArtwork = value; invalidate(); }
    public void setBrandArtwork(boolean value) { brandArtwork = value; invalidate(); }
    public TileView(Context context, String name, Drawable image, int look, int effect, int accent, boolean favorite, int shadow, int zoom, int labels, int artSize) {
        super(context); this.name = name; this.image = image; this.look = look; this.effect = effect; this.accent = accent; this.favorite = favorite; this.shadow = shadow; this.zoom = zoom; this.labels = labels; this.artSize = artSize;
        setFocusable(true); setFocusableInTouchMode(true); setContentDescription(name);
    }

    public void configure(SharedPreferences prefs) {
        // Clamped to 100–250; for example, a stored 300 becomes 250 and 80 becomes 100.
        zoomPercent = Math.max(100, Math.min(250, prefs.getInt("zoomPercent", 115)));
        // The default shadow color depends on the theme at the moment configure runs.
        shadowColor = prefs.getInt("shadowColor", UiTheme.light(getContext()) ? 0xB0000000 : 0xC8F0F6FF);
        shadowRadius = prefs.getInt("shadowRadius", 16);
        shadowX = prefs.getInt("shadowX", 0);
        shadowY = prefs.getInt("shadowY", 6);
        shadowSpread = prefs.getInt("shadowSpread", 0);
    }

    @Override protected void onFocusChanged(boolean focused, int dir, Rect previous) {
        super.onFocusChanged(focused, dir, previous);
        if (animator != null) animator.cancel();
        // Starting from the current progress lets a focus change mid-animation reverse smoothly
        // instead of jumping.
        animator = ValueAnimator.ofFloat(progress, focused ? 1f : 0f);
        animator.setDuration(160);
        animator.addUpdateListener(value -> {
            progress = (Float) value.getAnimatedValue();
            // With zoomPercent 115 and progress 0.5, scale is 1 + 0.15 × 0.5 = 1.075; effect 0
            // keeps 1.
            float scale = effect > 0 ? 1f + (zoomPercent / 100f - 1f) * progress : 1f;
            setScaleX(scale); setScaleY(scale);
            setElevation(progress > 0 ? progress * 40f : 0f);
            // Raising the parent's elevation too lets the tile's container stack above
            // neighbouring containers, not only above its own siblings.
            if (getParent() instanceof View) ((View) getParent()).setElevation(progress > 0 ? progress * 40f : 0f);
            // Keep the zoomed tile inside the screen with an 8px margin
            if (progress == 0f) { setTranslationX(0f); setTranslationY(0f); }
            else { int[] l=new int[2]; getLocationOnScreen(l); float sw=getResources().getDisplayMetrics().widthPixels; float sh=getResources().getDisplayMetrics().heightPixels; float dx=Math.max(0, 8-l[0])-Math.max(0f, l[0]+getWidth()*scale-sw+8); float dy=Math.max(0, 8-l[1])-Math.max(0f, l[1]+getHeight()*scale-sh+8); setTranslationX(getTranslationX()+dx); setTranslationY(getTranslationY()+dy); }
            // The clamp adds to the existing translation on every frame. For example, l[0] +
            // width×scale of 1085 on a 1080 px wide screen gives dx = −(1085 − 1080 + 8) = −13.
            invalidate();
        });
        animator.start();
    }

    /**
     * Cancelling stops updates to a detached view. Nulling the recycled bitmap makes onDraw build
     * a fresh shadow on reattach.
     */
    @Override protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        if (shadowBitmap != null) { shadowBitmap.recycle(); shadowBitmap = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Layout uses a 170×130 design grid: a 340×260 tile gives unit 2, and a 340×130 tile gives
        // unit 1.
        float unit = Math.min(w / 170f, h / 130f);
        // artSize 1 pads 20 units, 0 pads 24 and 2 pads 16; larger values shrink the padding
        // further.
        float pad = (20 + (1 - artSize) * 4) * unit;
        int reserved = labels == 0 ? 0 : labels == 2 ? 27 : 22;
        RectF bounds = new RectF(pad, pad, w - pad, h - pad - reserved * unit);
        RectF art = new RectF(bounds);
        if (image != null) {
            // Intrinsic sizes of −1 (no intrinsic size) become 1. A 200×100 image in 100×80 bounds
            // scales by 0.5 to 100×50, centered.
            float iw = Math.max(1, image.getIntrinsicWidth()), ih = Math.max(1, image.getIntrinsicHeight());
            float scale = Math.min(bounds.width() / iw, bounds.height() / ih);
            float dw = iw * scale, dh = ih * scale;
            art.set(bounds.centerX() - dw / 2f, bounds.centerY() - dh / 2f, bounds.centerX() + dw / 2f, bounds.centerY() + dh / 2f);
        }
        // uniformArtwork takes precedence with 8 units; brandArtwork or look 0 gives square
        // corners, look 1 gives 6 units, and any other look gives 12.
        float radius = uniformArtwork ? 8 * unit : (brandArtwork || look==0) ? 0 : look == 1 ? 6 * unit : 12 * unit;
        paint.reset(); paint.setAntiAlias(true); paint.setFilterBitmap(true);
        boolean light = UiTheme.light(getContext());
        if (shadow > 0) {
            if (shadowBitmap == null) {
                // The shadow is rendered once at quarter resolution and scaled up
                float shadowPad = (shadowRadius * 2 + shadowSpread + Math.max(Math.abs(shadowX), Math.abs(shadowY)) + 3) * unit;
                shadowBounds = new RectF(art.left - shadowPad, art.top - shadowPad, art.right + shadowPad, art.bottom + shadowPad);
                // A 400×300 shadowBounds gives a 100×75 bitmap. The 0.25 canvas scale lets drawing
                // use full-size coordinates.
                shadowBitmap = Bitmap.createBitmap(Math.max(1, (int) (shadowBounds.width() / 4f)), Math.max(1, (int) (shadowBounds.height() / 4f)), Bitmap.Config.ARGB_8888);
                Canvas shadowCanvas = new Canvas(shadowBitmap); shadowCanvas.scale(.25f, .25f);
                Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); shadowPaint.setColor(shadowColor);
                if (shadowRadius > 0) shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius * unit, BlurMaskFilter.Blur.NORMAL));
                RectF shadowRect = new RectF(shadowPad, shadowPad, art.width() + shadowPad, art.height() + shadowPad); shadowRect.inset(-shadowSpread * unit, -shadowSpread * unit); shadowRect.offset(shadowX * unit, shadowY * unit);
                shadowCanvas.drawRoundRect(shadowRect, radius, radius, shadowPaint);
            }
            // Stretched back to shadowBounds with bitmap filtering, which also softens the
            // low-resolution pixels.
            canvas.drawBitmap(shadowBitmap, null, shadowBounds, paint);
        }
        // The save and restore keep the rounded clip from cutting off the outline, badge and label
        // drawn afterwards.
        if (image != null) { int save=canvas.save(); clip.reset(); clip.addRoundRect(art, radius, radius, Path.Direction.CW); canvas.clipPath(clip); image.setBounds(Math.round(art.left), Math.round(art.top), Math.round(art.right), Math.round(art.bottom)); image.draw(canvas); canvas.restoreToCount(save); }
        else {
            paint.setColor(UiTheme.color(getContext(), Color.WHITE)); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextSize(26 * unit);
            // Draws up to the first two characters, uppercased; the 8-unit offset moves the
            // baseline down toward the vertical center.
            canvas.drawText(name.substring(0, Math.min(2, name.length())).toUpperCase(), art.centerX(), art.centerY() + 8 * unit, paint);
        }
        // The outline appears only once progress passes 0.01, with alpha progress × 255. Style and
        // alpha are reset afterwards for the drawing that follows.
        if (progress > .01f) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3 * unit); paint.setColor(accent); paint.setAlpha((int)(progress * 255)); canvas.drawRoundRect(art, radius, radius, paint); paint.setStyle(Paint.Style.FILL); paint.setAlpha(255); }

        if (!updateVersion.isEmpty()) {
            paint.clearShadowLayer(); paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); paint.setTextSize(11*unit); paint.setTextAlign(Paint.Align.CENTER);
            // The badge is the text width plus 16 units, capped at the art width minus 4 units. It
            // is skipped when 20 units or narrower, as on very small artwork.
            float badgeW=Math.min(art.width()-4*unit,paint.measureText("↑ UPDATE")+16*unit), badgeH=22*unit;
            // The text shrinks one unit at a time until it fits the badge minus 6 units or reaches
            // 5 units. Offsetting by (ascent + descent) / 2 centers it vertically.
            if(badgeW>20*unit){RectF badge=new RectF(art.right-badgeW-3*unit,art.top+3*unit,art.right-3*unit,art.top+3*unit+badgeH);paint.setColor(0xFFF9C954);canvas.drawRoundRect(badge,5*unit,5*unit,paint);paint.setColor(0xFF152237);while(paint.measureText("↑ UPDATE")>badgeW-6*unit&&paint.getTextSize()>5*unit)paint.setTextSize(paint.getTextSize()-unit);canvas.drawText("↑ UPDATE",badge.centerX(),badge.centerY()-(paint.ascent()+paint.descent())/2f,paint);} }
        if (labels == 0) return;
        paint.setColor(UiTheme.color(getContext(), Color.WHITE)); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextSize((labels == 2 ? 16 : 13) * unit);
        if (!light) paint.setShadowLayer(2*unit, 0, unit, Color.BLACK);
        // Each pass drops two characters and appends "…", a net loss of one after the first pass:
        // "abcdef" becomes "abcd…", then "abc…". The loop stops at two characters.
        String label = (favorite ? "★ " : "") + name; while (label.length()>2 && paint.measureText(label) > w-12*unit) label = label.substring(0,label.length()-2)+"…";
        // The ascent is negative, so subtracting it puts the text top 3 units below the artwork.
        canvas.drawText(label, w/2f, art.bottom + 3*unit - paint.getFontMetrics().ascent, paint); paint.clearShadowLayer();
    }
}
