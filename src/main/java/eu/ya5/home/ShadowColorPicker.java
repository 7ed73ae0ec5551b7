/*
 * Builds a remote-friendly editor for the shadow colour, keeping the working colour as an HSV
 * triple plus a separate alpha that every control reads and writes. Swatches, the hex dialog and
 * the constructor set those fields and then call sync(), which pushes them into the three sliders
 * and calls update(). Sliders and the hue ring change one field and call update() directly.
 * update() refreshes the preview strip and repaints the ring, and show() wraps the picker in a
 * dialog that stores color() under "shadowColor" on save.
 */
package eu.ya5.home;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Farbauswahl für den Schatten, bedienbar mit der Fernbedienung: Farbfelder, ein Farbring für den Farbton und
 * Regler für Sättigung, Helligkeit und Deckkraft.
 */
final class ShadowColorPicker extends LinearLayout {
    /**
     * hsv holds hue in degrees from 0 to 360 and saturation and brightness as 0 to 1 fractions;
     * alpha is kept apart on a 0 to 255 scale because HSV carries no opacity.
     */
    final MainActivity activity; final float[] hsv=new float[3]; int alpha; final Ring
    ring; final SeekBar saturation,brightness,opacity; final TextView preview;
    ShadowColorPicker(final MainActivity activity,int current){super(activity);this.activity=activity;setOrientation(VERTICAL);
    // The start colour is split into hsv and alpha before any control is built, so the sliders
    // below take their initial progress from these fields.
    setClipChildren(false);setClipToPadding(false);setPadding(activity.d(6),activity.d(6),activity.d(6),activity.d(6)); Color.colorToHSV(current,hsv);alpha=Color.alpha(current);
 // Zwei Reihen mit je sechs festen Farbfeldern.
    String[]names={"Schwarz","Weiß","Grau","Rot","Orange","Gelb","Grün","Türkis","Blau","Violett","Rosa","Braun"};
    // Indexed in step with names; row r and column c map to index r*6+c, so the first field of the
    // second row is index 6.
    final int[]colors={0xff000000,0xffffffff,0xff808080,0xffff3030,0xffff8800,0xffffdd00,0xff46c95c,0xff00c8c8,0xff3478ff,0xff9555ff,0xffff66aa,0xff8b5533};
    for(int row=0;row<2;row++){LinearLayout r=new LinearLayout(activity);r.setClipChildren(false);
        addView(r,new LayoutParams(LayoutParams.MATCH_PARENT,activity.d(36)));
        for(int col=0;col<6;col++){final int i=row*6+col;final Button b=new Button(activity);b.setText(names[i]);
            b.setTextSize(activity.unit*11f);b.setAllCaps(false);b.setPadding(0,0,0,0);b.setMinHeight(0);b.setMinimumHeight(0);
            b.setTextColor(i==0||i==2||i==8||i==9||i==11?Color.WHITE:Color.BLACK);style(b,colors[i],false);
            b.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean focus){style(b,colors[i],focus);}});
            // colorToHSV ignores the alpha byte, so picking a swatch replaces hue, saturation and
            // brightness but keeps the current opacity.
            b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){Color.colorToHSV(colors[i],hsv);sync();}});
            LayoutParams lp=new LayoutParams(0,LayoutParams.MATCH_PARENT,1f);lp.setMargins(activity.d(3),activity.d(3),activity.d(3),activity.d(3));r.addView(b,lp);}}
    LinearLayout middle=new LinearLayout(activity);middle.setClipChildren(false);addView(middle,new LayoutParams(LayoutParams.MATCH_PARENT,activity.d(154)));
    ring=new Ring();LayoutParams rlp=new LayoutParams(activity.d(164),LayoutParams.MATCH_PARENT);rlp.setMargins(activity.d(4),activity.d(4),activity.d(12),activity.d(4));middle.addView(ring,rlp);
    LinearLayout controls=new LinearLayout(activity);controls.setOrientation(VERTICAL);middle.addView(controls,new LayoutParams(0,LayoutParams.MATCH_PARENT,1f));
    // Kinds 0, 1 and 2 tell the shared slider listener which field to write; saturation and
    // brightness map 0 to 100 onto 0 to 1, and opacity uses the raw 0 to 255 alpha.
    saturation=slider(controls,"Sättigung",Math.round(hsv[1]*100),100,0);brightness=slider(controls,"Helligkeit",Math.round(hsv[2]*100),100,1);
    opacity=slider(controls,"Deckkraft",alpha,255,2);
    // Next-focus links refer to view IDs, so each control needs one; the chain runs ring,
    // saturation, brightness, opacity from top to bottom, letting up and down walk the fields
    // while left and right stay inside each control.
    ring.setId(View.generateViewId());saturation.setId(View.generateViewId());brightness.setId(View.generateViewId());opacity.setId(View.generateViewId());ring.setNextFocusDownId(saturation.getId());saturation.setNextFocusUpId(ring.getId());saturation.setNextFocusDownId(brightness.getId());brightness.setNextFocusUpId(saturation.getId());brightness.setNextFocusDownId(opacity.getId());opacity.setNextFocusUpId(brightness.getId());
    preview=new TextView(activity);preview.setGravity(Gravity.CENTER);preview.setTextSize(activity.unit*13f);addView(preview,new LayoutParams(LayoutParams.MATCH_PARENT,activity.d(30)));
 // Knopf für die exakte Eingabe als Hexwert.
    Button manual=new Button(activity);manual.setId(View.generateViewId());opacity.setNextFocusDownId(manual.getId());manual.setNextFocusUpId(opacity.getId());manual.setText("Hexwert genau eingeben …");manual.setTextSize(activity.unit*12f);manual.setAllCaps(false);manual.setPadding(0,0,0,0);manual.setMinHeight(0);manual.setMinimumHeight(0);manual.setBackground(TvMenu.card(activity,false));manual.setTextColor(OverlayStyle.ink(activity,Color.WHITE));
    manual.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean focus){v.setBackground(TvMenu.card(activity,focus));}});manual.setOnClickListener(new View.OnClickListener(){public void onClick(View v){editHex();}});
    addView(manual,new LayoutParams(LayoutParams.MATCH_PARENT,activity.d(32)));sync();}
 // Farbfeld mit abgerundetem Rahmen; im Fokus breiter und hell hervorgehoben.
    void style(View button,int c,boolean focus){GradientDrawable bg=new GradientDrawable();bg.setColor(c);bg.setCornerRadius(activity.d(7));bg.setStroke(activity.d(focus?3:1),focus?0xffffce87:0xff667080);button.setBackground(bg);}
    SeekBar slider(LinearLayout parent,String label,int value,int max,final int kind){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);
       // Progress changes not made by the user are ignored, so the rounded values set by sync()
       // are never written back into hsv, where they would discard its fractional precision. The
       // key step is 5 on the 255 opacity scale and 2 on the 100 scales.
       parent.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,activity.d(48)));TextView title=new TextView(activity);title.setText(label);title.setTextSize(activity.unit*12f);title.setTextColor(OverlayStyle.ink(activity,Color.WHITE));row.addView(title,new LayoutParams(activity.d(90),LayoutParams.MATCH_PARENT));title.setGravity(Gravity.CENTER_VERTICAL);SeekBar bar=new SeekBar(activity);bar.setMax(max);bar.setProgress(value);bar.setKeyProgressIncrement(kind==2?5:2);bar.setContentDescription(label);row.addView(bar,new LayoutParams(0,LayoutParams.MATCH_PARENT,1f));bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean user){if(!user)return;if(kind==0)hsv[1]=p/100f;else if(kind==1)hsv[2]=p/100f;else alpha=p;update();}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});return bar;}
    int color(){return Color.HSVToColor(alpha,hsv);}void sync(){saturation.setProgress(Math.round(hsv[1]*100));brightness.setProgress(Math.round(hsv[2]*100));opacity.setProgress(alpha);update();}
    /**
     * The preview shows #AARRGGBB and the opacity in percent; for example, alpha 176 gives
     * 176*100/255 = 69.02, shown as 69 %. Text is black on bright colours (weighted luminance
     * above 145 of 255) and white on dark ones. Below alpha 128 the strip is mostly see-through,
     * so the text colour comes from OverlayStyle.ink instead.
     */
    void update(){preview.setText(String.format(Locale.ROOT,"%s  ·  Deckkraft %d %%",String.format(Locale.ROOT,"#%08X",color()),Math.round(alpha*100f/255)));GradientDrawable bg=new GradientDrawable();bg.setColor(color());bg.setCornerRadius(activity.d(5));preview.setBackground(bg);float light=Color.red(color())*0.2126f+Color.green(color())*0.7152f+Color.blue(color())*0.0722f;preview.setTextColor(alpha<128?OverlayStyle.ink(activity,Color.WHITE):(light>145?Color.BLACK:Color.WHITE));ring.invalidate();ring.setContentDescription("Farbring, Farbton "+Math.round(hsv[0])+" Grad. Links und rechts ändern die Farbe; auf und ab wechseln das Feld.");}
    /**
     * Color.parseColor accepts six- or eight-digit forms, and a six-digit value yields alpha 255.
     * On a parse error a toast appears and the dialog reopens with the current colour, not the
     * rejected text.
     */
    void editHex(){EditText input=new EditText(activity);input.setSingleLine(true);input.setText(String.format(Locale.ROOT,"#%08X",color()));new TvMenu.Builder(activity).setTitle("Hexwert").setMessage("#RRGGBB oder #AARRGGBB · AA bestimmt die Deckkraft").setView(input).setPositiveButton("Übernehmen",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){try{int parsed=Color.parseColor(input.getText().toString().trim());Color.colorToHSV(parsed,hsv);alpha=Color.alpha(parsed);sync();}catch(Exception e){activity.toast("Ungültige Farbe. Beispiel: #CCFFFFFF");editHex();}}}).setNegativeButton("Abbrechen",null).show();}
    /**
     * The starting colour is the saved "shadowColor" or, without one, a default chosen by
     * UiTheme.light; both buttons run back, but only Speichern writes the preference.
     */
    static void show(final MainActivity activity,final Runnable back){final ShadowColorPicker picker=new ShadowColorPicker(activity,activity.p.getInt("shadowColor",UiTheme.light(activity)?0xb0000000:0xc8f0f6ff));new TvMenu.Builder(activity).setTitle("Schattenfarbe").setHint("Farbring: links/rechts · Auf/ab: Feld wechseln · OK: Standardfarbe wählen").setView(picker).setViewHeight(300).setPositiveButton("Speichern",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){activity.p.edit().putInt("shadowColor",picker.color()).apply();back.run();}}).setNegativeButton("Abbrechen",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int which){back.run();}}).show();}

    /**
     * Focusable so the remote can land on it; every focus change repaints it to add or remove the
     * highlight frame.
     */
    final class Ring extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Ring(){super(activity);setFocusable(true);setFocusableInTouchMode(true);setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean focus){invalidate();}});}
        /**
         * In d() units, the middle row gives a ring view of 164 by 146 (154 minus two margins of
         * 4), so cx is 82, cy 73 and outer 63. The ring is centred on radius 53 with width 18, and
         * the colour disc has radius 35. The gradient places its seven colours every 60 degrees
         * clockwise from the positive x axis, matching the handle angle with y pointing down.
         */
        @Override protected void onDraw(Canvas c){float cx=getWidth()/2f,cy=getHeight()/2f,outer=Math.min(cx,cy)-activity.d(10);paint.setShader(new SweepGradient(cx,cy,new int[]{0xffff0000,0xffffff00,0xff00ff00,0xff00ffff,0xff0000ff,0xffff00ff,0xffff0000},null));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(activity.d(18));c.drawCircle(cx,cy,outer-activity.d(10),paint);paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setColor(color());c.drawCircle(cx,cy,outer-activity.d(28),paint);double angle=Math.toRadians(hsv[0]);float dx=cx+(outer-activity.d(10))*(float)Math.cos(angle),dy=cy+(outer-activity.d(10))*(float)Math.sin(angle);paint.setColor(Color.BLACK);c.drawCircle(dx,dy,activity.d(8),paint);paint.setColor(Color.WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(activity.d(3));c.drawCircle(dx,dy,activity.d(7),paint);if(isFocused()){paint.setColor(0xffffce87);paint.setStrokeWidth(activity.d(2));c.drawRoundRect(new RectF(activity.d(2),activity.d(2),getWidth()-activity.d(2),getHeight()-activity.d(2)),activity.d(9),activity.d(9),paint);}paint.setStyle(Paint.Style.FILL);}
        /**
         * Up and down fall through to super so focus follows the next-focus chain. Adding 360
         * before the modulo keeps the hue non-negative: hue 1 minus 3 gives (-2+360)%360 = 358.
         */
        @Override public boolean onKeyDown(int key,KeyEvent event){if(key!=KeyEvent.KEYCODE_DPAD_LEFT&&key!=KeyEvent.KEYCODE_DPAD_RIGHT)return super.onKeyDown(key,event);hsv[0]=(hsv[0]+(key==KeyEvent.KEYCODE_DPAD_LEFT?-3:3)+360f)%360f;update();return true;}
        /**
         * On screen atan2 yields -180 to 180 degrees clockwise, and the +360 with modulo maps that
         * to 0 to 360; a touch straight above the centre gives -90, stored as 270. Release becomes
         * performClick so click and accessibility handling see the gesture.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN||e.getAction()==MotionEvent.ACTION_MOVE){requestFocus();hsv[0]=(float)((Math.toDegrees(Math.atan2(e.getY()-getHeight()/2f,e.getX()-getWidth()/2f))+360)%360);update();return true;}if(e.getAction()==MotionEvent.ACTION_UP){performClick();return true;}return super.onTouchEvent(e);}@Override public boolean performClick(){super.performClick();return true;}}
}
