/*
 * Runs a TV home screen that lists every launchable package, groups the apps into areas, folders
 * and favourites, and draws them as a paged grid of tiles over a wallpaper, with a header and
 * widgets. Data moves one way. scan() builds apps from the PackageManager, adding catalog artwork
 * and stored names. show() then calls organizeVisible() to filter and sort visible, and base()
 * rebuilds the whole view tree from scratch. All user choices live in the "home"
 * SharedPreferences. Most menu handlers write a preference and then call scan() and/or show(), so
 * the screen is rebuilt instead of patched. Remote keys go through dispatchKeyEvent, which turns
 * back, menu, help and media presses into timed gestures. statusTick refreshes clock-adjacent data
 * every 15 seconds while the activity is started.
 */
package eu.ya5.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import eu.ya5.updates.UpdateApplication;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each screen (home grid, backgrounds grid) is built by discarding the previous root and calling
 * base(), so view references such as tiles or backgroundCards are only valid until the next
 * rebuild.
 */
public class MainActivity extends Activity {
    /**
     * One grid entry. id is a package name, or "folder:<folderId>" for the synthetic folder tiles
     * made in addFolderTile. tileSlug stays empty unless catalog artwork replaced the launcher
     * image during scan().
     */
    static class App { String id, name; Drawable image;
        String tileSlug="";
        /**
         * helpPress receives every help-key event from dispatchKeyEvent and is reset whenever the
         * window loses focus.
         */
        App(String id,String name,Drawable image){this.id=id;this.name=name;this.image=image;}} final RemoteHelpPress helpPress=new RemoteHelpPress();

    /**
     * apps holds every launchable package after scan(), in favourite/order/name order. visible is
     * what the current grid shows, including folder tiles. organizeVisible() rebuilds it on each
     * show().
     */
    SharedPreferences p; ArrayList<App> apps=new ArrayList<App>(),visible=new ArrayList<App>(); FrameLayout root;
    /**
     * Tiles of the current page only, in row-major order, so tiles.get(i) is visible index
     * page*per+i. Focus wiring and update badges rely on this.
     */
    ArrayList<View> tiles=new ArrayList<View>();
    Organization organization; String activeArea=""; String openFolder=""; int tabPage=0;
    /**
     * Periodic refresh of the appointment label, widgets, artwork catalog and update badges; it
     * runs on the main thread through statusHandler.
     */
    Handler statusHandler=new Handler(); final Runnable statusTick=new Runnable(){@Override public void run(){
        refreshAppointment();
        if(widgets!=null)widgets.refresh();
        if(artwork!=null)artwork.refresh(false);
        if(tileUpdates!=null){refreshUpdateTiles();tileUpdates.refresh(apps);}
        // The tick re-posts itself every 15000 ms. onStart removes any queued copy before posting,
        // so only one chain runs at a time, and onStop breaks the chain.
        statusHandler.postDelayed(this,15000L);}};
    /**
     * selected is an absolute index into visible, not into tiles. selectedApp keeps the id so
     * show() can find the same app again after sorting changes its index. moving is true while a
     * tile is being repositioned with the D-pad.
     */
    LinearLayout shell; int page=0,selected=0; String selectedApp=""; boolean moving=false;
    /**
     * screen names the current view ("home", "settings", "appearance", "backgrounds") and drives
     * onBackPressed and catalogChanged. wallpaper is cached for the style in wallpaperKey; setting
     * the key to -1 forces base() to decode it again.
     */
    int textColor; String screen="home"; Bitmap wallpaper; int wallpaperKey=-1; ImagePicker imagePicker; String imageKey;
    /**
     * unit scales all dp sizes so the 960x540 dp layout fills the screen. menuHold is the delayed
     * runnable queued by a held menu press. bgNames is indexed by background style number;
     * catalogMetadata may replace it with catalog names.
     */
    float unit=1f; TextView connectionLabel,appointmentLabel; Runnable menuHold; String[] bgNames={"Mitternacht","Graphit","Pflaume","Petrol","Saphir","Sonnenorange","Lagune","Violett","Sonnenwald","Strand","Bergsee","Frühlingsblüten","Sternennebel","Abendlicht","Smaragdwald","Bergnacht","Geometrie","Terrakotta","Botanik","Glasblasen","Eigenes Bild","Obsidian Gold","Champagner","Nordlicht","Samtblau","Kupfer","Perlmutt","Rubin","Jade","Silberlinien","Roségold","Horizont","Nachtseide","Dünenlicht","Herbstwasserfall","Ozeanabend","Küstenrot","Leder Anthrazit","Titan Lichtreflex","Kosmischer Nebel","Orbit","Sternenatlas","Tiefsee","Versunkene Welt","Flüssiges Metall","Spielspuren","Digitaler Raum","Obsidian","Nachtströmung","Espressoleder","Nachtleder","Waldstruktur","Dunkler Kork","Samtnacht","Graphitgewebe","Organische Wellen","Rauchquarz","Tiefes Petrol","Nachtpapier","Mondschatten","Saturnnacht","Dunkle Galaxie","Marsstaub","Eisplanet","Asteroidenfeld","Sternenstrom","Schwarzer Nebel","Kosmischer Horizont","Ferne Welten","Schwarzes Leder","Blattadern","Verkohltes Holz","Basaltporen","Organische Falten","Pilzlamellen","Schieferfluss","Wurzelgeflecht","Schwarzer Sand","Zellstruktur"};
    /**
     * Online image catalog. Its change callback is catalogChanged(), and statusTick calls
     * refresh(false) on it.
     */
    ArtworkCatalog artwork;
    /**
     * Loads tile drawables by catalog slug; catalogChanged() clears it so new artwork is picked up
     * on the next scan().
     */
    final TileArtwork tileArtwork=new TileArtwork();
    /**
     * Supplies an available-update version string per package; an empty string means no update,
     * which launch() and the tile badges rely on.
     */
    TileUpdates tileUpdates;
    /**
     * backgroundCards holds the cards of the current backgrounds grid and is read by their key
     * listeners. backgroundFocus is the style of the last focused card, or -1, and decides which
     * card gets focus after a rebuild.
     */
    int appearanceGroup=0; final ArrayList<View> backgroundCards=new ArrayList<View>(); int backgroundPage=0; int backgroundFocus=-1;
    /**
     * Signature of category, ids and names at the time the backgrounds grid was built.
     * catalogChanged() compares it to decide between redrawing the cards and rebuilding the grid.
     */
    String backgroundChoicesKey="";
    /**
     * Constructed with an int size and no sizeOf override, so the cache holds at most 16 thumbnail
     * bitmaps, whatever their byte size.
     */
    final LruCache<String,Bitmap> backgroundThumbs=new LruCache<String,Bitmap>(16);
    /**
     * menuDouble and backDouble track timed press gestures. backSingle performs a delayed single
     * back only if backDouble.expire still allows it, so a second press within the window cancels
     * it. heldBackMenu opens GlobalActionsActivity for this package. appointmentLoading stops
     * refreshAppointment from starting overlapping queries.
     */
    TvMenu.Surface taskOverlay; WidgetController widgets; final MenuDoublePress menuDouble=new MenuDoublePress(); final Handler menuHandler=new Handler(); boolean menuPressed=false,menuOpened=false; boolean globalLocalMenuDown=false; boolean backHeld=false; final Handler backHandler=new Handler(); final BackDoublePress backDouble=new BackDoublePress(); final Runnable backSingle=new Runnable(){@Override public void run(){if(backDouble.expire(SystemClock.uptimeMillis()))onBackPressed();}}; final Runnable heldBackMenu=new Runnable(){@Override public void run(){startActivity(new Intent(MainActivity.this,GlobalActionsActivity.class).putExtra("target",getPackageName()));}}; boolean appointmentLoading=false; InstalledAppsOverlay installedOverlay; String installedSelected="";

    /**
     * Static weak reference to the live instance, so the static snapshot method can reach it
     * without keeping a destroyed activity alive.
     */
    static WeakReference<MainActivity> backdropActivity=new WeakReference<MainActivity>(null);
    /**
     * Draws the current root into a bitmap at most 960 px wide, keeping the aspect ratio. For a
     * 1920x1080 root: width 960, height 1080*960/1920 = 540, canvas scale 0.5 on both axes. It
     * returns null when there is no instance, the root is not laid out yet, or drawing throws, for
     * example out of memory.
     */
    static Bitmap backdropSnapshot(){ MainActivity active=backdropActivity.get(); if(active==null||active.root==null||active.root.getWidth()<1)return null; try{int width=Math.min(960,active.root.getWidth()); int height=Math.max(1,active.root.getHeight()*width/active.root.getWidth()); Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(bitmap); canvas.scale((float)width/active.root.getWidth(),(float)height/active.root.getHeight()); active.root.draw(canvas); return bitmap;}catch(Throwable ignored){return null;}}
    /**
     * The extra is removed before use so a later onNewIntent or resume does not reopen the dialog.
     * The call is posted so it runs after the content view from onCreate exists.
     */
    void requestedOverlaySettings(){ if(getIntent().getBooleanExtra("overlaySettings",false)){getIntent().removeExtra("overlaySettings"); root.post(new Runnable(){public void run(){overlaySettings();}});}}
    /**
     * setIntent makes getIntent() return the new intent, which both request checks read.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);requestedOverlaySettings();requestedHomeSetup();}
    /**
     * Same one-shot pattern as requestedOverlaySettings, but it opens the home-control menu.
     */
    void requestedHomeSetup(){if(getIntent().getBooleanExtra("homeSetup",false)){getIntent().removeExtra("homeSetup");root.post(new Runnable(){@Override public void run(){HomeControl.menu(MainActivity.this);}});}}

