/*
 * Builds TV-style dialogs in the home screen's look. A Builder collects title, message, an
 * optional input view, items and buttons, and create() assembles a Surface dialog around them.
 * Items become a paged grid of focusable cells with explicit D-pad neighbours; a render Runnable
 * stored in the grid's tag rebuilds that grid whenever the page changes. Surface routes remote
 * keys (help, media, menu), manages the soft keyboard for an EditText view and sizes its window
 * when started. Static helpers supply text views and backgrounds, and MenuIcon draws line
 * pictograms chosen from item labels.
 */
package eu.ya5.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static nested types and helpers; they all expect the context to be a MainActivity,
 * whose d(), unit and preferences size and style the views.
 */
final class TvMenu {
    /**
     * Collects dialog settings through chained setters; nothing is built until create() or show().
     * The render Runnable reads these fields later, so page keeps its value across page changes of
     * one dialog.
     */
    static class Builder {
        String title = "YA5 OS", message = "", section = "EINSTELLUNGEN", hint = "Pfeiltasten: auswählen · OK: öffnen · Zurück: schließen · ☰ halten: Fire-TV-Einstellungen";
        String[] items, artwork; Drawable[] images; String positive, negative; View custom; DialogInterface.OnClickListener yes, no, click, itemActions;
        /**
         * checked is the single-choice index, with -1 meaning none. A non-null checks array turns
         * cells into on/off toggles and takes precedence over checked. customHeight is in dp.
         */
        DialogInterface.OnMultiChoiceClickListener multi; int checked = -1; boolean[] checks; int page=0,customHeight=58;
        final MainActivity activity;
        /**
         * The cast throws ClassCastException unless the context is a MainActivity.
         */
        Builder(Context c){activity=(MainActivity)c;}
        Builder setMessage(CharSequence s){message=s.toString();return this;}
        Builder setTitle(CharSequence s){title=s.toString();return this;}
        Builder setView(View v){custom=v;return this;}
        Builder setItems(String[] v, DialogInterface.OnClickListener c){items=v;click=c;return this;}
        Builder setHint(String v){hint=v;return this;}
        Builder setItemActions(DialogInterface.OnClickListener c){itemActions=c;return this;}
        Builder setSection(String v){section=v;return this;}
        Builder setImages(Drawable[] v){images=v;return this;}
        Builder setViewHeight(int dp){customHeight=dp;return this;}
        Builder setArtwork(String[] v){artwork=v;return this;}
        /**
         * Single choice only records the preselected index; a click still closes the dialog
         * exactly like a plain item list.
         */
        Builder setSingleChoiceItems(String[] v,int s,DialogInterface.OnClickListener c){items=v;checked=s;click=c;return this;}
        Builder setMultiChoiceItems(String[] v, boolean[] s, DialogInterface.OnMultiChoiceClickListener c){items=v;checks=s;multi=c;return this;}
        Builder setNegativeButton(String t, DialogInterface.OnClickListener c){negative=t;no=c;return this;}
        Builder setPositiveButton(String t, DialogInterface.OnClickListener c){positive=t;yes=c;return this;}
        /**
         * Re-runs the layout that create() stored as the view's tag; it fails if that tag is not a
         * Runnable.
         */
        void runRender(View g){((Runnable)g.getTag()).run();}
        Surface show() { Surface d = create(); d.show(); return d; }
        /**
         * Builds the view tree from top to bottom: header row with icon and titles, divider,
         * optional message, optional custom view, item grid, page navigation, hint, then the
         * button row. The returned dialog is not yet shown.
         */
        Surface create() {
            Surface d = new Surface(activity);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(activity.d(20), activity.d(14), activity.d(20), activity.d(10));
            root.setBackground(new GlassBackdrop(activity, panel(activity)));
            root.setClipChildren(false);
            root.setClipToPadding(false);
            LinearLayout rootRow = new LinearLayout(activity); rootRow.setGravity(Gravity.CENTER_VERTICAL);
            ImageView rootIcon = new ImageView(activity); rootIcon.setImageDrawable(new MenuIcon(activity, title));
            rootRow.addView(rootIcon, new LinearLayout.LayoutParams(activity.d(44), activity.d(44)));
            LinearLayout titles = new LinearLayout(activity); titles.setOrientation(LinearLayout.VERTICAL);
            titles.setPadding(activity.d(14), 0, 0, 0);
            TextView head = text(activity, "YA5 OS  /  " + section, 10, UiTheme.color(activity, 0xFF91A6C2));
            TextView heading = text(activity, title, 23, OverlayStyle.ink(activity, Color.WHITE));
            titles.addView(head); titles.addView(heading);
            rootRow.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(rootRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(58)));
            View rule = new View(activity); rule.setBackgroundColor(UiTheme.color(activity, 0xFF526981));
            root.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(1)));
            // An empty message adds no view at all; otherwise the message is cut to two lines with
            // an ellipsis.
            if (!message.isEmpty()) {
                TextView msg = text(activity, message, 12, UiTheme.color(activity, 0xFFDCE5F0)); msg.setMaxLines(2);
                msg.setEllipsize(TextUtils.TruncateAt.END); msg.setPadding(0, activity.d(8), 0, activity.d(6));
                root.addView(msg);
            }
            if (custom != null) {
                // An EditText becomes the dialog's editor and its first focus, so Surface opens
                // the keyboard for it. D-pad centre and touch clicks both call openKeyboard, and
                // the centre key-down is consumed so it does not also reach the field.
                if (custom instanceof EditText) { d.editor=(EditText)custom; d.initialFocus=custom; custom.setFocusableInTouchMode(true); ((EditText)custom).setTextColor(OverlayStyle.ink(activity, Color.WHITE)); ((EditText)custom).setHintTextColor(UiTheme.color(activity, 0xFFB5C4D8)); custom.setBackground(card(activity,false)); ((EditText)custom).setShowSoftInputOnFocus(true);
                custom.setOnKeyListener(new View.OnKeyListener(){public boolean onKey(View v,int k,KeyEvent e){if(k==KeyEvent.KEYCODE_DPAD_CENTER&&e.getAction()==KeyEvent.ACTION_DOWN){d.openKeyboard();return true;}return false;}});
                custom.setOnClickListener(new View.OnClickListener(){public void onClick(View v){d.openKeyboard();}});    custom.setPadding(activity.d(12),activity.d(8),activity.d(12),activity.d(8)); }
                // Any other custom view is added unchanged at customHeight dp.
                root.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(customHeight)));
            }
            LinearLayout grid = new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL); grid.setClipChildren(false); grid.setClipToPadding(false); grid.setPadding(0,activity.d(8),0,0); root.addView(grid);
            LinearLayout nav = new LinearLayout(activity); nav.setGravity(Gravity.CENTER_VERTICAL); root.addView(nav);
            // Rebuilds the grid and the navigation row from scratch for the current page. It runs
            // once here and again from the page buttons; with no items it leaves both empty.
            Runnable render=new Runnable(){public void run(){
                // A page holds at most 24 cells. With 50 items, pages=(50+23)/24=3, page is
                // clamped to 0..2, and page 2 shows 50-48=2 cells. When paging, row height is
                // capped so all rows fit into 252 dp; for example, 4 rows give at most 63.
                grid.removeAllViews(); nav.removeAllViews(); if(items==null)return; int per=MenuLayout.CAPACITY; int pages=Math.max(1,(items.length+per-1)/per); page=Math.min(page,pages-1); page=Math.max(0,page); int shown=Math.min(per,items.length-page*per); int cols=MenuLayout.columns(shown); int rows=MenuLayout.rows(shown); int height=MenuLayout.rowHeight(shown); if(pages>1) height=Math.min(height,252/Math.max(1,rows)); ArrayList<View> cells=new ArrayList<>();
                // Rows stop early once start passes the last item, so a short final page gets
                // fewer rows.
                for(int r=0;r<rows;r++){int start=page*per+r*cols; if(start>=items.length)break; LinearLayout row=new LinearLayout(activity); row.setClipChildren(false); grid.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,activity.d(height)));
                    // In multi-choice mode a cell counts as selected from checks[i]; otherwise it
                    // is selected when i equals checked.
                    for(int c=0;c<cols;c++){final int i=start+c; if(i>=items.length||i>=(page+1)*per)break; String s=items[i]; boolean sel=checks!=null?checks[i]:checked==i; LinearLayout cell=new LinearLayout(activity); cell.setGravity(Gravity.CENTER_VERTICAL); cell.setPadding(activity.d(10),activity.d(5),activity.d(8),activity.d(5)); cell.setId(View.generateViewId()); cell.setFocusable(true); cell.setFocusableInTouchMode(true); cell.setBackground(card(activity,false)); boolean photo=artwork!=null&&i<artwork.length&&artwork[i]!=null; boolean image=images!=null&&i<images.length&&images[i]!=null;
                    ImageView icon=new ImageView(activity); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The icon comes first from a supplied drawable, then from weather artwork for
                    // that index, then from a MenuIcon drawn for the label. Sizes follow the same
                    // order, with smaller pictograms when more than 10 cells share the page. Icon
                    // height is capped at row height minus 18 dp so it fits the padded cell.
                    icon.setImageDrawable(image?images[i]:(photo?WeatherArt.getIcon(activity,artwork[i]):new MenuIcon(activity,s))); int iconW=image?44:(photo?42:(shown>10?24:28)); int iconH=image?36:(photo?42:(shown>10?24:28)); cell.addView(icon,new LinearLayout.LayoutParams(activity.d(iconW),activity.d(Math.min(height-18,iconH))));
                    // Text after the first newline becomes a subtitle of up to two lines. The
                    // trailing marker shows AN or AUS for toggles; otherwise it shows a check mark
                    // for the chosen entry or an arrow.
                    LinearLayout labels=new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(activity.d(8),0,activity.d(4),0); String[] parts=s.split("\\n",2); TextView label=text(activity,parts[0],shown>10?15:16,OverlayStyle.ink(activity,Color.WHITE)); label.setMaxLines(shown>10||pages>1?1:2); label.setEllipsize(TextUtils.TruncateAt.END); labels.addView(label); if(parts.length>1){TextView sub=text(activity,parts[1],11,UiTheme.color(activity,0xFFB5C4D8));sub.setMaxLines(2);sub.setEllipsize(TextUtils.TruncateAt.END);labels.addView(sub);} cell.addView(labels,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); final TextView state=text(activity,checks!=null?(sel?"AN":"AUS"):(sel?"✓":"›"),14,sel?UiTheme.color(activity,0xFFFFCE87):UiTheme.color(activity,0xFFB5C4D8)); cell.addView(state);
                    // On focus, the card background switches to its focused form and elevation
                    // rises from 2 to 8 dp.
                    cell.setOnFocusChangeListener(new View.OnFocusChangeListener(){@Override public void onFocusChange(View v,boolean f){v.setBackground(card(activity,f)); v.setElevation(activity.d(f?8:2));}});
                    // With itemActions set, the per-index action is reached by long press and,
                    // through the tag Runnable, by Surface's menu key handler. Both paths dismiss
                    // the dialog first.
                    if(itemActions!=null)cell.setTag(new Runnable(){public void run(){d.dismiss();itemActions.onClick(d,i);}}); if(itemActions!=null)cell.setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){d.dismiss();itemActions.onClick(d,i);return true;}});
                    // Toggles flip the shared checks array in place and refresh the marker without
                    // closing, so the caller sees the final state in that array. Other items
                    // dismiss the dialog before calling click, which may be null.
                    cell.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(checks!=null){checks[i]=!checks[i];state.setText(checks[i]?"AN":"AUS");state.setTextColor(UiTheme.color(activity,checks[i]?0xFFFFCE87:0xFFB5C4D8));multi.onClick(d,i,checks[i]);}else{d.dismiss();if(click!=null)click.onClick(d,i);}}});
                    // Equal weights give every cell in a row the same width. The cells list keeps
                    // them in reading order for focus wiring.
                    LinearLayout.LayoutParams lpc=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);lpc.setMargins(activity.d(4),activity.d(4),activity.d(4),activity.d(4));row.addView(cell,lpc);cells.add(cell); }
                }
                // Links each cell to its grid neighbours by id so the D-pad moves within the grid.
                // Only non-negative indices from MenuGrid.neighbor are applied, and edges without
                // one fall back to the framework's default focus search.
                for(int n=0;n<cells.size();n++){View v=cells.get(n);int l=MenuGrid.neighbor(cells.size(),cols,n,-1,0),rt=MenuGrid.neighbor(cells.size(),cols,n,1,0),up=MenuGrid.neighbor(cells.size(),cols,n,0,-1),down=MenuGrid.neighbor(cells.size(),cols,n,0,1);if(l>=0)v.setNextFocusLeftId(cells.get(l).getId());if(rt>=0)v.setNextFocusRightId(cells.get(rt).getId());if(up>=0)v.setNextFocusUpId(cells.get(up).getId());if(down>=0)v.setNextFocusDownId(cells.get(down).getId());}
                // The arrow buttons wrap around: with 3 pages, left from page 0 gives (0+3-1)%3=2
                // and right from page 2 gives 0. Each press re-renders through the grid's tag.
                if(pages>1){nav.addView(activity.button("←",new Runnable(){public void run(){page=(page+pages-1)%pages;runRender(grid);}}),new LinearLayout.LayoutParams(activity.d(70),activity.d(38)));TextView pg=text(activity,"Seite "+(page+1)+" / "+pages,12,UiTheme.color(activity,0xFFB5C4D8));pg.setGravity(Gravity.CENTER);nav.addView(pg,new LinearLayout.LayoutParams(0,activity.d(38),1));nav.addView(activity.button("→",new Runnable(){public void run(){page=(page+1)%pages;runRender(grid);}}),new LinearLayout.LayoutParams(activity.d(70),activity.d(38)));}
                // Focus lands on the checked cell when it is on this page, otherwise on the first
                // cell. For example, checked=30 on page 1 focuses cell 30-24=6.
                if(!cells.isEmpty()){d.initialFocus=cells.get(checked>=page*per&&checked<page*per+cells.size()?checked-page*per:0);d.initialFocus.requestFocus();}
            }};
            // The tag must hold render before any page button calls runRender(grid).
            grid.setTag(render); render.run();
            TextView help = text(activity,hint,11,UiTheme.color(activity,0xFF91A6C2)); help.setPadding(0,activity.d(10),0,0); root.addView(help);
            LinearLayout actions=new LinearLayout(activity); actions.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); actions.setPadding(0,activity.d(8),0,0);
            if (positive != null) d.addAction(actions, DialogInterface.BUTTON_POSITIVE, positive, yes);
            // A negative button is always present, labelled Zurück unless one was set. Like the
            // positive button, it dismisses the dialog and then calls its listener.
            d.addAction(actions, DialogInterface.BUTTON_NEGATIVE, negative==null?"Zurück":negative, no);
            root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.d(50)));
            // Cancelling with Back reports to the negative listener as BUTTON_NEGATIVE, so both
            // ways out share one handler.
            d.setContentView(root); d.setOnCancelListener(new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface x){if(no!=null)no.onClick(x,DialogInterface.BUTTON_NEGATIVE);}});
            return d;
        }
    }
    /**
     * Dialog that keeps its buttons by role, routes remote keys and manages the soft keyboard when
     * an editor is set. Builder.create() fills in initialFocus and editor.
     */
    static class Surface extends Dialog {
        final MainActivity activity; View initialFocus; EditText editor; boolean keyboardOpened;
        final RemoteHelpPress helpPress=new RemoteHelpPress();
        final HashMap<Integer,Button> actions=new HashMap<>();
        /**
         * The no-title feature must be requested before content is set, so it is requested in the
         * constructor.
         */
        Surface(MainActivity context){super(context);activity=context;requestWindowFeature(Window.FEATURE_NO_TITLE);}
        /**
         * Buttons are styled as cards that change on focus and are registered in actions so
         * getButton can return them by role.
         */
        void addAction(LinearLayout row,final int which,String label,final DialogInterface.OnClickListener action){Button b=new Button(activity);b.setId(View.generateViewId());b.setText(label);b.setTextColor(OverlayStyle.ink(activity, Color.WHITE));b.setTextSize(activity.unit*14);b.setAllCaps(false);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(activity.d(12),0,activity.d(12),0);b.setBackground(card(activity,false));b.setOnFocusChangeListener(new View.OnFocusChangeListener(){@Override public void onFocusChange(View v,boolean f){v.setBackground(card(activity,f));}});
            // Labels longer than 18 characters get a 240 dp button instead of a 160 dp one.
            b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dismiss();if(action!=null)action.onClick(Surface.this,which);}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(activity.d(label.length()>18?240:160),activity.d(38));lp.setMargins(activity.d(6),0,0,0);row.addView(b,lp);actions.put(which,b);}
        /**
         * Returns null for a role that was never added, such as BUTTON_POSITIVE without
         * setPositiveButton.
         */
        public Button getButton(int which){return actions.get(which);}
        @Override public boolean dispatchKeyEvent(KeyEvent e){
            // Every help-key event is consumed. helpPress decides from the action, repeat count
            // and cancel flag when a press counts, and only then opens the help screen for this
            // package.
            if (RemoteHelpKeys.isHelp(e.getKeyCode())) { if(helpPress.event(e.getKeyCode(),e.getAction(),e.getRepeatCount(),e.isCanceled()))activity.startActivity(new Intent(activity,RemoteHelpActivity.class).putExtra("target",activity.getPackageName())); return true; }
            int k=e.getKeyCode();
            // Media keys act once, on the first key-down, and are consumed in every phase.
            // Dismissing the activity's task overlay just closes it; any other dialog also opens
            // the task switcher.
            if(k==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||k==KeyEvent.KEYCODE_MEDIA_PLAY||k==KeyEvent.KEYCODE_MEDIA_PAUSE||k==KeyEvent.KEYCODE_MEDIA_STOP){if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0){boolean fromOverlay=this==activity.taskOverlay;dismiss();if(!fromOverlay)activity.taskSwitcher();}return true;}
            if(k==KeyEvent.KEYCODE_MENU){
                // Kurzer Druck: Aktion der fokussierten Kachel oder Hauptmenü; sonst nur schließen.
                return activity.handleMenuKey(e,new Runnable(){@Override public void run(){
                    // The tag is a Runnable only on item cells built while itemActions was set.
                    View focused=getCurrentFocus();
                    if(focused!=null&&focused.getTag() instanceof Runnable)((Runnable)focused.getTag()).run();
                    else{dismiss();activity.mainMenu();}
                }},new Runnable(){@Override public void run(){dismiss();}});
            }
            // All other keys get normal dialog handling, including D-pad focus and Back.
            return super.dispatchKeyEvent(e);}
        /**
         * The keyboard request is posted so it runs after the focus change, and only while the
         * dialog is showing and the editor's window has focus. An implicit request is tried first,
         * and a forced one only if that returns false.
         */
        void openKeyboard(){if(editor==null)return;editor.requestFocus();editor.post(new Runnable(){public void run(){if(isShowing()&&editor.hasWindowFocus()){InputMethodManager t=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(t!=null){keyboardOpened=true;boolean shown=t.showSoftInput(editor,InputMethodManager.SHOW_IMPLICIT);if(!shown)t.showSoftInput(editor,InputMethodManager.SHOW_FORCED);} }}});}
        /**
         * keyboardOpened limits automatic opening to the first focus gain; later gains do not
         * reopen the keyboard.
         */
        @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus&&editor!=null&&!keyboardOpened)openKeyboard();}
        /**
         * Ends any pending menu-key hold and hides the keyboard before closing, so neither
         * outlives the dialog.
         */
        @Override public void dismiss(){activity.cancelMenuHold();if(editor!=null){InputMethodManager t=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(t!=null)t.hideSoftInputFromWindow(editor.getWindowToken(),0);}super.dismiss();}
        @Override protected void onStart(){super.onStart();
            // The transparent window background leaves all visible chrome to the root's
            // GlassBackdrop.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 860 dp and the screen width minus 40 dp; height wraps the
            // content.
            getWindow().setLayout(Math.min(activity.d(860),activity.getResources().getDisplayMetrics().widthPixels-activity.d(40)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Dimming is switched off so the screen behind stays at full brightness.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0f);
            // With an editor, the flags that keep the input method from attaching are cleared, and
            // the keyboard is requested visible with the layout resized around it.
            if(editor!=null){getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
            // Puts focus on the chosen cell or the editor once the window exists.
            if(initialFocus!=null)initialFocus.requestFocus();}
    }
    /**
     * Text size is the sp value scaled by the activity's unit factor, and the color passes through
     * OverlayStyle.ink before use.
     */
    static TextView text(MainActivity activity,String value,int sp,int color){TextView t=new TextView(activity);t.setText(value);t.setTextColor(OverlayStyle.ink(activity, color));t.setTextSize(sp*activity.unit);t.setFontFeatureSettings("kern");return t;}
    /**
     * glass turns the overlayTransparency preference, clamped to 0..100 with a default of 35, into
     * an alpha: 35 gives (100-35)*255/100=165. Base alphas below 150 scale this further, for
     * example 100*165/166=99. The result puts that alpha above the low 24 bits of the theme color.
     */
    static int glass(MainActivity activity,int rgb,int baseAlpha){int pct=Math.max(0,Math.min(100,activity.p.getInt("overlayTransparency",35)));int alpha=(100-pct)*255/100; if(baseAlpha<150)alpha=Math.min(255,baseAlpha*alpha/166);return (alpha<<24)|(UiTheme.color(activity, rgb)&0xFFFFFF);}    static GradientDrawable panel(MainActivity activity){return OverlayStyle.panel(activity, activity.getResources().getDisplayMetrics().density * activity.unit);}
    /**
     * Passes density times the activity unit as the scale, as panel does; focused selects the
     * variant used for the focused state.
     */
    static GradientDrawable card(MainActivity activity,boolean focused){return OverlayStyle.card(activity, activity.getResources().getDisplayMetrics().density * activity.unit, focused);}
    /** Individuell gezeichnete Kachelgrafik.
        Die Piktogramme sind keine Bitmaps und daher bei jeder Skalierung randscharf. */
    static class MenuIcon extends Drawable {
        /**
         * One paint is reused across draws, and its color is set again on each draw, so a partial
         * alpha from setAlpha is kept apart and applied to the whole icon as one layer.
         */
        final MainActivity activity; final String name; int alpha=255; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * The name is lowercased with Locale.ROOT so keyword matching does not depend on the
         * device language.
         */
        MenuIcon(MainActivity a,String n){activity=a;name=n.toLowerCase(Locale.ROOT);}
        /**
         * Draws in a fixed 48 by 48 grid scaled to the bounds, so every coordinate below is in
         * that grid; restoreToCount undoes the transform.
         */
        @Override public void draw(Canvas c){int s=alpha<255?c.saveLayerAlpha(new RectF(getBounds()),alpha):c.save();c.translate(getBounds().left,getBounds().top);float sx=getBounds().width()/48f,sy=getBounds().height()/48f;c.scale(sx,sy);paint.setColor(UiTheme.color(activity, 0xFFFFCE87));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2f);paint.setStrokeCap(Paint.Cap.ROUND);
            // The first matching keyword wins, so order matters: a label containing deinstall gets
            // this first pictogram even if it also contains ordner. öffnen must match the whole
            // name, and anything unmatched falls through to the four-square grid.
            if(name.contains("deinstall")){c.drawLine(12,13,36,13,paint);c.drawLine(18,8,30,8,paint);c.drawRoundRect(new RectF(14,16,34,41),3,3,paint);c.drawLine(21,21,21,35,paint);c.drawLine(27,21,27,35,paint);}
            else if(name.contains("stopp")){c.drawRoundRect(new RectF(11,11,37,37),4,4,paint);}
            else if(name.equals("öffnen")){c.drawLine(8,24,38,24,paint);c.drawLine(27,13,38,24,paint);c.drawLine(38,24,27,35,paint);}
            else if(name.contains("spiegel")||name.contains("iphone")||name.contains("android")||name.contains("empfänger")||name.contains("airscreen")){c.drawRoundRect(new RectF(3,8,40,33),3,3,paint);c.drawLine(13,40,29,40,paint);c.drawLine(21,34,21,39,paint);c.drawRoundRect(new RectF(31,21,45,44),2,2,paint);c.drawLine(36,40,40,40,paint);}
            else if(name.contains("wetter")){c.drawCircle(15,16,7,paint);c.drawRoundRect(new RectF(12,23,42,36),6,6,paint);c.drawLine(18,40,16,45,paint);c.drawLine(30,40,28,45,paint);}
            else if(name.contains("ordner")){c.drawRoundRect(new RectF(5,15,43,38),4,4,paint);c.drawLine(6,15,7,9,paint);c.drawLine(7,9,22,9,paint);c.drawLine(22,9,28,15,paint);}
            else if(name.contains("hinter")||name.contains("bild")){c.drawRoundRect(new RectF(5,7,43,40),4,4,paint);c.drawCircle(32,17,4,paint);c.drawLine(8,35,20,23,paint);c.drawLine(20,23,28,31,paint);c.drawLine(28,31,35,25,paint);c.drawLine(35,25,42,34,paint);}
            else if(name.contains("uhr")||name.contains("zeit")){c.drawCircle(24,24,17,paint);c.drawLine(24,24,24,13,paint);c.drawLine(24,24,33,27,paint);}
            else if(name.contains("status")||name.contains("netz")||name.contains("verbindung")){for(int i=0;i<4;i++){c.drawRoundRect(new RectF(7+i*10,35-i*7,12+i*10,40),1,1,paint);} }
            else if(name.contains("farbe")||name.contains("effekt")||name.contains("auswahl")){c.drawCircle(24,24,17,paint);c.drawCircle(24,24,7,paint);c.drawLine(24,3,24,9,paint);c.drawLine(24,39,24,45,paint);c.drawLine(3,24,9,24,paint);c.drawLine(39,24,45,24,paint);}
            else{for(int i=0;i<2;i++)for(int j=0;j<2;j++)c.drawRoundRect(new RectF(7+j*20,7+i*20,21+j*20,21+i*20),3,3,paint);}
            c.restoreToCount(s);}
        /**
         * The intrinsic size matches the 48-unit drawing grid. Opacity is reported as translucent
         * because only strokes are painted.
         */
        @Override public void setAlpha(int a){alpha=a;}@Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;} @Override public int getIntrinsicWidth(){return 48;} @Override public int getIntrinsicHeight(){return 48;}}
}
