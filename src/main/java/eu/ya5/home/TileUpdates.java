/*
 * Checks a remote update endpoint for supported installed packages and caches the validated
 * replies in a private SharedPreferences file, keyed by package name. version and installedDate
 * read that cache later. Requests run on a three-thread pool, and each result is posted back to
 * the main looper. There the callback clears the in-flight mark, records the check time, writes or
 * removes the cache entry, and asks the owner to redraw its update tiles. refresh and that
 * callback both use the unsynchronized checking and checked collections.
 */
package eu.ya5.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TileUpdates {
    final MainActivity owner;
    final SharedPreferences cache;
    final ExecutorService pool = Executors.newFixedThreadPool(3);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds ids with a request in flight, so refresh never starts a second request for the same
     * package.
     */
    final Set<String> checking = new HashSet<>();
    /**
     * Maps each id to the elapsedRealtime of its last finished check, for the 60000 ms throttle in
     * refresh.
     */
    final Map<String, Long> checked = new HashMap<>();
    boolean closed;
    TileUpdates(MainActivity owner) { this.owner = owner; cache = owner.getSharedPreferences("tile-updates", Context.MODE_PRIVATE); }
    static boolean supported(String p) { return p.startsWith("eu.ya5.") || p.startsWith("de.ya5.") || p.startsWith("de.ya5games.") || p.startsWith("games.ya5.") || p.equals("de.sketchparty.tv.debug"); }
    /**
     * Returns the cached versionName only if the cached packageName matches and the cached
     * versionCode exceeds the installed one. For example, cached 12 and installed 11 give the
     * name, while 11 and 11 give "". A package that is not installed, bad JSON or any other
     * exception also yields "".
     */
    String version(String p) { try { JSONObject j = new JSONObject(cache.getString(p, "{}")); PackageInfo i = owner.getPackageManager().getPackageInfo(p, 0); long c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.getLongVersionCode() : i.versionCode; return p.equals(j.optString("packageName")) && j.optLong("versionCode") > c ? j.optString("versionName", "") : ""; } catch (Exception e) { return ""; } }
    /**
     * When the cached entry's versionCode equals the installed one, packageUpdatedAt is copied
     * once into a "date:<package>:<code>" key, so the date outlives later changes to the entry.
     * Only the first ten characters are parsed, strictly, as yyyy-MM-dd. A missing, short or
     * unparsable value falls back to lastUpdateTime, shown as "Installiert: dd.MM.yyyy".
     */
    String installedDate(PackageInfo info) { long c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; try { JSONObject j = new JSONObject(cache.getString(info.packageName, "{}")); if (j.optLong("versionCode") == c && !j.optString("packageUpdatedAt", "").isEmpty() && !cache.contains("date:" + info.packageName + ":" + c)) cache.edit().putString("date:" + info.packageName + ":" + c, j.optString("packageUpdatedAt", "")).apply(); String d = cache.getString("date:" + info.packageName + ":" + c, ""); if (d.length() >= 10) { SimpleDateFormat p = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT); p.setLenient(false); return "Version vom " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(p.parse(d.substring(0, 10))); } } catch (Exception ignored) {} return "Installiert: " + new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(info.lastUpdateTime)); }
    void refresh(List<MainActivity.App> apps) {
        if (closed) return;
        // An id is queried only if supported, not in flight and not checked in the last 60000 ms.
        // The request follows no redirects, times out after 5 s for connect and read, and aborts
        // once the body would pass 32768 bytes. A 200 body counts only if packageName equals id,
        // versionCode and size are positive, versionName is non-empty and sha256 is 64 lowercase
        // hex characters. Other statuses, invalid bodies and exceptions leave the cache alone but
        // still record the check time.
        for (MainActivity.App app : apps) {
            // A 404 drops the cached entry, a valid 200 response replaces it
            String id = app.id; if (!supported(id) || checking.contains(id)) continue; Long t = checked.get(id); if (t != null && SystemClock.elapsedRealtime() - t < 60000L) continue; checking.add(id); pool.execute(() -> { HttpURLConnection c=null; JSONObject accepted=null; boolean ok=false; try { c=(HttpURLConnection)new URL("https://updates.example/api/ya5/updates?package="+URLEncoder.encode(id,"UTF-8")).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setRequestProperty("Cache-Control","no-cache"); int r=c.getResponseCode(); ok=r==HttpURLConnection.HTTP_NOT_FOUND; if(r==HttpURLConnection.HTTP_OK){var b=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[]x=new byte[4096];int n;while((n=in.read(x))!=-1){if(b.size()+n>32768)throw new IOException();b.write(x,0,n);}}JSONObject j=new JSONObject(b.toString("UTF-8"));if(id.equals(j.getString("packageName"))&&j.getLong("versionCode")>0&&!j.getString("versionName").isEmpty()&&j.getLong("size")>0&&j.getString("sha256").matches("[a-f0-9]{64}")){accepted=j;ok=true;}}} catch(Exception ignored){} finally{if(c!=null)c.disconnect();} final JSONObject resultJson=accepted;final boolean writeCache=ok; ui.post(() -> { checking.remove(id); if(closed)return;checked.put(id,SystemClock.elapsedRealtime()); if(writeCache){SharedPreferences.Editor editor=cache.edit();(resultJson==null?editor.remove(id):editor.putString(id,resultJson.toString())).apply();} owner.refreshUpdateTiles(); }); });
        }
    }
    /**
     * shutdownNow interrupts running requests, and the handler drops results already posted. A
     * result posted after this still returns before touching the cache, because closed is set.
     */
    void close() { closed=true; pool.shutdownNow(); ui.removeCallbacksAndMessages(null); }
}