    /**
     * Replaces the tile-matching table with all catalog entries of kind "tile", converting each
     * alias JSON array to a String[]. An empty result keeps the existing TileCatalog.ENTRIES, so a
     * catalog without tiles does not wipe matching.
     */
    void catalogMetadata(){if(artwork==null)return;bgNames=artwork.names(bgNames,false);ArrayList<TileCatalog.Entry>entries=new ArrayList<TileCatalog.Entry>();for(JSONObject entry:artwork.entries){if("tile".equals(entry.optString("kind"))){JSONArray aliasArray=entry.optJSONArray("aliases");String[]aliases=new String[aliasArray.length()];for(int index=0;index<aliases.length;index++)aliases[index]=aliasArray.optString(index);entries.add(new TileCatalog.Entry(entry.optString("slug"),entry.optString("name"),aliases));}}if(!entries.isEmpty())TileCatalog.ENTRIES=entries.toArray(new TileCatalog.Entry[entries.size()]);}
    /**
     * The order matters. The metadata comes first, so scan() matches against the new tile entries.
     * The tile cache is cleared and wallpaperKey reset, so old images are not reused. Only the
     * screen being shown is rebuilt. On the backgrounds screen an unchanged signature only
     * invalidates the cards so their thumbnails redraw, while a changed list rebuilds the grid.
     */
    void catalogChanged(){catalogMetadata();tileArtwork.clear();wallpaperKey=-1;scan();if(screen.equals("home"))show();else if(screen.equals("backgrounds")){if(backgroundChoiceKey().equals(backgroundChoicesKey))for(View card:backgroundCards)card.invalidate();else backgrounds(backgroundPage);}}
    /**
     * Item 0 forces a catalog refresh and item 1 starts an offline download of all images. The
     * message shows the status plus cached/total counts.
     */
    void catalogMenu(){new TvMenu.Builder(this).setTitle("YA5 · Gemeinsamer Bildkatalog").setMessage(artwork.status+" · "+artwork.cached()+" / "+artwork.entries.size()+" Bilder gespeichert. OS und IPTV verwenden denselben Online-Katalog. Die Auswahl bleibt pro App erhalten.").setItems(new String[]{"Jetzt aktualisieren\nNeue Kacheln und Hintergründe suchen","Alle Bilder offline speichern\nGesamten Katalog einmal herunterladen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0){artwork.refresh(true);toast("Bildkatalog wird geprüft …");}else{artwork.offline();toast("Bilder werden im Hintergrund gespeichert …");}}}).setNegativeButton("Zurück",null).show();}
    /**
     * The static reference is cleared only if it still points to this instance, so a newer
     * instance that has already registered itself is not cleared. All pending status ticks are
     * removed before teardown.
     */
    @Override protected void onDestroy(){if(tileUpdates!=null)tileUpdates.close();if(backdropActivity.get()==this)backdropActivity.clear();if(artwork!=null)artwork.close();statusHandler.removeCallbacksAndMessages(null);if(installedOverlay!=null&&taskOverlay!=null)taskOverlay.dismiss();super.onDestroy();}
    /**
     * Converts layout dp to pixels, including the screen scale unit, and rounds to the nearest
     * pixel. Example: value 10.3, density 2, unit 1 gives 20.6 + 0.5 = 21.1, so 21 px.
     */
    int d(float value){return (int)(value*getResources().getDisplayMetrics().density*unit+.5f);}
    /**
     * In the light theme, "bg" and "accent" are stored and read under "bgLight" and "accentLight",
     * so each theme keeps its own choice. The light background defaults to Color.WHITE, which is
     * -1 as an int, so base() takes its negative-style branch and paints the stored light colour.
     */
    void save(String key,int value){p.edit().putInt(UiTheme.light(this)&&(key.equals("bg")||key.equals("accent"))?key+"Light":key,value).apply();}int val(String key,int fallback){if(UiTheme.light(this)){if(key.equals("bg"))return p.getInt("bgLight",Color.WHITE);if(key.equals("accent"))return p.getInt("accentLight",UiTheme.color(this,0xFF0674F9));}return p.getInt(key,fallback);}

    /**
     * Setup order matters. Preferences must exist before TileUpdates, the organization and
     * widgets. A stored organization that fails to decode is replaced by an empty one with a
     * toast. When no "organization" key exists at all, three default areas are created and saved
     * at once. unit is the smaller of the width and height ratios to a 960x540 dp design. For
     * example, a 1280x720 px screen at density 1 gives min(1.333, 1.333) = 1.333. catalogMetadata
     * runs before scan() so catalog tiles can match, and the forced artwork refresh runs after the
     * first show().
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);backdropActivity=new WeakReference<MainActivity>(this);p=getSharedPreferences("home",MODE_PRIVATE);tileUpdates=new TileUpdates(this);try{organization=Organization.decode(Base64.decode(p.getString("organization",""),Base64.DEFAULT));}catch(Exception unreadable){organization=new Organization();toast("Gespeicherte Bereiche konnten nicht gelesen werden.");}if(!p.contains("organization")){organization.addArea("Streaming");organization.addArea("Spiele");organization.addArea("Werkzeuge");try{p.edit().putString("organization",Base64.encodeToString(organization.encode(),Base64.NO_WRAP)).apply();}catch(Exception ignored){}}activeArea=p.getString("selectedArea","");widgets=new WidgetController(this,p);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);unit=Math.min(getResources().getDisplayMetrics().widthPixels/(960f*getResources().getDisplayMetrics().density),
            getResources().getDisplayMetrics().heightPixels/(540f*getResources().getDisplayMetrics().density));artwork=new ArtworkCatalog(this,new Runnable(){public void run(){catalogChanged();}});catalogMetadata();scan();show();artwork.refresh(true);requestedOverlaySettings();requestedHomeSetup();}
    /**
     * Pending back gestures are cleared first, so a press that started before leaving the app
     * cannot fire on return. Apps are rescanned because packages may have been installed or
     * removed meanwhile. Only the home screen is rebuilt. An open app overlay is reopened to pick
     * up the new state.
     */
    @Override protected void onResume(){backHeld=false;backDouble.reset();backHandler.removeCallbacks(backSingle);backHandler.removeCallbacks(heldBackMenu);super.onResume();if(p!=null){if(artwork!=null)artwork.refresh(false);scan();if(screen.equals("home"))show();tileUpdates.refresh(apps);if(installedOverlay!=null&&taskOverlay!=null&&taskOverlay.isShowing())taskSwitcher();}}
    /**
     * Three own packages are recognised. Their art is looked up by resource name "ya5_" plus a
     * suffix via getIdentifier, and any other id yields null.
     */
    boolean isYa5Product(String id){return id.equals("eu.ya5.tv")||id.equals("eu.ya5.browser")||id.equals("eu.ya5.home");} Drawable ya5ProductArt(String id){String name=id.equals("eu.ya5.tv")?"iptv":id.equals("eu.ya5.browser")?"web":id.equals("eu.ya5.home")?"os":"";return name.isEmpty()?null:getResources().getDrawable(getResources().getIdentifier("ya5_"+name,"drawable",getPackageName()));}

    /**
     * Queries both launcher categories, leanback first, and keeps the first entry per package, so
     * a leanback activity wins over a phone launcher activity. This launcher and one other
     * launcher package are skipped. The image falls back from activity banner to application
     * banner to icon; a thrown exception keeps whatever was loaded. A stored "name:<id>" overrides
     * the label. Catalog art replaces the image and sets tileSlug only when it loads. Sorting puts
     * favourites first, then position in the "|"-separated "order" preference (unlisted ids count
     * as 9999), then name ignoring case. Example: favourite X unlisted, Y at order index 0, Z
     * unlisted: X, Y, Z.
     */
    void scan(){PackageManager pm=getPackageManager();HashMap<String,App> unique=new HashMap<String,App>();for(String category:new String[]{"android.intent.category.LEANBACK_LAUNCHER","android.intent.category.LAUNCHER"}){for(ResolveInfo info:pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category),0)){String id=info.activityInfo.packageName;if(id.equals(getPackageName())||id.equals("com.amazon.tv.launcher")||unique.containsKey(id))continue;Drawable image=null;try{image=info.activityInfo.loadBanner(pm);if(image==null)image=info.activityInfo.applicationInfo.loadBanner(pm);if(image==null)image=info.loadIcon(pm);}catch(Exception ignored){} if(isYa5Product(id))image=ya5ProductArt(id); String name=info.loadLabel(pm).toString();TileCatalog.Entry tile=TileCatalog.find(id,name);if(tile!=null&&tile.slug.equals("ya5-home"))name=tile.name;App app=new App(id,p.getString("name:"+id,name),image);if(tile!=null){Drawable catalogImage=tileArtwork.load(this,tile.slug);if(catalogImage!=null){app.image=catalogImage;app.tileSlug=tile.slug;}}unique.put(id,app);}}apps=new ArrayList<App>(unique.values());final List<String> order=Arrays.asList(p.getString("order","").split("\\|"));Collections.sort(apps,new Comparator<App>(){public int compare(App a,App b){boolean favA=p.getBoolean("fav:"+a.id,false),favB=p.getBoolean("fav:"+b.id,false);if(favA!=favB)return favA?-1:1;int ai=order.indexOf(a.id),bi=order.indexOf(b.id);if(ai<0)ai=9999;if(bi<0)bi=9999;return ai!=bi?ai-bi:a.name.compareToIgnoreCase(b.name);}});visible.clear();for(App app:apps)if(!p.getBoolean("hidden:"+app.id,false))visible.add(app);}
    /**
     * 12 dp rounded rectangle; a stroke of 0 means no border, so 0 cannot be used as a
     * transparent-border colour.
     */
    GradientDrawable shape(int fill,int stroke){GradientDrawable shape=new GradientDrawable();shape.setColor(fill);shape.setCornerRadius(d(12f));if(stroke!=0)shape.setStroke(d(2f),stroke);return shape;}
    /**
     * Text size is multiplied by unit like the dp sizes. The colour comes from textColor, which
     * base() sets, so labels must be created after base().
     */
    TextView label(String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextColor(textColor);view.setTextSize(size*unit);view.setGravity(Gravity.CENTER);view.setMaxLines(1);view.setEllipsize(TextUtils.TruncateAt.END);return view;}
    /**
     * Focus style val("focus", 2): 0 only changes border colour, 1 also zooms to 103.5 %, 2 also
     * adds 10 dp elevation. The style and accent are read on each focus change, so new settings
     * apply without rebuilding listeners.
     */
    void focus(View view){view.setFocusable(true);view.setFocusableInTouchMode(true);view.setBackground(shape(UiTheme.color(this,0x99121C2A),UiTheme.color(this,0x334F6077)));view.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View tile,boolean hasFocus){int style=val("focus",2);tile.setBackground(shape(UiTheme.color(MainActivity.this,hasFocus?0xEE29374A:0x99121C2A),hasFocus?val("accent",UiTheme.color(MainActivity.this,Color.WHITE)):UiTheme.color(MainActivity.this,0x334F6077)));tile.setScaleX(hasFocus&&style!=0?1.035f:1f);tile.setScaleY(hasFocus&&style!=0?1.035f:1f);tile.setElevation(hasFocus&&style==2?d(10f):0);}});}
    /**
     * Focusable text button using the shared focus styling; the click simply runs the given
     * action.
     */
    TextView button(String text,final Runnable action){final TextView view=label(text,16);view.setTextColor(UiTheme.color(this,Color.WHITE));view.setPadding(d(12),d(6),d(12),d(6));focus(view);view.setOnClickListener(new View.OnClickListener(){public void onClick(View clicked){action.run();}});return view;}
    /**
     * Rebuilds the root and replaces the content view, discarding every view made before.
     * Background style rules: a negative style paints the stored light colour. Styles 8–15, 20 and
     * anything above 32 decode a bitmap. Styles 0–7 and 16–32 other than 20 use the drawn
     * WallpaperView. For example, 10 loads a bitmap, 18 is drawn, and 20 loads the custom image
     * when a URI is stored, otherwise its catalog asset. The bitmap is reused while wallpaperKey
     * equals the style. "art:" URIs read from the catalog and others through the ContentResolver.
     * The last WallpaperPhotoView flag is false for style 20 and styles from 39 up. A load failure
     * shows a toast only for the custom image. The weather header is 260 dp wide in "current" mode
     * and 482 dp otherwise.
     */
    void base(String title){root=new FrameLayout(this);int style=val("bg",0);textColor=UiTheme.color(this,Color.WHITE);root.setBackgroundColor(UiTheme.color(this,0xFF132338));if(style<0){root.setBackgroundColor(p.getInt("lightColor",0xFFF9FBFE));}else if(style>=8&&(style<16||style>32||style==20)){try{if(wallpaper==null||wallpaperKey!=style){String customUri=p.getString(UiTheme.key(this,"customBg"),"");InputStream stream;if(style==20&&!customUri.isEmpty()){if(customUri.startsWith("art:"))stream=ArtworkCatalog.open(this,customUri.substring(4));else stream=getContentResolver().openInputStream(Uri.parse(customUri));}else stream=ArtworkCatalog.open(this,backgroundAsset(style));BitmapFactory.Options options=new BitmapFactory.Options();options.inPreferredConfig=Bitmap.Config.ARGB_8888;options.inScaled=false;options.inSampleSize=1;wallpaper=BitmapFactory.decodeStream(stream,null,options);stream.close();wallpaperKey=style;}if(wallpaper!=null)root.addView(new WallpaperPhotoView(this,wallpaper,style!=20&&style<39),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}catch(Exception unavailable){if(style==20)toast("Hintergrund konnte nicht geladen werden.");}}else root.addView(new WallpaperView(this,style),new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));shell=new LinearLayout(this);shell.setOrientation(LinearLayout.VERTICAL);shell.setClipChildren(false);shell.setClipToPadding(false);shell.setPadding(d(26),d(12),d(26),d(12));root.addView(shell,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));setContentView(root);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setBackgroundColor(Color.TRANSPARENT);ImageView brand=new ImageView(this);brand.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("ya5_os","drawable",getPackageName())));brand.setScaleType(ImageView.ScaleType.FIT_CENTER);brand.setContentDescription("YA5 OS");top.addView(brand,new LinearLayout.LayoutParams(d(180),d(96)));FrameLayout weatherSlot=new FrameLayout(this);top.addView(weatherSlot,new LinearLayout.LayoutParams(0,d(96),1));weatherSlot.addView(widgets.weather.header(),new FrameLayout.LayoutParams(d(WeatherSlots.mode(p.getString("weatherHeader","current")).equals("current")?260:482),d(96),Gravity.CENTER));
