/*
 * Checks a server for a newer build of the target package, offers it to the user, downloads the
 * APK into private storage and hands it to the system installer. The download is only handed over
 * after its size, SHA-256 hash, package name, version code and signing certificates match. Network
 * work runs on two background threads, and every result and dialog goes back through the
 * main-thread Handler. The flags checking, downloading and cancelled stop a second run from
 * starting, and pendingPermission and permissionAway carry a visit to the install-permission
 * settings screen through to resume(). Dialogs only open on the activity last given to attach()
 * while it is still alive.
 */
package eu.ya5.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class UpdateClient {
    /**
     * In the shown code this is only read by ownerAccess() to build the page that sets the
     * device's access cookies; the update query URL is written out in full in check().
     */
    static final String ORIGIN = "https://spieleabend.example";

    /**
     * Worker threads post here, so dialogs are created and the flags checking and downloading are
     * reset on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    final Application app;
    /**
     * A weak reference, so a client that lives as long as the Application does not keep a finished
     * activity in memory; it starts empty, so activity() returns null until attach() is called.
     */
    WeakReference<Activity> current = new WeakReference<>(null);
    String appId, targetPackage;
    /**
     * manual makes check() report a "nothing found" result. pendingPermission and permissionAway
     * mean that install() asked for permission and the user went to Settings.
     */
    boolean manual, checking, downloading, cancelled, pendingPermission, permissionAway;
    /**
     * Set by check() to the accepted release JSON, or to null when nothing passed the checks or
     * the request failed.
     */
    JSONObject release;
    String pendingHash;
    /**
     * Written after a download passes all checks; install() verifies the stored APK against
     * pendingVersion again before starting the installer.
     */
    int pendingVersion;
    AlertDialog prompt, progress;

    UpdateClient(Application a) {
        app = a; targetPackage = app.getPackageName();
        // Any failure here, such as a missing asset, bad JSON, a missing key or an empty stream
        // where read() returns -1, falls back to the package name as appId.
        try (InputStream in = app.getAssets().open("ya5-updates.json")) {
            byte[] b = new byte[2048]; int n = in.read(b);
            appId = new JSONObject(new String(b, 0, n, "UTF-8")).getString("appId");
        } catch (Exception ignored) { appId = app.getPackageName(); }
        // Remove leftover update files older than one week
        File[] old = new File(app.getFilesDir(), "ya5-updates").listFiles();
        // The limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. listFiles() returns null when the
        // directory does not exist yet, for example on first run.
        if (old != null) for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 7L*24*60*60*1000) f.delete();
    }

    void attach(Activity a) { current = new WeakReference<>(a); }
    /**
     * Clears only when the same activity detaches, so a newer activity attached earlier is not
     * lost when an older one detaches late.
     */
    void detach(Activity a) { if (current.get() == a) current.clear(); }
    /**
     * Finishing or destroyed activities count as absent, so callers skip showing dialogs rather
     * than attach them to a dead window.
     */
    Activity activity() { Activity a = current.get(); return a == null || a.isFinishing() || a.isDestroyed() ? null : a; }

    void check() {
        // Runs at most one check, and never during a download; the flag is cleared on the main
        // thread once the result is posted.
        if (checking || downloading) return; checking = true;
        new Thread(() -> {
            JSONObject found = null;
            try {
                // The app parameter is only sent when the target package is this app itself.
                String q = "https://spieleabend.example/api/ya5/updates?package="
                    + URLEncoder.encode(targetPackage, "UTF-8") + (targetPackage.equals(app.getPackageName()) ? "&app=" + URLEncoder.encode(appId, "UTF-8") : "");
                // Goes through connection(), so the query and every redirect it follows must pass
                // the host check.
                HttpURLConnection c = connection(q);
                try {
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; InputStream in = c.getInputStream();
                        try {
                            // Bodies above 32,768 bytes throw, and the outer catch leaves found as
                            // null.
                            while ((n = in.read(b)) != -1) { if (o.size() + n > 32768) throw new IOException(); o.write(b, 0, n); }
                        } finally { if (in != null) in.close(); }
                        JSONObject j = new JSONObject(o.toString("UTF-8"));
                        // Throws when the target package is not installed, so nothing is offered
                        // in that case.
                        int installed = app.getPackageManager().getPackageInfo(targetPackage, 0).versionCode;
                        // To be accepted, the response must name the same package and a higher
                        // versionCode. Its size must be over 0 and under 536,870,912 bytes, its
                        // hash exactly 64 lowercase hex characters, and its download URL must pass
                        // allowed().
                        if (targetPackage.equals(j.getString("packageName")) && j.getInt("versionCode") > installed
                            && j.getLong("size") > 0 && j.getLong("size") < 512L*1024*1024
                            && j.getString("sha256").matches("[a-f0-9]{64}") && allowed(new URL(j.getString("url")))) found = j;
                    }
                } finally { c.disconnect(); }
            } catch (Exception ignored) {}
            final JSONObject result = found;
            ui.post(() -> {
                checking = false; release = result;
                // The prompt appears one second later and is shown through showUpdate(), which
                // drops it if no live activity exists then.
                if (result != null) ui.postDelayed(() -> showUpdate(result), 1000);
                else if (manual && activity() != null) dialog(activity(), "Update-Prüfung", "Kein neueres Update gefunden oder Update-Dienst nicht erreichbar.", "Schließen", ()->{}, "Zurück", ()->{});
            });
        }, "YA5-Update-Check").start();
    }

    boolean allowed(URL u) {
        String h = u.getHost(); return "https".equals(u.getProtocol()) && (u.getPort() == -1 || u.getPort() == 443) && (h.equals("home.example") || h.equals("mirror.example") || h.equals("spieleabend.example") || h.equals("apps-themen.example") || h.equals("mail.example") || h.equals("cal.example") || h.equals("downloads.example"));
    }

    // Follows redirects manually so that every hop is checked against the allowed hosts
    HttpURLConnection connection(String src) throws Exception {
        // Six requests at most: the original and up to five redirects. A sixth redirect response
        // falls out of the loop to the exception.
        for (int i = 0; i < 6; i++) {
            URL u = new URL(src); if (!allowed(u)) throw new IOException("Downloadadresse nicht erlaubt");
            HttpURLConnection c = (HttpURLConnection) u.openConnection(); c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setRequestProperty("Cache-Control", "no-cache"); c.setRequestProperty("Accept-Encoding", "identity");
            // Sends cookies from the WebView cookie store, so once ownerAccess() has stored access
            // cookies they go with these requests.
            String cookie = CookieManager.getInstance().getCookie(src); if (cookie != null) c.setRequestProperty("Cookie", cookie);
            // Non-redirect responses are returned still open; the caller reads the body and
            // disconnects.
            int code = c.getResponseCode(); if (code < 300 || code > 399) return c;
            // A relative Location is resolved against the current URL before the next pass checks
            // it; a missing Location is an error.
            String l = c.getHeaderField("Location"); c.disconnect(); if (l == null) throw new IOException(); src = new URL(u, l).toString();
        }
        throw new IOException("Zu viele Weiterleitungen");
    }

    void showUpdate(JSONObject j) {
        // Skips the prompt when no activity is live, a prompt is already showing or a download is
        // running.
        Activity a = activity(); if (a == null || (prompt != null && prompt.isShowing()) || downloading) return;
        try { String installed = app.getPackageManager().getPackageInfo(targetPackage, 0).versionName; prompt = dialog(a, "Update verfügbar",
            j.optString("name", "YA5") + "\nInstalliert: " + installed + "   →   Neu: " + j.getString("versionName") + "\n" + j.optString("displayDate", "") + "\n\n"
            + j.optString("notes", "Verbesserungen und Fehlerkorrekturen.") + "\n\nMöchtest du das Update jetzt installieren?", "Jetzt installieren", ()->download(j), "Später", ()->{});
        } catch (Exception ignored) {}
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 22 dp gives 44.5, which truncates to 44.
     */
    int dp(Activity a, int v) { return (int)(v * a.getResources().getDisplayMetrics().density + .5f); }
    AlertDialog dialog(Activity a, String title, String msg, String ok, Runnable okAction, String no, Runnable noAction) {
        // Each button runs its Runnable when clicked.
        AlertDialog d = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title).setMessage(msg).setPositiveButton(ok, (x,y)->okAction.run()).setNegativeButton(no,(x,y)->noAction.run()).create();
        d.setOnShowListener(x -> {
            Window w = d.getWindow(); if (w != null) {
                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF20354B, 0xFF101A29});
                bg.setCornerRadius(dp(a, 22)); bg.setStroke(dp(a, 1), 0xFF63809A); w.setBackgroundDrawable(bg); w.setDimAmount(.28f);
                // Width is the smaller of 650 dp and the screen width minus 40 dp; the
                // height wraps the content. For example, at density 2 on a 1920 px wide screen,
                // min(1300, 1840) = 1300 px.
                w.setLayout(Math.min(dp(a, 650), a.getResources().getDisplayMetrics().widthPixels - dp(a, 40)), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Focus highlight for D-pad navigation
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = d.getButton(which); b.setTextSize(17); b.setTextColor(0xFFF5F8FF); b.setPadding(dp(a,24),dp(a,12),dp(a,24),dp(a,12));
                GradientDrawable f = new GradientDrawable(); f.setCornerRadius(dp(a,12)); f.setColor(0xFF395774); f.setStroke(dp(a,2), Color.WHITE);
                b.setOnFocusChangeListener((v,s)->{ v.setBackground(s?f:null); v.setScaleX(s?1.035f:1f); v.setScaleY(s?1.035f:1f);});
            }
            // Initial focus on the positive button means a D-pad confirm press accepts by default.
            d.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus(); });
        d.show(); return d;
    }

    void download(JSONObject j) {
        // cancelled is reset here because a previous cancel leaves it true until the next
        // download.
        if (downloading) return; Activity a = activity(); if (a == null) return; cancelled = false; downloading = true;
        // "Im Hintergrund" only closes the dialog while the thread keeps going; "Abbrechen" sets
        // cancelled, which the read loop checks for each chunk.
        progress = dialog(a, "Update wird geladen", "Download wird vorbereitet …", "Im Hintergrund", ()->{}, "Abbrechen", ()->cancelled=true);
        new Thread(() -> {
            // Data goes to update.part and only becomes update.apk after every check, so install()
            // never sees a half-written file.
            File dir = new File(app.getFilesDir(), "ya5-updates"); dir.mkdirs(); File part = new File(dir,"update.part"), apk = new File(dir,"update.apk");
            try {
                HttpURLConnection c = connection(j.getString("url")); try {
                    // An authorization failure, or a non-APK reply for an owner-only release,
                    // opens the owner-access flow. Returning here still runs both finally blocks,
                    // so the connection is closed and downloading is reset.
                    int code = c.getResponseCode(); if ((code == 401 || code == 403 || (j.optBoolean("ownerOnly", false) && !c.getContentType().startsWith("application/vnd.android.package-archive")))) {
                        ui.post(()->ownerAccess(j)); return; }
                    if (code != HttpURLConnection.HTTP_OK || !c.getContentType().startsWith("application/vnd.android.package-archive")) throw new IOException("Die APK ist momentan nicht erreichbar.");
                    // Needs twice the APK size plus 10 MiB free; a 50 MiB APK requires 110 MiB.
                    long total = j.getLong("size"); if (dir.getUsableSpace() < total * 2 + 10L*1024*1024) throw new IOException("Zu wenig freier Speicher für das Update.");
                    MessageDigest d = MessageDigest.getInstance("SHA-256"); long read = 0, lastUi = 0;
                    InputStream in = c.getInputStream();
                    try (OutputStream out = new FileOutputStream(part)) {
                        byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) != -1) { if (cancelled) throw new InterruptedIOException(); read += n; if (read > total) throw new IOException("APK-Größe stimmt nicht."); out.write(b,0,n); d.update(b,0,n);
                            // Progress updates are limited to one every 300 ms. pct is derived
                            // from bytes: 25 MiB of 100 MiB gives 25 %.
                            long now = System.currentTimeMillis(); if (now - lastUi > 300) { int pct = (int)(read*100/total); ui.post(()->{ if (progress != null && progress.isShowing()) progress.setMessage(pct + " % geladen · " + j.optString("name","YA5")); }); lastUi = now; }
                        }
                    } finally { if (in != null) in.close(); }
                    // The byte count must equal the declared size exactly, and the lowercase hex
                    // digest must equal the declared hash.
                    if (read != total || !hex(d.digest()).equals(j.getString("sha256"))) throw new IOException("Download unvollständig. Bitte erneut versuchen.");
                    // The old update.apk must be deleted first, because renameTo() may fail when
                    // the target exists.
                    verify(part, j.getInt("versionCode")); if (apk.exists() && !apk.delete()) throw new IOException(); if (!part.renameTo(apk)) throw new IOException();
                    pendingVersion = j.getInt("versionCode"); pendingHash = j.getString("sha256"); ui.post(()->{ closeProgress(); install(); });
                } finally { c.disconnect(); }
            } catch (Exception e) {
                // The partial file is always removed on failure, including cancellation.
                part.delete();
                // No error dialog when the user cancelled; "Erneut versuchen" starts a fresh
                // download() of the same release.
                if (!cancelled) ui.post(()->{ closeProgress(); Activity x = activity(); if (x != null) dialog(x, "Update nicht installiert", e instanceof InterruptedIOException ? "Der Download wurde abgebrochen." : (e.getMessage()==null?"Keine Verbindung. Bitte später erneut versuchen.":e.getMessage()), "Erneut versuchen", ()->download(j), "Später", ()->{}); });
            } finally { ui.post(()->{ downloading = false; if (cancelled) closeProgress(); }); }
        }, "YA5-Update-Download").start();
    }
    /**
     * Safe to call repeatedly, since it nulls the field after dismissing.
     */
    void closeProgress(){ if (progress != null) progress.dismiss(); progress = null; }

    void ownerAccess(JSONObject j) {
        closeProgress(); Activity a = activity(); if (a == null) return;
        dialog(a, "Besitzerzugang erforderlich", "Bitte gib dieses Gerät einmal für deine private Testseite frei. Danach kannst du das Update hier herunterladen.", "Gerät freigeben", () -> {
            // JavaScript and DOM storage are enabled so the access page can run. A plain
            // WebViewClient keeps its navigation inside this WebView.
            WebView wv = new WebView(a); wv.getSettings().setJavaScriptEnabled(true); wv.getSettings().setDomStorageEnabled(true); wv.setWebViewClient(new WebViewClient());
            // Flushing writes the new cookies to storage before download() runs, so connection()
            // reads them from CookieManager and sends them.
            AlertDialog dlg = new AlertDialog.Builder(a).setTitle("YA5 · Besitzerzugang").setView(wv).setPositiveButton("Download erneut starten", (d,x)->{ CookieManager.getInstance().flush(); wv.destroy(); download(j); }).setNegativeButton("Später",(d,x)->wv.destroy()).setOnCancelListener(d->wv.destroy()).create();
            dlg.show();
            if (dlg.getWindow() != null) dlg.getWindow().setLayout((int)(a.getResources().getDisplayMetrics().widthPixels*.9), (int)(a.getResources().getDisplayMetrics().heightPixels*.9));
            wv.loadUrl(ORIGIN + "/spiele/test/");
        }, "Später", ()->{});
    }
    /**
     * x & 255 turns a signed byte into 0–255, so byte -1 becomes "ff" rather than a negative
     * value.
     */
    static String hex(byte[] b){ StringBuilder s = new StringBuilder(); for(byte x:b) s.append(String.format(Locale.US,"%02x", x & 255)); return s.toString(); }

    void verify(File f, int expected) throws Exception {
        PackageManager pm = app.getPackageManager(); PackageInfo installed = pm.getPackageInfo(targetPackage, PackageManager.GET_SIGNATURES);
        PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must be the same package, exactly the expected version and newer than what
        // is installed.
        if (archive == null || !installed.packageName.equals(archive.packageName) || archive.versionCode != expected || archive.versionCode <= installed.versionCode) throw new IOException("Das Update gehört nicht zu dieser App oder ist veraltet.");
        Set<String> oldSigs = new HashSet<>(), newSigs = new HashSet<>(); if (installed.signatures == null || archive.signatures == null) throw new IOException("Signatur fehlt.");
        for (Signature s : installed.signatures) oldSigs.add(s.toCharsString()); for (Signature s : archive.signatures) newSigs.add(s.toCharsString());
        // The sets of certificate strings must be non-empty and identical, not merely overlapping.
        if (oldSigs.isEmpty() || !oldSigs.equals(newSigs)) throw new IOException("Die Update-Signatur stimmt nicht mit der installierten App überein.");
    }

    void install() {
        // Nothing happens unless a verified update.apk from download() is still on disk.
        Activity a = activity(); if (a == null) return; File apk = new File(app.getFilesDir(), "ya5-updates/update.apk"); if (!apk.isFile()) return;
        try {
            // From API 26 each app needs the user's per-app permission to request installs. The
            // flags let resume() check again once the user returns from Settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.getPackageManager().canRequestPackageInstalls()) {
                pendingPermission = true; permissionAway = false; dialog(a, "Installation erlauben", "Erlaube dieser App einmal die Installation von Updates. Danach kannst du hier fortfahren.", "Einstellungen öffnen", ()->{
                    // If the settings screen cannot be opened, permissionAway is cleared and a
                    // dialog gives the manual menu path instead.
                    try { permissionAway = true; a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+app.getPackageName()))); } catch (Exception e) { permissionAway = false; dialog(a, "Fire-TV-Einstellungen", "Öffne Einstellungen → Mein Fire TV → Entwickleroptionen → Unbekannte Apps installieren und erlaube diese YA5-App.", "Erneut prüfen", ()->install(), "Später", ()->{}); }
                }, "Später", ()->pendingPermission=false); return;
            }
            // Verifies again because the file has waited on disk since the download.
            pendingPermission=false; permissionAway=false; verify(apk, pendingVersion);
            // The installer cannot read this app's private files directly, so the APK is offered
            // as a content URI under the package's ".ya5updates" authority.
            Uri uri = Uri.parse("content://" + app.getPackageName() + ".ya5updates/update.apk");
            // The read grant applies to the URI in the data and in the ClipData.
            Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.setClipData(ClipData.newRawUri("YA5 Update", uri)); a.startActivity(i);
        } catch (Exception e) { dialog(a, "Installation konnte nicht starten", e.getMessage()==null?"Bitte das Update später erneut versuchen.":e.getMessage(), "Erneut versuchen", ()->install(), "Später", ()->{}); }
    }

    // Called when returning from the install-permission settings screen
    void resume() { if (pendingPermission && permissionAway) { permissionAway = false; ui.postDelayed(()->{
        // Waits 500 ms after returning before checking the permission again; when it is still
        // missing, the user can retry or give up, and giving up clears pendingPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && app.getPackageManager().canRequestPackageInstalls()) install(); else { Activity a=activity(); if (a!=null) dialog(a, "Installation noch nicht erlaubt", "Die Freigabe wurde noch nicht erteilt.", "Erneut prüfen", ()->install(), "Später", ()->pendingPermission=false); }
    }, 500); } }
}
