/*
 * Keeps a catalog of wallpaper and tile images that is downloaded from a server and cached under
 * the app's files directory, with a bundled asset catalog as the last fallback. The constructor
 * loads the bundled catalog, then the saved "previous" catalog, then lays the saved current
 * catalog over the bundled one. refresh downloads and validates a new catalog on a single
 * background thread, saves it together with a bridge of older entries whose files exist, and swaps
 * both lists. openImage serves a size-matching cached file from the current list, then from the
 * previous list, then the bundled asset. fetch downloads one image and checks its size, SHA-256
 * and pixel dimensions before moving it into place. One instance is registered per Context, and
 * close stops all further work.
 */
package eu.ya5.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArtworkCatalog {
    static final String ORIGIN = "https://art-catalog.example";
    static final String ENDPOINT = ORIGIN + "/art-catalog/native.json";
    /**
     * Weak keys let the static open method find the catalog for a Context without keeping that
     * Context alive; close also removes the mapping.
     */
    static final WeakHashMap<Context, ArtworkCatalog> INSTANCES = new WeakHashMap<>();

    final Activity activity;
    final Handler ui = new Handler();
    final ExecutorService network = Executors.newSingleThreadExecutor();
    final File directory;
    final Runnable changed;
    /**
     * Replaced as a whole by unmodifiable lists and never changed in place, so a reader on any
     * thread sees one complete catalog.
     */
    volatile List<JSONObject> entries = Collections.emptyList();
    /**
     * Entries from the catalog before the last swap whose image files were on disk at that time,
     * used as a fallback until the new files arrive.
     */
    volatile List<JSONObject> previous = Collections.emptyList();
    /**
     * SHA-256 values of downloads that are queued or running; add returns false for a duplicate,
     * and cleanup spares these files.
     */
    final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Time of the last failed download per SHA-256, which starts fetch's 30 s back-off.
     */
    final Map<String, Long> retry = new ConcurrentHashMap<>();
    volatile String status = "Bilder werden bei Bedarf geladen";
    volatile boolean refreshing;
    volatile long lastCheck;
    volatile boolean closed;
    final ArrayList<Runnable> observers = new ArrayList<>();
    /**
     * Posted on the ui handler; observers are run over a copy so one can unobserve itself while
     * running.
     */
    final Runnable notifyChange = new Runnable() {
        public void run() {
            if (!closed && !activity.isDestroyed()) changed.run();
            for (Runnable observer : new ArrayList<>(observers)) observer.run();
        }
    };

    /**
     * The order matters: the bundled catalog loads first so the saved catalog can be merged over
     * it. A failed step keeps the earlier value, so an unreadable catalog.json leaves the bundled
     * entries in place.
     */
    ArtworkCatalog(Activity activity, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        directory = new File(activity.getFilesDir(), "art-catalog");
        directory.mkdirs();
        INSTANCES.put(activity, this);
        try {
            InputStream in = activity.getAssets().open("catalog-default.json");
            entries = parse(read(in, 2 * 1024 * 1024));
        } catch (Exception ignored) {}
        try {
            InputStream in = new FileInputStream(new File(directory, "previous.json"));
            previous = parse(read(in, 2 * 1024 * 1024));
        } catch (Exception ignored) {}
        try {
            InputStream in = new FileInputStream(new File(directory, "catalog.json"));
            entries = withBundledEntries(entries, parse(read(in, 2 * 1024 * 1024)));
        } catch (Exception ignored) {}
    }

    void observe(Runnable observer) {
        observers.add(observer);
    }

    void unobserve(Runnable observer) {
        observers.remove(observer);
    }

    /**
     * Merges by logical name, and a key present in both lists keeps its fallback position but
     * takes the current value. Example: fallback [a, b] and current [b', c] give [a, b', c].
     */
    static List<JSONObject> withBundledEntries(List<JSONObject> fallback, List<JSONObject> current) {
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        for (JSONObject entry : fallback) merged.put(entry.optString("logical"), entry);
        for (JSONObject entry : current) merged.put(entry.optString("logical"), entry);
        return Collections.unmodifiableList(new ArrayList<>(merged.values()));
    }

    static ArtworkCatalog get(Context context) { return INSTANCES.get(context); }

    /**
     * With no catalog registered for the context, the path is read straight from the assets.
     */
    static InputStream open(Context context, String path) throws IOException {
        ArtworkCatalog catalog = get(context);
        return catalog == null ? context.getAssets().open(path) : catalog.openImage(path);
    }

    JSONObject find(String logical, List<JSONObject> items) {
        for (JSONObject item : items) if (logical.equals(item.optString("logical"))) return item;
        return null;
    }

    File file(JSONObject item) { return new File(directory, item.optString("sha256") + ".webp"); }

    /**
     * Only the length is compared here, because fetch checked the hash before storing the file. A
     * missing current file queues a download and falls through, so the caller gets the previous
     * image or the bundled asset meanwhile.
     */
    InputStream openImage(String logical) throws IOException {
        JSONObject item = find(logical, entries);
        if (item != null) {
            File file = file(item);
            if (file.isFile() && file.length() == item.optLong("size")) return new FileInputStream(file);
            fetch(item);
        }
        item = find(logical, previous);
        if (item != null) {
            File file = file(item);
            if (file.isFile() && file.length() == item.optLong("size")) return new FileInputStream(file);
        }
        return activity.getAssets().open(logical);
    }

    /**
     * Closes the input in every case and throws as soon as the total would exceed max. Example:
     * with max 2 MiB (2097152) and 2097000 bytes already read, a further 8192-byte read throws.
     */
    static String read(InputStream input, int max) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (out.size() + n > max) throw new IOException("Katalog zu groß");
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    /**
     * Entries of any other kind are skipped, but one invalid wallpaper or tile rejects the whole
     * catalog, and so does a catalog left with no accepted entries.
     */
    static List<JSONObject> parse(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        if (root.getInt("format") != 1) throw new IOException("Katalogformat unbekannt");
        JSONArray raw = root.getJSONArray("entries");
        if (raw.length() > 5000) throw new IOException("Zu viele Bilder");
        ArrayList<JSONObject> result = new ArrayList<>();
        HashSet<String> logicals = new HashSet<>();
        HashSet<String> ids = new HashSet<>();
        HashSet<String> iptv = new HashSet<>();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.getJSONObject(i);
            String kind = item.optString("kind");
            if (!"wallpaper".equals(kind) && !"tile".equals(kind)) continue;
            String logical = item.getString("logical");
            String sha = item.getString("sha256");
            String type = item.getString("kind");
            long size = item.getLong("size");
            int width = item.getInt("width"), height = item.getInt("height");
            // Requires a 64-character lowercase hex hash, a path built exactly from that hash, a
            // unique logical name, 1 byte to 12 MiB, and sides of 1 to 8192 with at most
            // 20,000,000 pixels. Example: 5000×4000 is exactly 20,000,000 and passes, while
            // 8192×4096 is 33,554,432 and fails.
            if (!sha.matches("[a-f0-9]{64}") || !item.getString("path").equals("/art-catalog/files/" + sha + ".webp") ||
                !logical.matches("(tiles|wallpapers)/[a-z0-9-]+\\.webp") || !logicals.add(logical) || size < 1 ||
                size > 12L * 1024 * 1024 || width < 1 || height < 1 || width > 8192 || height > 8192 ||
                (long) width * height > 20_000_000L || item.getString("name").length() > 100)
                throw new IOException("Ungültiger Bildeintrag");
            // A tile's logical name must be built from its slug, and it may have at most 30
            // aliases.
            if (type.equals("tile")) {
                if (!logical.equals("tiles/" + item.getString("slug") + ".webp") || item.getJSONArray("aliases").length() > 30)
                    throw new IOException("Ungültige Kachel");
            } else if (type.equals("wallpaper")) {
                // id must be 8 to 999 outside 16 to 32, and iptvId 1 to 999; both must be unique
                // among wallpapers because names uses them as array indexes.
                int id = item.getInt("id"), iptvId = item.getInt("iptvId");
                if (id < 8 || id > 999 || id == 20 || id >= 16 && id <= 32 || iptvId < 1 || iptvId > 999 ||
                    !ids.add(id + "") || !iptv.add(iptvId + "") || !logical.startsWith("wallpapers/"))
                    throw new IOException("Ungültiger Hintergrund");
            } else throw new IOException("Unbekannter Bildtyp");
            result.add(item);
        }
        if (result.isEmpty()) throw new IOException("Leerer Katalog");
        return Collections.unmodifiableList(result);
    }

    /**
     * getResponseCode sends the request. Redirects are not followed, so any status other than 200,
     * 3xx included, throws. The caller must disconnect the returned connection.
     */
    HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Bildserver nicht erreichbar");
        }
        return connection;
    }

    /**
     * The synchronized check and set of refreshing lets only one refresh run at a time. Unless
     * forced, checks are at least 15 minutes apart, and refreshing is cleared in the task's
     * finally block.
     */
    synchronized void refresh(boolean force) {
        long now = System.currentTimeMillis();
        if (closed || refreshing || !force && now - lastCheck < 15 * 60_000) return;
        refreshing = true;
        lastCheck = now;
        network.execute(new Runnable() { public void run() {
            HttpURLConnection connection = null;
            try {
                connection = connect("/art-catalog/native.json");
                String text = read(connection.getInputStream(), 2 * 1024 * 1024);
                List<JSONObject> parsed = parse(text);
                File catalogFile = new File(directory, "catalog.json");
                // When nothing is saved yet, the download is compared with the bundled catalog.
                // Equal text means no rewrite, no list swap and no notification.
                InputStream fallback = catalogFile.isFile() ? new FileInputStream(catalogFile) : activity.getAssets().open("catalog-default.json");
                if (!read(fallback, 2 * 1024 * 1024).equals(text)) {
                    // Keep the images already on disk as a fallback until the new ones are downloaded
                    ArrayList<JSONObject> bridge = new ArrayList<>();
                    // For each incoming logical name, the current entry is kept if its file
                    // exists, otherwise a previous entry with an existing file, so every name in
                    // the new catalog can still show a stored image until its own file is
                    // downloaded.
                    for (JSONObject incoming : parsed) {
                        JSONObject usable = find(incoming.optString("logical"), entries);
                        if (usable == null || !file(usable).isFile()) {
                            JSONObject old = find(incoming.optString("logical"), previous);
                            if (old != null && file(old).isFile()) usable = old;
                        }
                        if (usable != null) bridge.add(usable);
                    }
                    // previous.json is written before catalog.json, and both lists are set before
                    // cleanup, so cleanup keeps files that the new entries or the bridge refer to.
                    String previousText = new JSONObject().put("format", 1).put("entries", new JSONArray(bridge)).toString();
                    write(new File(directory, "previous.json"), previousText);
                    write(catalogFile, text);
                    previous = Collections.unmodifiableList(bridge);
                    entries = parsed;
                    cleanup();
                    notifyChanged();
                }
                status = "Gemeinsamer YA5-Katalog aktuell";
                // Tiles are prefetched after every successful check. Wallpapers are downloaded
                // only through openImage or offline.
                for (JSONObject item : entries) if ("tile".equals(item.optString("kind"))) fetch(item);
            } catch (Exception ignored) {
                status = "Katalogabruf fehlgeschlagen · gespeicherte Bilder bleiben verfügbar";
                // Moves the last check 10 minutes back, so a non-forced refresh is allowed again
                // after 5 more minutes instead of 15.
                lastCheck = System.currentTimeMillis() - 10 * 60_000;
            } finally {
                if (connection != null) connection.disconnect();
                refreshing = false;
            }
        }});
    }

    /**
     * The temporary file sits in the target's directory and is synced before the rename, so the
     * target holds either its old content or the complete new text. After a successful rename the
     * delete in finally has nothing to remove.
     */
    static void write(File target, String text) throws IOException {
        File temporary = File.createTempFile("catalog-", ".tmp", target.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(text.getBytes("UTF-8"));
                out.getFD().sync();
            }
            if (!temporary.renameTo(target)) throw new IOException("Katalog konnte nicht gespeichert werden");
        } finally {
            temporary.delete();
        }
    }

    /**
     * Several changes within 300 ms are merged into one run of notifyChange.
     */
    void notifyChanged() {
        ui.removeCallbacks(notifyChange);
        ui.postDelayed(notifyChange, 300);
    }

    void fetch(final JSONObject item) {
        final String sha = item.optString("sha256"); final Long failed = retry.get(sha);
        // Skip images already stored, recently failed (30 s back-off) or already queued
        if (closed || file(item).isFile() && file(item).length() == item.optLong("size") ||
            System.currentTimeMillis() - (failed != null ? failed : 0) < 30_000 || !pending.add(sha)) return;
        network.execute(new Runnable() { public void run() {
            HttpURLConnection connection = null;
            File temporary = null;
            try {
                // Checked again because the task can start after close.
                if (closed) return;
                connection = connect(item.getString("path"));
                temporary = File.createTempFile("image-", ".tmp", directory);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                byte[] buffer = new byte[16384];
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temporary)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        total += n;
                        // Stops as soon as the body exceeds the declared size, so an oversized
                        // body is not written out in full.
                        if (total > item.getLong("size")) throw new IOException("Bild zu groß");
                        digest.update(buffer, 0, n);
                        out.write(buffer, 0, n);
                    }
                    out.getFD().sync();
                }
                StringBuilder hash = new StringBuilder();
                // Lowercase hex, matching the pattern parse requires for sha256.
                for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
                if (total != item.getLong("size") || !sha.equals(hash.toString())) throw new IOException("Bild unvollständig");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Decodes only the bounds; a file that cannot be decoded leaves the sizes at -1
                // and fails the check.
                BitmapFactory.decodeFile(temporary.getPath(), options);
                if (options.outWidth != item.getInt("width") || options.outHeight != item.getInt("height"))
                    throw new IOException("Bildmaß ungültig");
                if (!temporary.renameTo(file(item))) throw new IOException("Bild konnte nicht gespeichert werden");
                retry.remove(sha);
                notifyChanged();
            } catch (Exception ignored) {
                // Starts the 30 s back-off for this hash.
                retry.put(sha, System.currentTimeMillis());
            } finally {
                if (connection != null) connection.disconnect();
                if (temporary != null) temporary.delete();
                // Removed last so a later fetch of the same hash can be queued.
                pending.remove(sha);
            }
        }});
    }

    /**
     * Queues every current entry, subject to fetch's skip rules.
     */
    void offline() {
        for (JSONObject item : entries) fetch(item);
        status = "Bilder werden für die Offline-Nutzung gespeichert";
    }

    /**
     * Deletes only hash-named .webp files that neither list refers to and that are not being
     * downloaded. Catalog JSON and temporary files do not match the pattern.
     */
    void cleanup() {
        HashSet<String> keep = new HashSet<>();
        for (JSONObject item : entries) keep.add(item.optString("sha256") + ".webp");
        for (JSONObject item : previous) keep.add(item.optString("sha256") + ".webp");
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) if (file.getName().matches("[a-f0-9]{64}\\.webp") && !keep.contains(file.getName()) &&
            !pending.contains(file.getName().substring(0, 64))) file.delete();
    }

    /**
     * Counts files that are present without checking their size.
     */
    int cached() {
        int count = 0;
        for (JSONObject item : entries) if (file(item).isFile()) count++;
        return count;
    }

    /**
     * closed is set first so queued tasks and notifyChange stop early; shutdownNow discards queued
     * tasks and interrupts the running one.
     */
    void close() {
        closed = true;
        network.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        observers.clear();
        INSTANCES.remove(activity);
    }

    /**
     * Returns the logical name of the wallpaper whose id, or iptvId when iptvIds is set, equals
     * position, or null if none matches.
     */
    String wallpaper(int position, boolean iptvIds) {
        for (JSONObject item : entries) if ("wallpaper".equals(item.optString("kind")) &&
            item.optInt(iptvIds ? "iptvId" : "id") == position) return item.optString("logical");
        return null;
    }

    /**
     * ids index the array directly, while iptvIds are 1-based and stored at iptvId-1. Example:
     * with 10 fallback names, id 40 gives 41 slots and sets names[40], and iptvId 12 sets
     * names[11]. Null slots are given a numbered default name.
     */
    String[] names(String[] fallback, boolean iptvIds) {
        int count = fallback.length;
        for (JSONObject item : entries) if ("wallpaper".equals(item.optString("kind")))
            count = Math.max(count, item.optInt(iptvIds ? "iptvId" : "id") + (iptvIds ? 0 : 1));
        String[] names = Arrays.copyOf(fallback, count);
        for (int i = 0; i < names.length; i++) if (names[i] == null) names[i] = "Hintergrund " + (iptvIds ? i + 1 : i);
        for (JSONObject item : entries) if ("wallpaper".equals(item.optString("kind")))
            names[item.optInt(iptvIds ? "iptvId" : "id") - (iptvIds ? 1 : 0)] = item.optString("name");
        return names;
    }
}