// The right-hand header column stacks the clock row with the menu button above the appointment
// button. The appointment button launches the calendar package if it has a launch intent;
// refreshAppointment() then fills its text in the background.
LinearLayout header=new LinearLayout(this);header.setOrientation(LinearLayout.VERTICAL);header.setClipChildren(false);header.setClipToPadding(false);LinearLayout topActions=new LinearLayout(this);topActions.setGravity(Gravity.CENTER_VERTICAL);renderStatus(topActions);TextView menu=button("Menü", new Runnable(){public void run(){mainMenu();}});menu.setPadding(d(4),d(4),d(4),d(4));headerFocus(menu);topActions.addView(menu,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));header.addView(topActions,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(40)));appointmentLabel=button("CAL · Termin wird geladen …",new Runnable(){@Override public void run(){try{Intent intent=getPackageManager().getLaunchIntentForPackage("eu.ya5.cal");if(intent!=null)startActivity(intent);else toast("YA5 CAL ist nicht installiert.");}catch(Exception unavailable){toast("Kalender konnte nicht geöffnet werden.");}}});headerFocus(appointmentLabel);appointmentLabel.setTextSize(10*unit);appointmentLabel.setMaxLines(1);appointmentLabel.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams appointmentParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(28));appointmentParams.topMargin=d(2);header.addView(appointmentLabel,appointmentParams);refreshAppointment();top.addView(header,new LinearLayout.LayoutParams(d(180),d(70)));shell.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(96)));}
    /**
     * Removing before posting keeps a single tick chain and runs one refresh right away.
     */
    @Override protected void onStart(){super.onStart();if(widgets!=null)widgets.start();statusHandler.removeCallbacks(statusTick);statusHandler.post(statusTick);}
    /**
     * Pending menu holds are cancelled so a delayed system-settings open cannot fire while the
     * activity is stopped.
     */
    @Override protected void onStop(){cancelMenuHold();statusHandler.removeCallbacks(statusTick);if(widgets!=null)widgets.stop();super.onStop();}
    /**
     * Header items get an inset background and fixed scale and elevation, unlike focus(), so a
     * focused header item never zooms or lifts out of the 40 dp and 28 dp header rows.
     */
    void headerFocus(final View item){item.setScaleX(1f);item.setScaleY(1f);item.setElevation(0f);item.setBackground(new InsetDrawable(shape(UiTheme.color(this,0x99121C2A),UiTheme.color(this,0x334F6077)),d(2)));item.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View v,boolean hasFocus){v.setScaleX(1f);v.setScaleY(1f);v.setElevation(0f);v.setBackground(new InsetDrawable(shape(UiTheme.color(MainActivity.this,hasFocus?0xEE29374A:0x99121C2A),hasFocus?val("accent",UiTheme.color(MainActivity.this,Color.WHITE)):UiTheme.color(MainActivity.this,0x334F6077)),d(2)));}});}
    /**
     * Time and date each need both "statusBar" and their own flag, all defaulting to true. Both
     * time formats are "HH:mm", so the clock is 24-hour whatever the device setting. The text
     * shadow is applied only in the dark theme.
     */
    void renderStatus(LinearLayout header){connectionLabel=null;LinearLayout clock=new LinearLayout(this);clock.setOrientation(LinearLayout.VERTICAL);clock.setGravity(Gravity.CENTER);clock.setPadding(d(2),0,d(2),0);if(p.getBoolean("statusBar",true)&&p.getBoolean("statusClock",true)){TextClock time=new TextClock(this);time.setFormat12Hour("HH:mm");time.setFormat24Hour("HH:mm");time.setTextSize(20*unit);time.setTextColor(UiTheme.color(this,Color.WHITE));time.setGravity(Gravity.CENTER);if(!UiTheme.light(this))time.setShadowLayer(d(2),0,d(1),Color.BLACK);clock.addView(time,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}if(p.getBoolean("statusBar",true)&&p.getBoolean("statusDate",true)){TextClock date=new TextClock(this);date.setFormat12Hour("EEE, dd.MM.");date.setFormat24Hour("EEE, dd.MM.");date.setTextSize(10*unit);date.setSingleLine(true);date.setTextColor(UiTheme.color(this,Color.WHITE));if(!UiTheme.light(this))date.setShadowLayer(d(2),0,d(1),Color.BLACK);date.setGravity(Gravity.CENTER);clock.addView(date,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}header.addView(clock,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));}
    /**
     * Losing window focus, for example to a dialog or another app, drops every half-finished menu,
     * help and back gesture, so a key-up delivered later cannot complete it.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(!focused){cancelMenuHold();helpPress.reset();backHandler.removeCallbacks(backSingle);backDouble.reset();backHeld=false;backHandler.removeCallbacks(heldBackMenu);}}

    /**
     * Network and connection texts are each optional. The newline is inserted only when both are
     * non-empty, so one line shows without a blank line.
     */
    String statusConnectionText(){String wifi=p.getBoolean("statusNetwork",true)?DeviceStatus.network(this):"",bluetooth=p.getBoolean("statusConnections",true)?DeviceStatus.connections(this):"";return wifi+(wifi.length()>0&&bluetooth.length()>0?"\n":"")+bluetooth;}
    /**
     * Each checkbox is saved the moment it changes; "Fertig" only rebuilds the home screen to
     * apply them.
     */
    void statusSettings(){final String[] keys={"statusBar","statusClock","statusDate"};boolean[] values=new boolean[keys.length];for(int index=0;index<keys.length;index++)values[index]=p.getBoolean(keys[index],true);new TvMenu.Builder(this).setTitle("Statusleiste").setMultiChoiceItems(new String[]{"Statusleiste anzeigen","Uhrzeit","Datum"},values,new DialogInterface.OnMultiChoiceClickListener(){public void onClick(DialogInterface dialog,int which,boolean checked){p.edit().putBoolean(keys[which],checked).apply();}}).setPositiveButton("Fertig",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){show();}}).show();}
    /**
     * The theme switch resets wallpaperKey because the light and dark themes read different "bg"
     * keys, so the cached bitmap may belong to the wrong style.
     */
    void themes(){new TvMenu.Builder(this).setTitle("Themen").setSingleChoiceItems(new String[]{"Dark\nBisheriges Design und dunkle Hintergründe","Light\nHell, clean und pastellblau wie ya5.eu"},UiTheme.light(this)?1:0,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){p.edit().putString("theme",which==1?"light":"dark").apply();wallpaperKey=-1;dialog.dismiss();show();}}).setNegativeButton("Zurück",null).show();}
    /**
     * The item index selects the action in the handler below, so reordering the labels requires
     * reordering the which checks.
     */
    void mainMenu(){new TvMenu.Builder(this).setTitle("YA5 OS · Menü · "+AppVersion.name(this)).setItems(new String[]{"Apps & Ordner\nBereiche, Ordner und App-Verwaltung","Widgets\nUhr, Datum, DWD-Wetter und App-Widgets","Statusleiste\nZeit, Netzwerk und Verbindungen","Themen\nDark oder Light auswählen","Darstellung\nKacheln, Raster und Auswahl","Hintergründe\nFotos und Material-Wallpaper","Handy spiegeln\nAndroid und iPhone am Fernseher anzeigen","Fire-TV-Einstellungen\nGerät, WLAN, Bild und Ton","Amazon-Menü\nZur Amazon-Oberfläche wechseln","YA5-Bildkatalog\nGemeinsame Bilder und Offline-Speicher","Bundesliga\nSpieltag und Tabelle im Glas-Overlay","Kopfhörer / Bluetooth\nGeräte verbinden und Ton einstellen","Fernbedienung & Tastenhilfe\nAlle Tasten als bebilderte Übersicht","Home-Steuerung\nHome-Taste, Autostart und Amazon-Zugang"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
        // Choice 2 removes every "hidden:" flag for known apps, then rescans and rebuilds. Items
        // 10 and 12 start activities flagged with launcherBackdrop or the target package.
        if(which==0)new TvMenu.Builder(MainActivity.this).setTitle("Apps & Ordner").setItems(new String[]{"App-Bereiche\nApps nach Themen sortieren","Ordner\nApps in Ordnern bündeln","Ausgeblendete Apps\nAlle Apps wieder anzeigen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int choice){if(choice==0)areaMenu();if(choice==1)folderMenu();if(choice==2){SharedPreferences.Editor editor=p.edit();for(App app:apps)editor.remove("hidden:"+app.id);editor.apply();scan();show();}}}).setNegativeButton("Zurück",null).show();if(which==1)widgets.manage();if(which==2)statusSettings();if(which==3)themes();if(which==4)settings();if(which==5)backgrounds();if(which==6)new ScreenMirror(MainActivity.this).menu();if(which==7)fireSettings();if(which==8)amazon();if(which==9)catalogMenu();if(which==10)startActivity(new Intent(MainActivity.this,BundesligaActivity.class).putExtra("launcherBackdrop",true));if(which==11)SystemAccess.open(MainActivity.this,true);if(which==12)startActivity(new Intent(MainActivity.this,RemoteHelpActivity.class).putExtra("target",getPackageName()));if(which==13)HomeControl.menu(MainActivity.this);}}).setNegativeButton("Zurück",null).show();}
    /**
     * Callback that receives an already cleaned name from askName.
     */
    interface NameAction { void save(String value); }
    /**
     * The positive button gets its listener in onShow, replacing the default that would dismiss
     * the dialog. When Organization.clean throws IllegalArgumentException, the message is shown on
     * the field and the dialog stays open. Only a successful save dismisses it. The keyboard Done
     * action clicks that same button. A title starting with "DWD" switches the hint to a
     * place-name prompt.
     */
    void askName(String title,String initial,final NameAction action){final EditText input=new EditText(this);input.setSingleLine(true);input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);input.setImeOptions(EditorInfo.IME_ACTION_DONE);input.setHint(title.startsWith("DWD")?"Stadt oder Ort eingeben":"Namen eingeben");input.setText(initial);final TvMenu.Surface dialog=new TvMenu.Builder(this).setTitle(title).setView(input).setPositiveButton("Speichern",null).setNegativeButton("Zurück",null).create();dialog.setOnShowListener(new DialogInterface.OnShowListener(){@Override public void onShow(DialogInterface ignored){dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){try{action.save(Organization.clean(input.getText().toString()));dialog.dismiss();}catch(IllegalArgumentException invalid){input.setError(invalid.getMessage());}}});}});input.setOnEditorActionListener(new TextView.OnEditorActionListener(){@Override public boolean onEditorAction(TextView view,int actionId,KeyEvent event){if(actionId==EditorInfo.IME_ACTION_DONE){dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();return true;}return false;}});dialog.show();}
    /**
     * Stores the organization as Base64 without line breaks, the form onCreate decodes, then
     * rescans and rebuilds even when saving failed, so in-memory changes still show.
     */
    void saveOrganization(){try{p.edit().putString("organization",Base64.encodeToString(organization.encode(),Base64.NO_WRAP)).apply();}catch(Exception failed){toast("Bereiche konnten nicht gespeichert werden.");}scan();show();}
    /**
     * Receives a group id, or "" when the optional "none" entry was chosen.
     */
    interface GroupAction { void choose(String id); }
    /**
     * The "none" label, when given, comes first, so menu positions are shifted by offset. Example
     * with none set: which 0 gives "", and which 2 gives list.get(1). Without none, which maps
     * straight to the list. The group order follows the LinkedHashMap insertion order.
     */
    void chooseGroup(String title,final LinkedHashMap<String,Organization.Group> groups,String none,final GroupAction action,int ignored){final ArrayList<Organization.Group>list=new ArrayList<Organization.Group>(groups.values());ArrayList<String>labels=new ArrayList<String>();if(none!=null)labels.add(none);for(Organization.Group group:list)labels.add(group.name);final int offset=none==null?0:1;new TvMenu.Builder(this).setTitle(title).setItems(labels.toArray(new String[0]),new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){action.choose(which<offset?"":list.get(which-offset).id);}}).setNegativeButton("Zurück",null).show();}

    /**
     * An empty id means "+ Neuer Bereich": the new area becomes active, the selection resets and
     * the organization is saved. Otherwise a submenu opens, renames or removes the area. Removing
     * the active area falls back to "" (all apps).
     */
    void areaMenu(){chooseGroup("App-Bereiche",organization.areas,"+ Neuer Bereich",new GroupAction(){public void choose(final String id){if(id.length()==0){askName("Neuer Bereich","",new NameAction(){public void save(String name){activeArea=organization.addArea(name);openFolder="";resetSelection();saveOrganization();}});return;}new TvMenu.Builder(MainActivity.this).setTitle(organization.areas.get(id).name).setItems(new String[]{"Bereich öffnen","Umbenennen","Bereich auflösen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0){activeArea=id;openFolder="";resetSelection();show();}if(which==1)askName("Bereich umbenennen",organization.areas.get(id).name,new NameAction(){public void save(String name){organization.areas.get(id).name=name;saveOrganization();}});if(which==2)new TvMenu.Builder(MainActivity.this).setTitle("Bereich auflösen?").setMessage("Apps und Ordner bleiben erhalten und sind unter Alle sichtbar.").setPositiveButton("Auflösen",new DialogInterface.OnClickListener(){public void onClick(DialogInterface confirm,int irrelevant){organization.removeArea(id);if(activeArea.equals(id))activeArea="";saveOrganization();}}).setNegativeButton("Zurück",null).show();}}).setNegativeButton("Zurück",null).show();}},0);}
    void newFolder(final App source){askName("Neuer Ordner","",new NameAction(){public void save(String name){String area=organization.areas.containsKey(activeArea)?activeArea:"";String folder=organization.addFolder(name,area);if(source!=null)organization.assignFolder(source.id,folder);saveOrganization();}});}
    /**
     * An empty id creates a folder with no source app; any other id opens that folder's menu.
     */
    void folderMenu(){chooseGroup("Ordner",organization.folders,"+ Neuer Ordner",new GroupAction(){public void choose(String id){if(id.length()==0)newFolder(null);else editFolder(id);}},0);}
    /**
     * Returns quietly if the folder no longer exists. "Bereich ändern" reuses chooseGroup, where
     * the "Ohne Bereich" entry passes "" as the area. Removing the open folder also closes it.
     */
    void editFolder(final String id){final Organization.Group folder=organization.folders.get(id);if(folder==null)return;new TvMenu.Builder(this).setTitle(folder.name).setItems(new String[]{"Ordner öffnen","Umbenennen","Bereich ändern","Ordner auflösen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0){openFolder=id;resetSelection();show();}if(which==1)askName("Ordner umbenennen",folder.name,new NameAction(){public void save(String name){folder.name=name;saveOrganization();}});if(which==2)chooseGroup("Ordner zuordnen",organization.areas,"Ohne Bereich",new GroupAction(){public void choose(String area){folder.area=area;saveOrganization();}},0);if(which==3)new TvMenu.Builder(MainActivity.this).setTitle("Ordner auflösen?").setMessage("Die enthaltenen Apps bleiben erhalten und erscheinen wieder einzeln.").setPositiveButton("Auflösen",new DialogInterface.OnClickListener(){public void onClick(DialogInterface confirm,int irrelevant){organization.removeFolder(id);if(openFolder.equals(id))openFolder="";saveOrganization();}}).setNegativeButton("Zurück",null).show();}}).setNegativeButton("Zurück",null).show();}
    /**
     * The "none" entry passes "" to assignArea, which the label describes as removing the area and
     * the folder.
     */
    void assignArea(final App app){chooseGroup("App zuordnen",organization.areas,"Ohne Bereich / aus Ordner lösen",new GroupAction(){public void choose(String id){organization.assignArea(app.id,id);saveOrganization();}},0);}
    /**
     * The "none" entry here creates a new folder and moves the app into it through newFolder.
     */
    void assignFolder(final App app){chooseGroup("In Ordner verschieben",organization.folders,"+ Neuen Ordner erstellen",new GroupAction(){public void choose(String id){if(id.length()==0)newFolder(app);else{organization.assignFolder(app.id,id);saveOrganization();}}},0);}
    /**
     * Persists activeArea and clears every selection field, so the next show() starts at the first
     * tile of the first page.
     */
    void resetSelection(){p.edit().putString("selectedArea",activeArea).apply();selectedApp="";selected=0;page=0;moving=false;}

    String homeTitle(){if(organization.folders.containsKey(openFolder))return organization.folders.get(openFolder).name;if(activeArea.equals("@fav"))return "Favoriten";return organization.areas.containsKey(activeArea)?organization.areas.get(activeArea).name:"Meine Apps";}
    /**
     * Stale folder and area ids are cleared first. Hidden apps are always skipped. Inside a folder
     * only its members show. In favourites only favourited apps show, including those inside
     * folders. Otherwise apps outside the area are skipped and folder members collapse into one
     * folder tile, added when the first member is met. A second pass adds empty folders of the
     * current area, with the HashSet preventing duplicates. Folder tiles sort by "folder:<id>" in
     * the order preference, which move() keeps.
     */
    void organizeVisible(){visible.clear();if(openFolder.length()>0&&!organization.folders.containsKey(openFolder))openFolder="";if(activeArea.length()>0&&!activeArea.equals("@fav")&&!organization.areas.containsKey(activeArea))activeArea="";HashSet<String>folders=new HashSet<String>();for(App app:apps){if(p.getBoolean("hidden:"+app.id,false))continue;String folder=organization.folderOf(app.id);if(openFolder.length()>0){if(!folder.equals(openFolder))continue;}else if(activeArea.equals("@fav")){if(!p.getBoolean("fav:"+app.id,false))continue;}else{if(activeArea.length()>0&&!activeArea.equals(organization.areaOf(app.id)))continue;if(folder.length()>0){if(folders.add(folder))addFolderTile(folder);continue;}}visible.add(app);}if(openFolder.length()==0&&!activeArea.equals("@fav"))for(Organization.Group folder:organization.folders.values())if((activeArea.length()==0||activeArea.equals(folder.area))&&folders.add(folder.id))addFolderTile(folder.id);final List<String>order=Arrays.asList(p.getString("order","").split("\\|"));Collections.sort(visible,new Comparator<App>(){public int compare(App a,App b){boolean favA=p.getBoolean("fav:"+a.id,false),favB=p.getBoolean("fav:"+b.id,false);if(favA!=favB)return favA?-1:1;int ai=order.indexOf(a.id),bi=order.indexOf(b.id);if(ai<0)ai=9999;if(bi<0)bi=9999;return ai!=bi?ai-bi:a.name.compareToIgnoreCase(b.name);}});}
    /**
     * The badge count includes only non-hidden members; the folder is assumed to exist in
     * organization.folders.
     */
    void addFolderTile(String id){int count=0;for(App app:apps)if(organization.folderOf(app.id).equals(id)&&!p.getBoolean("hidden:"+app.id,false))count++;Organization.Group folder=organization.folders.get(id);visible.add(new App("folder:"+id,folder.name,new FolderDrawable(count)));}
    /**
     * Inside a folder the strip holds only the leave button. Otherwise the tabs are "Alle",
     * "Favoriten" and then each area, five per page. tabPage is clamped to (n-1)/5 and the arrows
     * wrap over (n+4)/5 pages. Example with 7 tabs: 2 pages, and "‹" from page 0 goes to (0+2-1)%2
     * = 1.
     */
    void renderTabs(){LinearLayout tabs=new LinearLayout(this);tabs.setGravity(Gravity.CENTER_VERTICAL);shell.addView(tabs,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(40)));if(openFolder.length()>0){tabs.addView(button("← Ordner verlassen",new Runnable(){public void run(){openFolder="";resetSelection();show();}}));return;}ArrayList<String>ids=new ArrayList<String>();ids.add("");ids.add("@fav");ids.addAll(organization.areas.keySet());tabPage=Math.max(0,Math.min(tabPage,(ids.size()-1)/5));if(ids.size()>5)tabs.addView(button("‹",new Runnable(){public void run(){tabPage=(tabPage+(ids.size()+4)/5-1)%((ids.size()+4)/5);show();}}));for(int tabIndex=tabPage*5;tabIndex<Math.min(ids.size(),tabPage*5+5);tabIndex++){final String id=ids.get(tabIndex);String text=id.length()==0?"Alle":id.equals("@fav")?"Favoriten":organization.areas.get(id).name;TextView tab=button((activeArea.equals(id)?"✓ ":"")+text,new Runnable(){public void run(){activeArea=id;p.edit().putString("selectedArea",id).apply();resetSelection();show();}});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);params.setMargins(d(3),0,d(3),0);tabs.addView(tab,params);}if(ids.size()>5)tabs.addView(button("›",new Runnable(){public void run(){tabPage=(tabPage+1)%((ids.size()+4)/5);show();}}));}
    /**
     * Pages hold cols*rows tiles. For 17 apps in a 5x3 grid: per = 15, pages = 2, and index 16
     * sits on page 1, row 0, column 1. Unused cells get empty spacer views so the rows keep equal
     * widths. A stored "image:<id>" is reopened on every show and overrides catalog art, which
     * turns off uniform artwork. In move mode the D-pad moves the tile by ±1 or ±cols. Otherwise
     * GridNavigation picks the target, and a page change rebuilds while a same-page target just
     * takes focus. Left, right and down are consumed even at the edge, so focus stays in the grid.
     * Up is not, so focus can reach the tabs and header. The Runnable tag is what menuAction()
     * runs for the menu key.
     */
    void show(){organizeVisible();if(!selectedApp.isEmpty())for(int index=0;index<visible.size();index++)if(visible.get(index).id.equals(selectedApp)){selected=index;page=index/(val("cols",5)*val("rows",3));break;}screen="home";base(moving?"Kachel verschieben":homeTitle());renderTabs();widgets.render(shell);tiles.clear();int columns=val("cols",5),rows=val("rows",3),per=columns*rows,pages=Math.max(1,(visible.size()+per-1)/per);page=Math.max(0,Math.min(page,pages-1));LinearLayout grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);grid.setClipChildren(false);grid.setClipToPadding(false);shell.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));for(int row=0;row<rows;row++){LinearLayout line=new LinearLayout(this);line.setClipChildren(false);line.setClipToPadding(false);grid.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));for(int col=0;col<columns;col++){final int index=page*per+row*columns+col;LinearLayout.LayoutParams tileParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);float gap=val("gap",4);tileParams.setMargins(d(gap),d(gap),d(gap),d(gap));if(index>=visible.size())line.addView(new View(this),tileParams);else{final App app=visible.get(index);Drawable image=app.image;String custom=p.getString("image:"+app.id,"");if(!custom.isEmpty())try{InputStream stream=custom.startsWith("art:")?ArtworkCatalog.open(this,custom.substring(4)):getContentResolver().openInputStream(Uri.parse(custom));image=Drawable.createFromStream(stream,null);stream.close();}catch(Exception ignored){} boolean uniformArt=!app.tileSlug.isEmpty()&&custom.isEmpty(); TileView tile=new TileView(this,app.name,image,val("look",0),val("focus",2),val("accent",UiTheme.color(this,Color.WHITE)),p.getBoolean("fav:"+app.id,false),val("shadow",2),val("zoom",2),val("labels",1),val("artSize",1));tile.updatePackage=app.id;tile.setUpdateVersion(tileUpdates.version(app.id));tile.configure(p);if(uniformArt)tile.setUniformArtwork(true);tile.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View view,boolean hasFocus){if(hasFocus){selected=index;selectedApp=app.id;}}});tile.configure(p);tile.setId(View.generateViewId());tile.setOnClickListener(new View.OnClickListener(){public void onClick(View clicked){selected=index;selectedApp=app.id;if(moving){moving=false;show();}else launch(app);}});tile.setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View view){selected=index;edit(app);return true;}});tile.setTag(new Runnable(){public void run(){selected=index;selectedApp=app.id;edit(app);}});tile.setOnKeyListener(new View.OnKeyListener(){public boolean onKey(View view,int keyCode,KeyEvent event){if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;selected=index;if(keyCode==KeyEvent.KEYCODE_MENU){edit(app);return true;}if(moving){int delta=0;if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT)delta=-1;else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)delta=1;else if(keyCode==KeyEvent.KEYCODE_DPAD_UP)delta=-val("cols",5);else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)delta=val("cols",5);if(delta!=0){move(index,index+delta);return true;}}int destination=GridNavigation.target(index,visible.size(),val("cols",5),val("rows",3),keyCode);if(destination!=index){selected=destination;selectedApp=visible.get(destination).id;int targetPage=destination/(val("cols",5)*val("rows",3));if(targetPage!=page){page=targetPage;show();}else tiles.get(destination-page*val("cols",5)*val("rows",3)).requestFocus();return true;}return keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT||keyCode==KeyEvent.KEYCODE_DPAD_DOWN;}});tiles.add(tile);line.addView(tile,tileParams);}}}
 // Explicit focus ids stop focus from jumping across rows: left and right stay within the row, and
 // up and down move by exactly one row. Initial focus goes to the selected tile clamped to this
 // page. With no tiles, a message explains whether the folder, the area or the whole device is
 // empty.
 for(int index=0;index<tiles.size();index++){View tile=tiles.get(index);int column=index%columns;if(column>0)tile.setNextFocusLeftId(tiles.get(index-1).getId());if(column<columns-1&&index+1<tiles.size())tile.setNextFocusRightId(tiles.get(index+1).getId());if(index>=columns)tile.setNextFocusUpId(tiles.get(index-columns).getId());if(index+columns<tiles.size())tile.setNextFocusDownId(tiles.get(index+columns).getId());}if(!tiles.isEmpty())tiles.get(Math.max(0,Math.min(tiles.size()-1,selected-page*per))).requestFocus();else grid.addView(label(openFolder.length()>0?"Ordner ist leer · Apps über die Menü-Taste zuordnen":activeArea.length()>0?"Bereich ist leer · Apps über die Menü-Taste zuordnen":"Keine startbaren Apps gefunden",16));}

    /**
     * Targets outside visible are ignored. Example in a 5-column grid: D-pad up on index 7 moves
     * the tile to index 2. The stored order is first extended with every app id and folder id not
     * yet listed, so hidden or out-of-scope items keep a position. It is then merged with the new
     * visible order and saved "|"-joined. The page follows the moved tile before rescan and
     * rebuild.
     */
    void move(int from,int to){if(to<0||to>=visible.size()){return;}App moved=visible.remove(from);visible.add(to,moved);ArrayList<String>order=new ArrayList<String>(Arrays.asList(p.getString("order","").split("\\|")));for(App app:apps)if(!order.contains(app.id))order.add(app.id);for(Organization.Group folder:organization.folders.values())if(!order.contains("folder:"+folder.id))order.add("folder:"+folder.id);ArrayList<String>visibleIds=new ArrayList<String>();for(App app:visible)visibleIds.add(app.id);StringBuilder next=new StringBuilder();for(String item:ScopedOrder.merge(order,visibleIds)){if(next.length()>0)next.append('|');next.append(item);}p.edit().putString("order",next.toString()).apply();selected=to;selectedApp=moved.id;page=to/(val("cols",5)*val("rows",3));scan();show();}
    /**
     * Updates the app overlay and the update badge on each tile of the current page without
     * rebuilding the grid.
     */
    void refreshUpdateTiles(){if(installedOverlay!=null)installedOverlay.refresh();for(View view:tiles){if(view instanceof TileView){TileView tile=(TileView)view;tile.setUpdateVersion(tileUpdates.version(tile.updatePackage));}}}
    /**
     * Any non-empty update version first offers updating or opening; with no update it launches
     * directly.
     */
    void launch(final App app){String updateVersion=tileUpdates.version(app.id);if(!updateVersion.isEmpty()){new TvMenu.Builder(this).setTitle("Update verfügbar").setMessage(app.name+" · Neue Version "+updateVersion).setItems(new String[]{"Jetzt aktualisieren","App öffnen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0)UpdateApplication.checkNow(MainActivity.this,app.id);else launchOriginal(app);}}).setNegativeButton("Zurück",null).show();return;}launchOriginal(app);}
    /**
     * Folder tiles open the folder instead of starting an activity. The leanback launch intent is
     * preferred over the regular one, and a missing intent is turned into the same error toast as
     * a failed start. The launch time is stored as "lastOpened:<id>".
     */
    void launchOriginal(App app){if(app.id.startsWith("folder:")){openFolder=app.id.substring(7);resetSelection();show();return;}try{Intent intent=getPackageManager().getLeanbackLaunchIntentForPackage(app.id);if(intent==null)intent=getPackageManager().getLaunchIntentForPackage(app.id);if(intent==null)throw new Exception();intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(intent);p.edit().putLong("lastOpened:"+app.id,System.currentTimeMillis()).apply();}catch(Exception error){toast("Diese App lässt sich nicht direkt öffnen.");}}
    /**
     * Both methods delegate to the same HomeControl call.
     */
    void toast(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();} void amazon(){HomeControl.amazon(this);} void openAmazon(){HomeControl.amazon(this);}

    /**
     * Defaults used when a layout key was never stored; they match the fallbacks passed to val()
     * when the grid is built, so menus show the values that are in effect.
     */
    int defaultValue(String key, int fallback) { if(key.equals("cols")) return 5; if(key.equals("rows")) return 3; if(key.equals("focus")||key.equals("shadow")||key.equals("zoom")) return 2; if(key.equals("labels")||key.equals("artSize")) return 1; if(key.equals("gap")) return 4; return fallback; }

    /**
     * Indexes 6, 4 and 5 are checked first, so the ">= 3" branch only handles index 3, which
     * unhides all apps. Indexes 0 to 2 open an appearance group.
     */
    void settings(){screen="settings";new TvMenu.Builder(this).setTitle("Darstellung").setItems(new String[]{"Raster & Abstände\nSpalten, Reihen und Kachelabstand","Kacheln & Beschriftung\nBildform, Größe und Text","Auswahl & Effekte\nRahmen, Zoom, Schatten und Farbe","Ausgeblendete Apps\nAlle Apps wieder sichtbar machen","Zoom & Schatten\nFreie Größe, Farbe und Position","Overlay-Glas\nTransparenz, Farbe und Unschärfe","Globale Zurücktaste\n"+GlobalBackService.status(this)},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int index){if(index==6)globalBackSetup();else if(index==4)fineAppearance();else if(index==5)overlaySettings();else if(index>=3){SharedPreferences.Editor editor=p.edit();for(App app:apps)editor.remove("hidden:"+app.id);editor.apply();scan();show();toast("Alle Apps wieder sichtbar");}else{appearanceGroup=index;appearance(index);}}}).setNegativeButton("Startseite",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){show();}}).show();}
    /**
     * Group 2 has its own menu and returns early, leaving screen unchanged. For other groups each
     * stored value is shown by subtracting an offset: columns 3..8 use offset 3, rows 2..4 offset
     * 2, and gap 0..12 offset 0. For example, 5 columns give index 2, shown as "5". Accent is
     * shown by finding the stored colour among the themed presets, defaulting to the first.
     * Indexes are clamped to the choice list.
     */
    void appearance(final int group){if(group==2){new TvMenu.Builder(this).setTitle("Auswahl & Effekte").setItems(new String[]{"Auswahlrahmen","Zoom & Schatten","Overlay-Glas","Schatten ein / aus","Auswahlfarbe"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==4)new TvMenu.Builder(MainActivity.this).setTitle("Auswahlfarbe").setItems(new String[]{"Weiß","Gold","Blau","Grün","Roségold","Silber"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface color,int index){save("accent",new int[]{0xffffffff,0xffffd27a,0xff94b9ff,0xffb5e0a0,0xffe9b6a9,0xffcbd6e8}[index]);appearance(2);}}).show();else if(which==1)fineAppearance();else if(which==2)overlaySettings();else if(which==3){p.edit().putInt("shadow",p.getInt("shadow",2)>0?0:2).apply();appearance(2);}else new TvMenu.Builder(MainActivity.this).setTitle("Auswahlrahmen").setSingleChoiceItems(new String[]{"Nur Rahmen","Rahmen + Zoom","Rahmen + Zoom + Schatten"},p.getInt("focus",2),new DialogInterface.OnClickListener(){public void onClick(DialogInterface focus,int style){p.edit().putInt("focus",style).apply();appearance(2);}}).show();}}).setNegativeButton("Darstellung",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){settings();}}).show();return;}screen="appearance";String[]names=group==0?new String[]{"Spalten","Reihen","Kachelabstand"}:group==1?new String[]{"Kachelstil","Bildgröße","Beschriftung"}:new String[]{"Auswahl","Auswahl-Zoom","Schattenstärke","Auswahlfarbe"};final String[]keys=group==0?new String[]{"cols","rows","gap"}:group==1?new String[]{"look","artSize","labels"}:new String[]{"focus","zoom","shadow","accent"};final String[][]choices=group==0?new String[][]{{"3","4","5","6","7","8"},{"2","3","4"},{"0","1","2","3","4","5","6","7","8","9","10","11","12"}}:group==1?new String[][]{{"Original","Weiche Ecken","Runde Ecken"},{"Kompakt","Normal","Groß"},{"Aus","Normal","Groß"}}:new String[][]{{"Rahmen","Rahmen + Zoom","Rahmen + Zoom + Schatten"},{"Aus","Klein","Mittel","Groß"},{"Aus","Dezent","Deutlich","Kräftig"},{"Weiß","Gold","Blau","Grün","Roségold","Silber"}};final int[]stored=group==0?new int[]{3,2,0}:new int[keys.length];String[]descriptions=new String[keys.length];for(int i=0;i<keys.length;i++){int index=val(keys[i],defaultValue(keys[i],stored[i]))-stored[i];if(keys[i].equals("accent")){int[]colors={UiTheme.color(this,0xffffffff),UiTheme.color(this,0xffffd27a),UiTheme.color(this,0xff94b9ff),UiTheme.color(this,0xffb5e0a0),UiTheme.color(this,0xffe9b6a9),UiTheme.color(this,0xffcbd6e8)};index=0;for(int color=0;color<colors.length;color++)if(val("accent",UiTheme.color(this,Color.WHITE))==colors[color])index=color;}descriptions[i]=names[i]+"\n"+choices[i][Math.max(0,Math.min(choices[i].length-1,index))];}new TvMenu.Builder(this).setTitle(group==0?"Raster & Abstände":group==1?"Kacheln & Beschriftung":"Auswahl & Effekte").setItems(descriptions,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
        // Accent opens with no preselected choice because the stored colour may not match a
        // preset.
        int selected=val(keys[which],defaultValue(keys[which],stored[which]))-stored[which];if(keys[which].equals("accent"))selected=-1;
        // The offset is added back before saving (choice 2 of columns saves 5). Accent saves the
        // theme-adjusted preset colour, through save() so the light theme uses its own key.
        new TvMenu.Builder(MainActivity.this).setTitle(names[which]).setSingleChoiceItems(choices[which],selected,new DialogInterface.OnClickListener(){public void onClick(DialogInterface choice,int value){save(keys[which],keys[which].equals("accent")?new int[]{UiTheme.color(MainActivity.this,0xffffffff),UiTheme.color(MainActivity.this,0xffffd27a),UiTheme.color(MainActivity.this,0xff94b9ff),UiTheme.color(MainActivity.this,0xffb5e0a0),UiTheme.color(MainActivity.this,0xffe9b6a9),UiTheme.color(MainActivity.this,0xffcbd6e8)}[value]:value+stored[which]);choice.dismiss();appearance(group);}}).setNegativeButton("Zurück",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){appearance(group);}}).show();
    }}).setNegativeButton("Darstellung",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){settings();}}).show();
    }
    /**
     * Catalog paths come first. Otherwise bundled assets are named from the style: styles 39 and
     * up map to "ya5-" with style-38 (41 becomes ya5-03), and lower styles to "bg-" with the style
     * itself (9 becomes bg-09).
     */
    String backgroundAsset(int style){String online=artwork==null?null:artwork.wallpaper(style,false);return online!=null?online:style>=39?String.format(Locale.ROOT,"wallpapers/ya5-%02d.webp",style-38):String.format(Locale.ROOT,"wallpapers/bg-%02d.webp",style);}
    /**
     * The key lists the category and every shown style with its name, so any added, removed or
     * renamed wallpaper changes it.
     */
    String backgroundChoiceKey(){StringBuilder key=new StringBuilder(p.getString("wallpaperCategory","")+";");for(int style:backgroundIds())key.append(style).append(":").append(bgNames[style]).append(";");return key.toString();}
    /**
     * Collects catalog wallpaper ids in the chosen category, counting entries without a category
     * as "weitere". A named catalog category returns its ids sorted. "builtin" asks
     * BackgroundIds.select with an empty list. "" returns select over all catalog ids.
     */
    int[] backgroundIds(){ArrayList<Integer>ids=new ArrayList<Integer>();String category=p.getString("wallpaperCategory","");for(JSONObject entry:artwork.entries)if("wallpaper".equals(entry.optString("kind"))&&(category.isEmpty()||category.equals(entry.optString("category","weitere"))))ids.add(entry.optInt("id"));int[]chosen=BackgroundIds.select(ids);if(!category.isEmpty()&&!category.equals("builtin")){int[]array=new int[ids.size()];Collections.sort(ids);for(int index=0;index<ids.size();index++)array[index]=ids.get(index);return array;}return category.equals("builtin")?BackgroundIds.select(new ArrayList<Integer>()):chosen;}
    /**
     * The light theme first offers a plain light colour, the image grid or a custom photo; the
     * dark theme goes straight to the grid.
     */
    void backgrounds(){if(UiTheme.light(this)){new TvMenu.Builder(this).setTitle("Hintergründe").setItems(new String[]{"Helle Hintergrundfarbe\nWeiß und pastellige Töne","Bildhintergründe\nGemeinsamer YA5-Bildkatalog","Eigenes Bild\nFoto vom Gerät wählen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0)lightColors();if(which==1)backgrounds(0);if(which==2)pick("customBg");}}).setNegativeButton("Zurück",null).show();return;}backgrounds(backgroundPage);}
    /**
     * Storing Color.WHITE under "bgLight" makes the light "bg" value negative, so base() paints
     * the chosen lightColor instead of a wallpaper.
     */
    void lightColors(){final int[]colors={0xFFF9FBFE,0xFFEDF5FF,0xFFDBEAFF,0xFFFFF8FA,0xFFEDF8F4,0xFFF2EFFA};TvMenu.Builder menu=new TvMenu.Builder(this).setTitle("Helle Hintergrundfarbe");String[]names={"Porzellan","Eisblau","Pastellblau","Blütenweiß","Mint","Lavendel"};menu.setItems(names,new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){p.edit().putInt("lightColor",colors[which]).putInt("bgLight",Color.WHITE).apply();show();}}).setNegativeButton("Zurück",null).show();}
    /**
     * Besides the fixed entries, one entry per catalog category is listed with its wallpaper
     * count, in first-seen order. "custom" opens the image picker instead of saving a category.
     */
    void backgroundCategories(){final ArrayList<String>keys=new ArrayList<String>(),labels=new ArrayList<String>();keys.add("");labels.add("Alle Hintergründe");keys.add("builtin");labels.add("Farben & Muster");keys.add("custom");labels.add("Eigenes Bild vom Gerät");LinkedHashMap<String,String>names=new LinkedHashMap<String,String>();HashMap<String,Integer>counts=new HashMap<String,Integer>();for(JSONObject entry:artwork.entries){if("wallpaper".equals(entry.optString("kind"))){String category=entry.optString("category","weitere");names.put(category,entry.optString("categoryName","Weitere Hintergründe"));counts.put(category,counts.containsKey(category)?counts.get(category)+1:1);}}for(String category:names.keySet()){keys.add(category);labels.add(names.get(category)+" ("+counts.get(category)+")");}new TvMenu.Builder(this).setTitle("Hintergrundkategorien").setItems(labels.toArray(new String[labels.size()]),new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){String key=keys.get(which);if(key.equals("custom"))pick("customBg");else{p.edit().putString("wallpaperCategory",key).apply();backgrounds(0);}}}).setNegativeButton("Zurück",null).show();}
    /**
     * Records the grid signature before building, so catalogChanged() can later tell whether the
     * list changed.
     */
    void backgrounds(int ignored){screen="backgrounds";backgroundChoicesKey=backgroundChoiceKey();base("Hintergründe");
        // Four cards per 160 dp row. Bitmap styles (8–15 and above 32) get lazily loaded
        // thumbnails sharing backgroundThumbs, and the rest get drawn previews. The current
        // background is marked through the favourite flag, and card zoom is capped at 115 % so
        // cards do not overlap the scroll view. A focused card asks to be scrolled into view with
        // 12 dp extra above and below, posted so its size is known.
        ScrollView catalog=new ScrollView(this);catalog.setFillViewport(true);catalog.setSmoothScrollingEnabled(true);catalog.setClipToPadding(false);catalog.setPadding(d(22),d(16),d(22),d(16));catalog.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);shell.addView(catalog,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setClipChildren(false);catalog.addView(list,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));backgroundCards.clear();ArrayList<View>cards=backgroundCards;int[]choices=backgroundIds();LinearLayout row=null;for(int index=0;index<choices.length;index++){if(index%4==0){row=new LinearLayout(this);row.setClipChildren(false);row.setClipToPadding(false);list.addView(row,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(160)));}final int style=choices[index];Drawable image=style>=8&&(style<16||style>32)?new WallpaperThumbnail(this,artwork,backgroundAsset(style),backgroundThumbs):new WallpaperDrawable(this,style);TileView card=new TileView(this,bgNames[style],image,1,val("focus",2),val("accent",UiTheme.color(this,Color.WHITE)),val("bg",0)==style,val("shadow",2),val("zoom",2),1,2);card.configure(p);card.zoomPercent=Math.min(115,card.zoomPercent);card.setId(View.generateViewId());card.setTag(style);final int cardStyle=style;final int cardIndex=index;card.setOnFocusChangeListener(new View.OnFocusChangeListener(){@Override public void onFocusChange(View card,boolean hasFocus){if(hasFocus){backgroundFocus=cardStyle;card.post(new Runnable(){@Override public void run(){card.requestRectangleOnScreen(new Rect(0,-d(12),card.getWidth(),card.getHeight()+d(12)),false);}});}}});card.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){
            // Catalog images must be readable before they are selected.
            if(cardStyle>=8&&(cardStyle<16||cardStyle>32)) try(InputStream stream=ArtworkCatalog.open(MainActivity.this,backgroundAsset(cardStyle))){BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeStream(stream,null,options);if(options.outWidth<1)throw new IOException();}catch(Exception unreadable){toast("Bild wird geladen. Bitte gleich erneut auswählen.");return;}
            // The chosen style is saved and the grid rebuilt to move the selection mark. Only
            // D-pad keys are handled, and their key-up is swallowed. Up on the top row is not
            // consumed, so focus can leave the grid. Down on the last row jumps to the footer
            // button set as next-down. The last row is padded with spacers, so 10 cards get 2.
            // Cards in the last row's columns 0 and 1 go down to "Eigenes Bild", and columns 2 and
            // 3 to "Startseite". The initially focused card is backgroundFocus if set, otherwise
            // the saved background.
            save("bg",cardStyle);wallpaperKey=-1;backgroundFocus=cardStyle;backgrounds(0);}});card.setOnKeyListener(new View.OnKeyListener(){@Override public boolean onKey(View origin,int keyCode,KeyEvent event){if(keyCode<KeyEvent.KEYCODE_DPAD_UP||keyCode>KeyEvent.KEYCODE_DPAD_RIGHT)return false;if(event.getAction()!=KeyEvent.ACTION_DOWN)return true;int next=BackgroundNavigation.target(cardIndex,cards.size(),keyCode);if(next!=cardIndex)cards.get(next).requestFocus();else if(keyCode==KeyEvent.KEYCODE_DPAD_UP&&cardIndex<4)return false;else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN&&cardIndex+4>=cards.size()){View footer=root.findViewById(origin.getNextFocusDownId());if(footer!=null)footer.requestFocus();}return true;}});row.addView(card,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));cards.add(card);}if(row!=null)for(int filled=choices.length%4;filled>0&&filled<4;filled++)row.addView(new View(this),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));LinearLayout footer=new LinearLayout(this);footer.setGravity(Gravity.CENTER);footer.setPadding(d(8),d(4),d(8),d(4));shell.addView(footer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(52)));final View custom=button("Eigenes Bild",new Runnable(){public void run(){pick("customBg");}});final View home=button("Startseite",new Runnable(){public void run(){show();}});custom.setId(View.generateViewId());home.setId(View.generateViewId());footer.addView(button("Kategorien",new Runnable(){public void run(){backgroundCategories();}}),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));footer.addView(custom,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));footer.addView(home,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));custom.setNextFocusUpId(cards.isEmpty()?custom.getId():cards.get(cards.size()-1).getId());home.setNextFocusUpId(custom.getNextFocusUpId());int requested=0;for(int index=0;index<cards.size();index++){View card=cards.get(index);if(choices[index]==(backgroundFocus>=0?backgroundFocus:val("bg",0)))requested=index;int column=index%4;card.setNextFocusLeftId(cards.get(column>0?index-1:index).getId());card.setNextFocusRightId(cards.get(column<3&&index+1<cards.size()?index+1:index).getId());if(index>=4)card.setNextFocusUpId(cards.get(index-4).getId());if(index+4<cards.size())card.setNextFocusDownId(cards.get(index+4).getId());else card.setNextFocusDownId(column<2?custom.getId():home.getId());}if(!cards.isEmpty()){final View first=cards.get(requested);catalog.post(new Runnable(){@Override public void run(){first.requestFocus();first.requestRectangleOnScreen(new Rect(0,-d(12),first.getWidth(),first.getHeight()+d(12)),true);}});}}

    /**
     * Folder tiles get the folder menu instead of app actions. The label order below must match
     * the which numbers in the handler.
     */
    void edit(final App app){if(app.id.startsWith("folder:")){editFolder(app.id.substring(7));return;}new TvMenu.Builder(this).setTitle(app.name).setItems(new String[]{"Verschieben","Als Favorit anheften / lösen","Kachel umbenennen","Eigenes Kachelbild","Original-Kachelbild","Ausblenden","App-Bereich zuordnen","In Ordner verschieben","Aus Ordner lösen","Öffnen","App deinstallieren","Stopp erzwingen\nIn den Systemeinstellungen bestätigen"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
        // Move mode just sets the flag and rebuilds; the grid key listener then performs the
        // moves. Toggling a favourite rescans because favourites change the sort.
        if(which==0){moving=true;show();}if(which==1){p.edit().putBoolean("fav:"+app.id,!p.getBoolean("fav:"+app.id,false)).apply();scan();show();}
        // A blank name is not saved, so the previous name or label stays.
        if(which==2){final EditText input=new EditText(MainActivity.this);input.setText(app.name);new TvMenu.Builder(MainActivity.this).setTitle("Kachelname").setView(input).setPositiveButton("Speichern",new DialogInterface.OnClickListener(){public void onClick(DialogInterface save,int irrelevant){String name=input.getText().toString().trim();if(!name.isEmpty())p.edit().putString("name:"+app.id,name).apply();scan();show();}}).setNegativeButton("Zurück",null).show();}
        // "Original-Kachelbild" deletes the per-app image key, so the scanned or catalog image
        // shows again. "Aus Ordner lösen" assigns the empty folder id.
        if(which==3)pick("image:"+app.id);if(which==4){p.edit().remove("image:"+app.id).apply();show();}if(which==5){p.edit().putBoolean("hidden:"+app.id,true).apply();scan();show();}if(which==6)assignArea(app);if(which==7)assignFolder(app);if(which==8){organization.assignFolder(app.id,"");saveOrganization();}if(which==9)launch(app);if(which==10)uninstallApp(app);if(which==11)appDetails(app,"Stopp erzwingen");}}).setNegativeButton("Zurück",null).show();}

    /**
     * The custom background key is made theme-specific, while per-app image keys are used as
     * given.
     */
    void pick(String key){imageKey=key.equals("customBg")?UiTheme.key(this,key):key;imagePicker=new ImagePicker(this,imageKey);imagePicker.menu();}
    /**
     * Only request code 73 is forwarded to the picker, and it counts as granted only if the first
     * result is granted.
     */
    @Override public void onRequestPermissionsResult(int code,String[]permissions,int[]grantResults){super.onRequestPermissionsResult(code,permissions,grantResults);if(code==ImagePicker.STORAGE_REQUEST&&imagePicker!=null)imagePicker.permission(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED);}
    /**
     * Widgets get the first chance at every result. Code 42 with a returned URI is passed to the
     * picker for confirmation, and cancelling reopens the picker menu.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(widgets.result(code,result,data))return;if(code==42&&result==RESULT_OK&&data!=null&&data.getData()!=null&&imagePicker!=null){imagePicker.confirm("Ausgewähltes Bild",null,data.getData(),new Runnable(){public void run(){imagePicker.menu();}});}}
    /**
     * Clears the queued hold action and all menu press flags, so the next press starts fresh.
     */
    void cancelMenuHold(){if(menuHold!=null)menuHandler.removeCallbacks(menuHold);menuHold=null;menuPressed=false;menuOpened=false;globalLocalMenuDown=false;}
    /**
     * While GlobalBackService is connected, only a plain press and release, not cancelled, runs
     * the local menu. Otherwise the key-down feeds menuDouble. On key-up a long hold opens system
     * access after 80 ms, gesture 2 brings BundesligaActivity to the front, and a plain press runs
     * the local menu. Every menu event is consumed.
     */
    boolean handleMenuKey(KeyEvent event,final Runnable localMenu,Runnable globalMenu){if(GlobalBackService.connected!=null){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)globalLocalMenuDown=true;if(event.getAction()==KeyEvent.ACTION_UP){boolean primary=globalLocalMenuDown&&!event.isCanceled();cancelMenuHold();if(primary)localMenu.run();}return true;}if(event.getAction()==KeyEvent.ACTION_DOWN){menuDouble.press(event.getEventTime(),event.getRepeatCount(),event.getDeviceId());if(event.getRepeatCount()==0)menuPressed=true;return true;}if(event.getAction()==KeyEvent.ACTION_UP){boolean held=MenuHoldPress.held(menuDouble.down,menuDouble.longFired,event.isCanceled(),menuDouble.started,event.getEventTime());if(held)menuDouble.held();boolean primary=menuPressed&&!held&&!event.isCanceled();int gesture=menuDouble.release(event.getEventTime(),event.isCanceled());cancelMenuHold();if(held){if(globalMenu!=null)globalMenu.run();menuHold=new Runnable(){public void run(){SystemAccess.open(MainActivity.this,false);}};menuHandler.postDelayed(menuHold,80);}else if(gesture==MenuDoublePress.DOUBLE){if(globalMenu!=null)globalMenu.run();startActivity(new Intent(MainActivity.this,BundesligaActivity.class).putExtra("launcherBackdrop",true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));}else if(primary)localMenu.run();}return true;}
    /**
     * Walks up from the focused view to find a Runnable tag (grid tiles carry one that opens their
     * edit menu). With nothing tagged, the main menu opens.
     */
    Runnable menuAction(){View view=getCurrentFocus();while(view!=null){if(view.getTag() instanceof Runnable)return (Runnable)view.getTag();if(!(view.getParent() instanceof View))break;view=(View)view.getParent();}return new Runnable(){public void run(){mainMenu();}};}

    /**
     * Only the first non-repeating key-down counts. If backDouble reports a second single press,
     * back runs at once. On key-up, gesture 4 waits 350 ms through backSingle so a following press
     * can turn it into something else. Gesture 1 backs at once, 2 opens the remote help, and 3
     * opens the global actions after 80 ms. Every back event is consumed.
     */
    boolean handleBackKey(KeyEvent event){ if(event.getAction()==KeyEvent.ACTION_DOWN){ if(!backHeld&&event.getRepeatCount()==0){backHeld=true;backHandler.removeCallbacks(heldBackMenu);boolean secondSingle=backDouble.press(event.getEventTime(),event.getDeviceId());backHandler.removeCallbacks(backSingle);if(secondSingle)onBackPressed();}return true;} if(event.getAction()==KeyEvent.ACTION_UP){backHeld=false;int gesture=backDouble.release(event.getEventTime(),event.isCanceled());if(gesture==4){backHandler.postDelayed(backSingle,BackDoublePress.GAP);}else if(gesture==1){onBackPressed();}else if(gesture==2){startActivity(new Intent(MainActivity.this,RemoteHelpActivity.class).putExtra("target",getPackageName()));}else if(gesture==3){backHandler.removeCallbacks(heldBackMenu);backHandler.postDelayed(heldBackMenu,80);}return true;} return true; }
    /**
     * A pending single back is flushed as an immediate back when any other key goes down, so it is
     * neither lost nor run after that key. Non-menu keys cancel a pending menu gesture. Dispatch
     * order is help keys, back, media keys, menu key, and then normal handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){ if(event.getKeyCode()!=KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN&&backDouble.takePending()){backHandler.removeCallbacks(backSingle);onBackPressed();} if(event.getKeyCode()!=KeyEvent.KEYCODE_MENU)menuDouble.cancelPending(); if(RemoteHelpKeys.isHelp(event.getKeyCode())){if(helpPress.event(event.getKeyCode(),event.getAction(),event.getRepeatCount(),event.isCanceled()))startActivity(new Intent(this,RemoteHelpActivity.class).putExtra("target",getPackageName()));return true;}if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)return handleBackKey(event);if(handleTaskKey(event))return true;if(event.getKeyCode()==KeyEvent.KEYCODE_MENU)return handleMenuKey(event,menuAction(),null);return super.dispatchKeyEvent(event); }

    /**
     * Edits one integer preference in [minValue, maxValue] with a slider and returns through back
     * on both buttons.
     */
    void numberSetting(final String key,String title,final int minValue,final int maxValue,int defaultValue,final Runnable back){
        // The stored value is clamped into range, and the slider runs from 0 to max-min. Example:
        // range -100..100 with stored 6 gives progress 106.
        final int[]value={Math.max(minValue,Math.min(maxValue,p.getInt(key,defaultValue)))};LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);final TextView number=label(String.valueOf(value[0]),18);number.setGravity(Gravity.CENTER);content.addView(number);SeekBar slider=new SeekBar(this);slider.setMax(maxValue-minValue);slider.setProgress(value[0]-minValue);slider.setFocusable(true);content.addView(slider,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,d(40)));
        // The single-element array lets the listener update a value that the save button reads
        // later.
        slider.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(android.widget.SeekBar bar,int progress,boolean fromUser){value[0]=minValue+progress;number.setText(String.valueOf(value[0]));}public void onStartTrackingTouch(android.widget.SeekBar bar){}public void onStopTrackingTouch(android.widget.SeekBar bar){}});
        // Left and right change the slider by one step per key-down. Centre moves focus to
        // "Speichern" instead of saving, so the value is only written by that button.
        final TvMenu.Surface dialog=new TvMenu.Builder(this).setTitle(title).setMessage("Links / rechts: Wert ändern · OK: zum Speichern · Auf / ab: zwischen Regler und Buttons").setView(content).setViewHeight(82).setPositiveButton("Speichern",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){p.edit().putInt(key,value[0]).apply();back.run();}}).setNegativeButton("Zurück",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){back.run();}}).create();slider.setOnKeyListener(new View.OnKeyListener(){public boolean onKey(View view,int keyCode,KeyEvent event){if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){if(event.getAction()==KeyEvent.ACTION_DOWN)slider.setProgress(slider.getProgress()+(keyCode==KeyEvent.KEYCODE_DPAD_LEFT?-1:1));return true;}if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER){if(event.getAction()==KeyEvent.ACTION_DOWN)dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();return true;}return false;}});dialog.initialFocus=slider;dialog.show();
    }
    /**
     * The labels show the current stored values with the same defaults the number dialogs use
     * (zoom 115, radius 16, y offset 6). Every dialog returns here through back.
     */
    void fineAppearance(){final Runnable back=new Runnable(){public void run(){fineAppearance();}};new TvMenu.Builder(this).setTitle("Zoom & Schatten").setItems(new String[]{"Kachel-Vergrößerung\n"+p.getInt("zoomPercent",115)+" % (100–250 %)","Schattenfarbe\nStandardfarben, Farbring und Deckkraft","Schatten-Unschärfe\n"+p.getInt("shadowRadius",16),"Schatten horizontal\n"+p.getInt("shadowX",0),"Schatten vertikal\n"+p.getInt("shadowY",6),"Schattengröße\n"+p.getInt("shadowSpread",0)},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
        // Index 1 returns early to the colour picker, so the empty key slot is never used. Ranges:
        // zoom 100–250, offsets -100–100, the others 0–80.
        if(which==1){ShadowColorPicker.show(MainActivity.this,back);return;}final String[]keys={"zoomPercent","","shadowRadius","shadowX","shadowY","shadowSpread"};numberSetting(keys[which],new String[]{"Vergrößerung in Prozent","","Schatten-Unschärfe","Horizontaler Versatz","Vertikaler Versatz","Schattengröße"}[which],which==0?100:(which==3||which==4)?-100:0,which==0?250:(which==3||which==4)?100:80,new int[]{115,0,16,0,6,0}[which],back);
    }}).setNegativeButton("Startseite",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){show();}}).show();
    }
    /**
     * Explains that the accessibility service must be enabled; the second item jumps to the
     * overlay settings.
     */
    void globalBackSetup(){new TvMenu.Builder(this).setTitle("Systemweite Zurücktaste").setMessage(GlobalBackService.status(this)+" · In den Bedienungshilfen YA5 OS · Globale Zurücktaste einschalten. Erst dann empfängt YA5 OS die Taste in anderen Apps.").setItems(new String[]{"Bedienungshilfe öffnen\nYA5 OS · Globale Zurücktaste aktivieren","Overlay gestalten\nGemeinsames Aussehen in allen Apps"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
        // Tries the accessibility detail page for this service, falling back to the general
        // accessibility settings when nothing resolves it. If starting fails, a toast explains the
        // step and the system settings open.
        if(which==1){overlaySettings();return;}try{Intent expected=new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS").putExtra("android.provider.extra.ACCESSIBILITY_SERVICE_COMPONENT_NAME",new ComponentName(MainActivity.this,GlobalBackService.class));startActivity(expected.resolveActivity(getPackageManager())==null?new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS):expected);}catch(Exception unavailable){toast("Bitte in den Geräte-Bedienungshilfen YA5 OS · Globale Zurücktaste einschalten.");fireSettings();}
    }}).setNegativeButton("Darstellung",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){settings();}}).show();
    }
    /**
     * A stored overlay colour is shown as #RRGGBB with alpha masked off; with none stored, the
     * theme colour applies.
     */
    void overlaySettings(){final Runnable back=new Runnable(){public void run(){overlaySettings();}};String color=p.contains("overlayColor")?String.format("#%06X",0xFFFFFF&p.getInt("overlayColor",0)):"Passend zum Thema";new TvMenu.Builder(this).setTitle("Overlay-Glas").setMessage("Diese Werte gelten für das Zurücktasten-Menü in allen Apps. Unschärfe fremder Apps benötigt unterstützte Android-12-Systemunschärfe; im OS funktioniert sie auch auf älteren Geräten.").setItems(new String[]{"Durchsichtigkeit\n"+p.getInt("overlayTransparency",35)+" %","Glasfarbe\n"+color,"Hintergrund-Unschärfe\n"+p.getInt("overlayBlur",12)+" px","Systemweite Zurücktaste\n"+GlobalBackService.status(this),"Vorschau öffnen\nLanges Zurücktasten-Menü ansehen","Standard wiederherstellen\nThemenfarbe, 35 % transparent, 12 px Unschärfe"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){
        // Transparency ranges 0–100 % with default 35 and blur 0–40 px with default 12. Reset
        // removes the colour and writes those defaults, matching the reset label.
        if(which==0||which==2)numberSetting(which==0?"overlayTransparency":"overlayBlur",which==0?"Durchsichtigkeit in Prozent":"Unschärfe in Pixeln",0,which==0?100:40,which==0?35:12,back);else if(which==1)overlayColor();else if(which==3)globalBackSetup();else if(which==4)startActivity(new Intent(MainActivity.this,GlobalActionsActivity.class).putExtra("target",getPackageName()));else{p.edit().remove("overlayColor").putInt("overlayTransparency",35).putInt("overlayBlur",12).apply();overlaySettings();}
    }}).setNegativeButton("Darstellung",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){settings();}}).show();
    }
    /**
     * The first entry removes the colour so the theme colour applies. Presets 1–5 store fixed
     * colours. Custom input is parsed by Color.parseColor and forced fully opaque, because
     * transparency is stored separately. Invalid input shows a toast, and both cases return to the
     * overlay settings.
     */
    void overlayColor(){new TvMenu.Builder(this).setTitle("Glasfarbe").setItems(new String[]{"Passend zum Thema","Nachtblau","Silber","Eisblau","Lindgrün","Violett","Eigene Farbe\n#RRGGBB eingeben"},new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){if(which==0){p.edit().remove("overlayColor").apply();overlaySettings();}else if(which<6){int[]colors={0,0xFF24344B,0xFF738194,0xFF497E9E,0xFF667D51,0xFF62527E};p.edit().putInt("overlayColor",colors[which]).apply();overlaySettings();}else{final EditText input=new EditText(MainActivity.this);input.setText(String.format("#%06X",0xFFFFFF&OverlayStyle.tint(MainActivity.this)));new TvMenu.Builder(MainActivity.this).setTitle("Eigene Glasfarbe").setMessage("#RRGGBB · Transparenz wird separat eingestellt").setView(input).setPositiveButton("Speichern",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){try{p.edit().putInt("overlayColor",0xFF000000|Color.parseColor(input.getText().toString().trim())).apply();}catch(Exception invalid){toast("Ungültige Farbe. Beispiel: #24344B");}overlaySettings();}}).setNegativeButton("Zurück",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){overlayColor();}}).show();}}}).setNegativeButton("Overlay-Glas",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){overlaySettings();}}).show();
    }
    /**
     * Runs the content-provider query on a new thread and posts only the text to the UI thread.
     * The first row's start time decides the text. A start in the past asks to open the calendar,
     * a positive future start shows "dd.MM. HH:mm · title", and 0 keeps the default. No rows, or a
     * read error, gives the "no next appointment" text. appointmentLoading is cleared on the UI
     * thread, so the next tick can query again.
     */
    void refreshAppointment(){if(appointmentLabel==null||appointmentLoading)return;appointmentLoading=true;new Thread(new Runnable(){@Override public void run(){String text="CAL · Kalender einmal öffnen";try{Cursor cursor=getContentResolver().query(Uri.parse("content://eu.ya5.cal.next/next"),null,null,null,null);if(cursor!=null)try{if(cursor.moveToFirst()){long start=cursor.getLong(cursor.getColumnIndexOrThrow("start"));String title=cursor.getString(cursor.getColumnIndexOrThrow("title"));if(start>0&&start<System.currentTimeMillis())text="CAL · Kalender für nächste Termine öffnen";else if(start!=0)text=new SimpleDateFormat("dd.MM. HH:mm",Locale.GERMANY).format(new Date(start))+" · "+title;}else text="CAL · Kein nächster Termin";}catch(Exception unreadable){text="CAL · Kein nächster Termin";}finally{cursor.close();}}catch(Exception ignored){}final String result=text;runOnUiThread(new Runnable(){@Override public void run(){appointmentLoading=false;if(appointmentLabel!=null)appointmentLabel.setText(result);}});}}).start();}
    /**
     * Stop and play/pause keys toggle the app overlay on their first key-down. Every event of
     * these keys is consumed so it is not passed on.
     */
    boolean handleTaskKey(KeyEvent event){ int code=event.getKeyCode(); if(code!=KeyEvent.KEYCODE_MEDIA_STOP&&code!=KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE&&code!=KeyEvent.KEYCODE_MEDIA_PLAY&&code!=KeyEvent.KEYCODE_MEDIA_PAUSE)return false; if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){if(taskOverlay!=null&&taskOverlay.isShowing())taskOverlay.dismiss();else taskSwitcher();}return true; }
    /**
     * Closes any other task surface and opens a new overlay, which onResume and onDestroy check
     * through installedOverlay.
     */
    void taskSwitcher(){ if(taskOverlay!=null&&taskOverlay.isShowing())taskOverlay.dismiss(); installedOverlay=new InstalledAppsOverlay(this); installedOverlay.show(); }

    /**
     * From API 34 only an explanation is shown. Otherwise background-process kills are requested
     * for each non-system app, skipping folders, this package and one excluded package. Apps whose
     * info lookup fails count as skipped. The summary reports requested and skipped counts.
     */
    void stopBackgroundApps(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE){taskOverlay=new TvMenu.Builder(this).setTitle("Hintergrundapps stoppen").setMessage("Diese Android-Version erlaubt YA5 OS nicht, andere Apps zu beenden. Stopp erzwingen ist über die App-Aktionen und die Systemseite möglich.").setNegativeButton("App-Übersicht",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){taskSwitcher();}}).show();return;}ActivityManager manager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);int closed=0,skipped=0;if(manager!=null){HashSet<String>sent=new HashSet<String>();for(App app:apps){if(app.id.startsWith("folder:")||app.id.equals(getPackageName())||app.id.equals("io.github.toolicious.homeonfire")||!sent.add(app.id))continue;try{ApplicationInfo info=getPackageManager().getApplicationInfo(app.id,0);if((info.flags&(ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))!=0)continue;manager.killBackgroundProcesses(app.id);closed++;}catch(Exception ignored){skipped++;}}}String status=closed==0?"Keine geeigneten Hintergrundapps gefunden.":"Schließen für "+closed+" Apps angefordert. Aktive Wiedergaben und Dienste können weiterlaufen; Apps können sich neu starten.";if(skipped>0)status+=" Für "+skipped+" Apps nicht möglich.";taskOverlay=new TvMenu.Builder(this).setTitle("Hintergrundapps stoppen").setSection("APP-WECHSEL").setMessage(status).setNegativeButton("App-Übersicht",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){taskSwitcher();}}).show();}
    /**
     * After confirmation the system uninstall screen opens for the package. If no activity handles
     * it or it is refused, the app's system details page opens instead.
     */
    void uninstallApp(final App app){new TvMenu.Builder(this).setTitle("App deinstallieren").setMessage(app.name+" deinstallieren? Android fragt anschließend nach der Bestätigung. Dabei können die Daten dieser App gelöscht werden.").setPositiveButton("Weiter",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){try{Intent direct=new Intent(Intent.ACTION_DELETE,Uri.fromParts("package",app.id,null));direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);startActivity(direct);}catch(ActivityNotFoundException|SecurityException noActivity){appDetails(app,"App deinstallieren");}}}).setNegativeButton("Zurück",null).show();}
    /**
     * Builds labels and actions in parallel lists, so a menu index runs the action added at the
     * same position. Open appears only if a launch intent exists. Force-stop is offered for other
     * packages. The update item appears for supported packages. Uninstall appears only for
     * non-system apps other than this one.
     */
    void taskActions(final App app){ArrayList<String>items=new ArrayList<String>();final ArrayList<Runnable>actions=new ArrayList<Runnable>();if(getPackageManager().getLeanbackLaunchIntentForPackage(app.id)!=null||getPackageManager().getLaunchIntentForPackage(app.id)!=null){items.add("Öffnen / wechseln");actions.add(()->launch(app));}if(!app.id.equals(getPackageName())){items.add("Schließen / Stopp erzwingen\nIn den Systemeinstellungen bestätigen");actions.add(()->appDetails(app,"Stopp erzwingen"));}items.add("App-Informationen / Speicher\nCache und Speicher in den Systemeinstellungen");actions.add(()->appDetails(app,"Speicher / Cache"));if(TileUpdates.supported(app.id)){items.add(tileUpdates.version(app.id).isEmpty()?"Updates prüfen":"Update verfügbar · "+tileUpdates.version(app.id));actions.add(()->UpdateApplication.checkNow(this,app.id));}try{ApplicationInfo info=getPackageManager().getApplicationInfo(app.id,0);if(!app.id.equals(getPackageName())&&(info.flags&(ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))==0){items.add("Deinstallieren");actions.add(()->uninstallApp(app));}}catch(Exception unavailable){}taskOverlay=new TvMenu.Builder(this).setTitle(app.name).setSection("APP-AKTIONEN").setMessage(app.id).setItems(items.toArray(new String[items.size()]),(dialog,which)->actions.get(which).run()).setNegativeButton("App-Übersicht",(dialog,which)->taskSwitcher()).show();}
    /**
     * Tries the app's details page, then the app management list, both carrying the package name
     * as extras. The first one that starts wins and shows a toast naming the needed action. If
     * neither starts, step-by-step instructions are shown.
     */
    void appDetails(App app,String action){Intent[]candidates={new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",app.id,null)),new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)};for(Intent candidate:candidates)try{candidate.putExtra("package",app.id);candidate.putExtra("android.intent.extra.PACKAGE_NAME",app.id);startActivity(candidate);toast("Systemseite: "+app.name+" → "+action);return;}catch(ActivityNotFoundException|SecurityException unavailable){}new TvMenu.Builder(this).setTitle(action).setMessage("Öffne die Fire-TV-Einstellungen → Anwendungen → Installierte Apps verwalten → "+app.name+" → "+action+". Dieses Gerät unterstützt den direkten Aufruf der App-Systemseite nicht.").setPositiveButton("Systemeinstellungen",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){fireSettings();}}).setNegativeButton("Zurück",null).show();}
    /**
     * Opens system settings with the flag false, unlike the true used from the main menu's
     * Bluetooth item.
     */
    void fireSettings(){SystemAccess.open(this,false);}

    /**
     * Widgets get the first chance. An open folder closes. Move mode ends and rebuilds. The
     * appearance screen returns to the settings menu. Home asks before switching away. Any other
     * screen rebuilds the home grid.
     */
    @Override public void onBackPressed(){if(widgets.back())return;if(screen.equals("home")&&openFolder.length()>0){openFolder="";resetSelection();show();return;}if(moving){moving=false;}else if(screen.equals("appearance")){settings();return;}else if(screen.equals("home")){new TvMenu.Builder(this).setTitle("YA5 OS verlassen?").setPositiveButton("Amazon-Menü",new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog,int which){amazon();}}).setNegativeButton("Hier bleiben",null).show();return;}show();}
}
