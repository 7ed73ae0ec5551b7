/*
 * Shows a full-screen action overlay for one target package and routes the chosen action id.
 * onCreate reads the target, defaulting to this app, sets up a transparent immersive window and
 * builds a GlobalOverlayView with action as its callback. For this app's own package it shows a
 * home-screen snapshot behind the overlay. The static active flag is true from onCreate until
 * onDestroy.
 */
package eu.ya5.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import eu.ya5.updates.UpdateApplication;

public final class GlobalActionsActivity extends Activity {
    public static boolean active;
    String target; GlobalOverlayView surface;
    /**
     * Tracks a help-key press across its down, repeat and up events.
     */
    final RemoteHelpPress helpPress = new RemoteHelpPress();
    /**
     * The snapshot is recycled right after showBackdrop receives it. An action extra of 3 posts
     * the update check, so it runs after the view is attached.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); active=true; target=getIntent().getStringExtra("target"); if(target==null||target.length()==0)target=getPackageName(); getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); OverlayStyle.nativeBlur(this,getWindow()); surface=new GlobalOverlayView(this,target,this::action); surface.close=this::finish; setContentView(surface); if(target.equals(getPackageName())) { Bitmap snapshot=MainActivity.backdropSnapshot(); if(snapshot!=null){surface.showBackdrop(snapshot); snapshot.recycle();}} surface.focus(); if(getIntent().getIntExtra("action",-1)==3) surface.post(()->UpdateApplication.checkNow(this,target)); }
    /**
     * 8 opens app info, 7 remote help and 5 closes. 0 and 6 bring the existing home activity
     * forward, and 6 also asks it for overlay settings. 1 and 4 open system app details; 2
     * launches the app, preferring the leanback intent; 3 checks for updates and keeps the overlay
     * open. Unknown ids do nothing, and any exception becomes a toast.
     */
    void action(int id){ try{ if(id==8){startActivity(new Intent(this,AppInfoActivity.class).putExtra("target",target));return;} if(id==7){startActivity(new Intent(this,RemoteHelpActivity.class).putExtra("target",target));return;} if(id==5){finish();return;} if(id==0||id==6){ Intent home=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); if(id==6)home.putExtra("overlaySettings",true); startActivity(home); finish(); return;} if(id==1||id==4){startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+target)));finish();return;} if(id==2){ Intent launch=getPackageManager().getLeanbackLaunchIntentForPackage(target); if(launch==null)launch=getPackageManager().getLaunchIntentForPackage(target); if(launch!=null){startActivity(launch);finish();}else Toast.makeText(this,"Diese App kann nicht direkt geöffnet werden.",Toast.LENGTH_LONG).show();return;} if(id==3) UpdateApplication.checkNow(this,target); } catch(Exception e){Toast.makeText(this,"Aktion auf diesem Gerät nicht verfügbar.",Toast.LENGTH_LONG).show();}}
    /**
     * Every help-key event is consumed here; remote help opens only when helpPress, given action,
     * repeat count and cancel state, reports a completed press.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){ if(RemoteHelpKeys.isHelp(e.getKeyCode())){ if(helpPress.event(e.getKeyCode(),e.getAction(),e.getRepeatCount(),e.isCanceled())) action(7); return true;} return super.dispatchKeyEvent(e); }
    /**
     * active is cleared before the view is disposed; back simply finishes.
     */
    @Override public void onDestroy(){active=false; if(surface!=null)surface.dispose(); super.onDestroy();} @Override public void onBackPressed(){finish();}
}
