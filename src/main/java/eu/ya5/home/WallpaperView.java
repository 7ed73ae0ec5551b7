/*
 * Paints procedural wallpapers chosen by an integer kind, without any bitmap input: kinds 21 and
 * above go to luxury, and the rest use onDraw's own branches. Every design first fills the view
 * with a diagonal two-color linear gradient. It then draws solid or translucent shapes sized as
 * fractions of the current width and height, so the pattern scales to any view size. One Paint is
 * reused for every step, so each branch clears the shader and resets the style it changes before
 * later shapes depend on them.
 */
package eu.ya5.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class WallpaperView extends View {

    /**
     * Selects the design; from 21 upward it picks one of twelve luxury palettes, which repeat
     * every 12 kinds.
     */
    final int kind;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public WallpaperView(Context context, int kind) {
        super(context);
        this.kind = kind;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (kind >= 21) {
            luxury(canvas);
            return;
        }
        float width = getWidth(), height = getHeight();
        // Kinds 0 to 7 index COLORS directly; 16, 17 and 18 map to 0, 5 and 3, and every other
        // kind, such as 8 or 20, falls back to 4.
        int paletteIndex = kind < 8 ? kind : kind == 16 ? 0 : kind == 17 ? 5 : kind == 18 ? 3 : 4;
        int[] colors = COLORS[paletteIndex];
        // Kinds 17 and 18 then replace the looked-up pair with their own gradient.
        if (kind == 17) colors = new int[]{0xFF76200E, 0xFFF46F25};
        if (kind == 18) colors = new int[]{0xFF052F20, 0xFF129652};
        paint.setShader(new LinearGradient(0, 0, width, height, colors[0], colors[1], Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // Clearing the shader lets the following setColor calls take effect.
        paint.setShader(null);
        if (kind == 16) {
            int[] bands = {0xFF092D79, 0xFF145DD4, 0xFF158CEC, 0xFF0B4AA2, 0xFF02B6D8};
            for (int i = 0; i < bands.length; i++) {
                Path path = new Path();
                // Each of the five bands moves right by 0.23 of the width and slants from upper
                // left to lower right, the first starting off-screen at -0.28.
                float offset = i * 0.23f;
                path.moveTo((offset - 0.28f) * width, 0);
                path.lineTo((offset + 0.43f) * width, height);
                path.lineTo((offset + 0.66f) * width, height);
                path.lineTo((offset - 0.03f) * width, 0);
                path.close();
                paint.setColor(bands[i]);
                canvas.drawPath(path, paint);
            }
            paint.setColor(0xFFEFB72C);
            paint.setStrokeWidth(width * .006f);
            // The line is drawn with the default fill style; drawLine uses the stroke width either
            // way.
            canvas.drawLine(width * .12f, 0, width * .83f, height, paint);
            return;
        }
        if (kind == 18) {
            int[] leaves = {0xFF0B6333, 0xFF20B257, 0xFF0A8045};
            for (int i = 0; i < 14; i++) {
                // Fourteen ovals in two rows of seven: x steps by 0.16 from 0.08, so the last one
                // in each row is centered at 1.04 and partly clipped; the rows sit at 0.15 and
                // 0.77 of the height.
                float cx = width * ((i % 7) * .16f + .08f), cy = height * ((i / 7) * .62f + .15f);
                canvas.save();
                // Angles cycle through -30, -10, 10 and 30 degrees; save and restore stop each
                // rotation from affecting the next oval.
                canvas.rotate((i % 4) * 20 - 30, cx, cy);
                paint.setColor(leaves[i % leaves.length]);
                canvas.drawOval(new RectF(cx - width * .07f, cy - height * .18f, cx + width * .07f, cy + height * .18f), paint);
                paint.setColor(0xFF79D74F);
                paint.setStrokeWidth(Math.max(1f, width / 1000f));
                canvas.drawLine(cx, cy - height * .14f, cx, cy + height * .14f, paint);
                canvas.restore();
            }
            return;
        }
        if (kind == 19) {
            for (int i = 0; i < 8; i++) {
                // Eight circles in two rows of four, with radii cycling through 0.08, 0.125 and
                // 0.17 of the height.
                float cx = width * ((i % 4) * .30f + .08f), cy = height * ((i / 4) * .64f + .14f), radius = height * (.08f + (i % 3) * .045f);
                // The gradient center is shifted up and left and reaches 1.5 radii, so the circle
                // is shaded from that side.
                paint.setShader(new RadialGradient(cx - radius * .3f, cy - radius * .3f, radius * 1.5f,
                        new int[]{0xFFB5F6FF, 0x330571CA, 0xDD083590}, new float[]{0, .45f, 1}, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, width / 900f));
                paint.setColor(0xAA95F4FF);
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(0xDDF0FDFF);
                // A 75-degree arc starting at 215 degrees, just inside the rim, adds a highlight
                // across the upper left.
                canvas.drawArc(new RectF(cx - radius * .88f, cy - radius * .88f, cx + radius * .88f, cy + radius * .88f), 215, 75, false, paint);
                // Fill must be restored because the next circle's gradient has to be filled, not
                // stroked.
                paint.setStyle(Paint.Style.FILL);
            }
            return;
        }
        // Kinds 0 to 15, 17 and 20 reach these waves; only 17 has its own set of colors.
        int[] waves = kind == 17 ? new int[]{0x88961E0A, 0xBBEE4215, 0xBFFF8B22, 0xDDCF330E}
                : new int[]{0x66101949, 0x883046B7, 0x9935C5DF, 0x9940159C};
        for (int i = 0; i < 4; i++) {
            Path path = new Path();
            // Wave tops sit at 0.38, 0.54, 0.70 and 0.86 of the height, and each band is filled to
            // the bottom, so later waves cover earlier ones.
            float top = height * (.38f + i * .16f);
            path.moveTo(0, top);
            path.cubicTo(width * .30f, top - height * .38f, width * .55f, top + height * .35f, width, top - height * .12f);
            path.lineTo(width, height);
            path.lineTo(0, height);
            path.close();
            paint.setColor(waves[i]);
            canvas.drawPath(path, paint);
        }
    }

    void luxury(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // Kinds 21 to 32 give indexes 0 to 11, and 33 wraps back to 0.
        int index = (kind - 21) % 12;
        int[][] palette = {
                {0xFF080D16, 0xFF54432B, 0xFFD8B876},
                {0xFF211F26, 0xFF766453, 0xFFEEE0BB},
                {0xFF091B32, 0xFF115C5A, 0xFF68D4BD},
                {0xFF080F29, 0xFF283B71, 0xFF8DAADA},
                {0xFF211015, 0xFF68352C, 0xFFD89868},
                {0xFF242738, 0xFF727990, 0xFFE1E5EF},
                {0xFF210C1C, 0xFF642738, 0xFFC38A9B},
                {0xFF081B1A, 0xFF1A5549, 0xFFA3C9B5},
                {0xFF101621, 0xFF353F52, 0xFFBFCCE0},
                {0xFF281D27, 0xFF70505B, 0xFFE3B3AA},
                {0xFF101C35, 0xFF4F637F, 0xFFE4B885},
                {0xFF0B1021, 0xFF363059, 0xFFA59BCF}
        };
        int[] colors = palette[index];
        // The first two colors form the background; the third serves as an accent drawn with
        // varying alpha.
        paint.setShader(new LinearGradient(0, 0, width, height, colors[0], colors[1], Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        if (index == 2) {
            for (int i = 0; i < 6; i++) {
                Path ray = new Path();
                float y = height * (0.28f + i * 0.08f);
                ray.moveTo(-width * 0.1f, y);
                ray.cubicTo(width * 0.3f, -height * 0.15f, width * 0.6f, height * 0.9f, width * 1.1f, height * 0.25f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(height * 0.025f);
                // Alpha rises by 6 per ray while the accent's RGB is kept; for i = 5, 0x16 + 30
                // gives 0x34.
                paint.setColor((0x16 + i * 0x06) << 24 | (colors[2] & 0x00FFFFFF));
                canvas.drawPath(ray, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            return;
        }

        // Indexes 0, 4 and 8 share one pattern of thin lines.
        if (index == 0 || index == 4 || index == 8) {
            paint.setStrokeWidth(Math.max(1f, width / 1300f));
            for (int i = 0; i < 7; i++) {
                paint.setColor(0x55000000 | (colors[2] & 0x00FFFFFF));
                // Both ends move by 0.08 of the width per line, so the seven lines are parallel;
                // the first runs from x = 0.4 at the top to 0.08 at the bottom.
                canvas.drawLine(width * (0.4f + i * 0.08f), 0, width * (i * 0.08f + 0.08f), height, paint);
            }
            return;
        }

        // Every other index gets five ridges; starting 10% beyond each side keeps the curve ends
        // off-screen.
        for (int i = 0; i < 5; i++) {
            Path ridge = new Path();
            float y = height * (0.35f + i * 0.16f);
            ridge.moveTo(-width * 0.1f, y);
            ridge.cubicTo(width * 0.2f, y - height * 0.3f, width * 0.65f, y + height * 0.25f, width * 1.1f, y - height * 0.16f);
            ridge.lineTo(width * 1.1f, height);
            ridge.lineTo(-width * 0.1f, height);
            ridge.close();
            // Alpha steps from 0x0C to 0x24, so the lower ridges are the most opaque.
            paint.setColor((0x0C + i * 0x06) << 24 | (colors[2] & 0x00FFFFFF));
            canvas.drawPath(ridge, paint);
        }
    }

    /**
     * Two-stop gradients, chosen by the palette index computed in onDraw.
     */
    static final int[][] COLORS = {
            {0xFF061D57, 0xFF136EEF}, {0xFF080B12, 0xFF344760}, {0xFF320841, 0xFFA21E99},
            {0xFF002D38, 0xFF06AA9C}, {0xFF063C8D, 0xFF24B6FF}, {0xFF9C2E03, 0xFFFF9A12},
            {0xFF006C94, 0xFF03DED4}, {0xFF38127C, 0xFFAB42F5}};
}
