/*
 * Draws a folder icon showing a fixed item count on a 320×180 design grid, scaled to whatever
 * bounds it gets. A back tab, a gradient body, a highlight line and the centred number are painted
 * in that order with one shared Paint.
 */
package eu.ya5.home;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class FolderDrawable extends Drawable {
        /**
         * The intrinsic size equals the design grid, so at natural size the scale factor in draw
         * is 1.
         */
        final int count; int alpha = 255; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); FolderDrawable(int count){this.count=count;} @Override public int getIntrinsicWidth(){return 320;} @Override public int getIntrinsicHeight(){return 180;} @Override public void draw(Canvas c){
            // After translate and scale, all coordinates stay in design units; bounds of 160×90
            // halve every one of them. A partial alpha from setAlpha fades the whole icon as one
            // layer, since each setColor below replaces the paint's alpha.
            Rect b=getBounds(); int save=alpha<255?c.saveLayerAlpha(b.left,b.top,b.right,b.bottom,alpha):c.save(); c.translate(b.left,b.top); c.scale(b.width()/320f,b.height()/180f);
            paint.setShader(null); paint.setColor(0xFF728AAF); c.drawRoundRect(new RectF(10,13,136,58),12,12,paint);
            paint.setShader(new LinearGradient(0,36,320,175,0xFFBDDCFF,0xFF456DA1,Shader.TileMode.CLAMP)); c.drawRoundRect(new RectF(8,36,312,175),14,14,paint);
            // The gradient shader must be cleared before the solid line and text. restoreToCount
            // then undoes the translate and scale, and draws a faded layer, for the caller.
            paint.setShader(null); paint.setColor(0x99FFFFFF); paint.setStrokeWidth(2); c.drawLine(25,49,295,49,paint); paint.setColor(0xFF142944); paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(42); c.drawText(String.valueOf(count),160,122,paint); c.restoreToCount(save);
        }
        @Override public void setAlpha(int a){alpha=a;} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
