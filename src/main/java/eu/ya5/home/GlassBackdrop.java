/*
 * Builds a frosted-glass background. The constructor draws the activity's root view into a
 * quarter-resolution bitmap and blurs it once with RenderScript; draw then paints the matching
 * centre region, clipped to rounded corners, under a tint drawable. The tint is drawn every time,
 * so when blurring is off or fails only the tint shows. Alpha and colour filter reach only the
 * tint.
 */
package eu.ya5.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

final class GlassBackdrop extends Drawable { final MainActivity activity; final GradientDrawable tint; Bitmap image; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    GlassBackdrop(final MainActivity a, final GradientDrawable g){
        // The overlayBlur preference sets the strength (default 12); zero or less, or a root
        // without width, leaves image null.
        activity=a; tint=g; int radius=activity.p.getInt("overlayBlur",12); if(radius<=0||activity.root==null||activity.root.getWidth()<1)return; RenderScript rs=null; ScriptIntrinsicBlur blur=null; Allocation input=null,output=null;
        // The capture is a quarter of the root size, so the radius is quartered too and clamped to
        // 0.1–25; the default 12 becomes 3.
        try{ int w=Math.max(1,activity.root.getWidth()/4), h=Math.max(1,activity.root.getHeight()/4); Bitmap small=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(small); c.scale(.25f,.25f); activity.root.draw(c); image=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); rs=RenderScript.create(activity); input=Allocation.createFromBitmap(rs,small); output=Allocation.createFromBitmap(rs,image); blur=ScriptIntrinsicBlur.create(rs,Element.U8_4(rs)); blur.setRadius(Math.max(.1f,Math.min(25f,radius/4f))); blur.setInput(input); blur.forEach(output); output.copyTo(image); small.recycle(); }
        catch(Exception ignored){image=null;} finally{ if(blur!=null)blur.destroy(); if(input!=null)input.destroy(); if(output!=null)output.destroy(); if(rs!=null)rs.destroy(); }
    }
    /**
     * Dividing by 8 halves the size difference and applies the quarter scale, giving a centred
     * crop. Root 1920 wide with bounds 800 gives source 140 to 340, i.e. 200 px, which is 800/4;
     * edges are clamped to the bitmap.
     */
    @Override public void draw(Canvas canvas){ Rect b=getBounds(); if(image!=null){ float sx=activity.root.getWidth(),sy=activity.root.getHeight(); RectF src=new RectF(Math.max(0,(sx-b.width())/8),Math.max(0,(sy-b.height())/8),Math.min(image.getWidth(),(sx+b.width())/8),Math.min(image.getHeight(),(sy+b.height())/8)); int save=canvas.save(); Path clip=new Path(); clip.addRoundRect(new RectF(b),activity.d(20),activity.d(20),Path.Direction.CW); canvas.clipPath(clip); canvas.drawBitmap(image,new Rect((int)src.left,(int)src.top,(int)src.right,(int)src.bottom),b,paint); canvas.restoreToCount(save);} tint.setBounds(b); tint.draw(canvas); }
    @Override public void setAlpha(int a){tint.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){tint.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
