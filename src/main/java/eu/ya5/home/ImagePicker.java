/*
 * Lets the user choose an image for one preference key, from the bundled tile catalogue, from
 * folders on device storage, or from the system document picker. The TvMenu dialogs chain into
 * each other: menu() leads to gallery(), storage() then roots() then browse(), or system(). A
 * chosen image goes through confirm(), which shows a 160-pixel preview, and then through
 * importImage(). Catalogue assets are stored as an "art:" reference. Files are instead copied,
 * downsampled and re-encoded as PNG on a worker thread, and the preference is updated on the UI
 * thread. The busy flag keeps a second file import from starting while one is still running.
 */
package eu.ya5.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Image chooser for one tile or background slot.
 *
 * <p>Images come from the tile catalogue, from folders on the device storage
 * and readable volumes under "/storage", or from the system document picker.
 * Picked files are validated and converted to PNG in the private
 * "custom-images" directory before the setting is stored.</p>
 */
@SuppressWarnings("deprecation")
final class ImagePicker
{
    /**
     * Request code sent with the READ_EXTERNAL_STORAGE request in storage(); permission(boolean)
     * handles the outcome.
     */
    static final int STORAGE_REQUEST = 73;

    final MainActivity activity;
    /**
     * Preference key that receives the result. A key starting with "image:" is treated as a tile
     * slot, which sets the dialog title and a 2048-pixel decode limit. Any other key gets the
     * background title and a 4096-pixel limit.
     */
    final String key;
    /**
     * Volatile because the UI thread sets it and the import worker thread clears it.
     */
    volatile boolean busy = false;

    ImagePicker(MainActivity activity, String key)
    {
        this.activity = activity;
        this.key = key;
    }

    void menu()
    {
        new TvMenu.Builder(activity)
                .setTitle(key.startsWith("image:") ? "Kachelbild auswählen"
                                                   : "Hintergrundbild auswählen")
                .setItems(new String[]{
                                "YA5-Kachelgalerie\nGemeinsamer Online-Katalog mit Offline-Vorschau",
                                "Bilder auf dem Stick\nDownloads, Downloader und Bildordner öffnen",
                                "Android-Bildauswahl\nOptional einen installierten Dateiauswähler nutzen"
                        },
                        (dialog, which) -> {
                            // Index order matches the three items above: 0 is the gallery, 1 is
                            // storage folders, and anything else is the system picker.
                            if (which == 0) gallery();
                            else if (which == 1) storage();
                            else system();
                        })
                .setNegativeButton("Zurück", null).show();
    }

    void gallery()
    {
        // Every catalogue thumbnail is decoded synchronously at up to 160 pixels before the menu
        // opens. An entry whose asset fails to decode gets a null image.
        TileCatalog.Entry[] entries = TileCatalog.ENTRIES;
        String[] names = new String[entries.length];
        Drawable[] images = new Drawable[entries.length];
        for (int i = 0; i < entries.length; i++)
        {
            names[i] = entries[i].name;
            images[i] = thumbnail("tiles/" + entries[i].slug + ".webp", null);
        }
        new TvMenu.Builder(activity).setTitle("YA5-Kachelgalerie")
                .setItems(names, (dialog, which) -> confirm(entries[which].name,
                        "tiles/" + entries[which].slug + ".webp", null,
                        this::gallery))
                .setImages(images).setNegativeButton("Zurück", back()).show();
    }

    void storage()
    {
        // Without the permission this only sends the request and returns. The folder list then
        // opens only when permission(true) is called.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            return;
        }
        roots();
    }

    void permission(boolean granted)
    {
        if (granted)
        {
            roots();
            return;
        }
        new TvMenu.Builder(activity)
                .setTitle("Bildzugriff nicht erlaubt")
                .setMessage("Für eigene Bilder aus Downloads braucht YA5 OS die Leseberechtigung. "
                        + "Die YA5-Kachelgalerie funktioniert weiterhin ohne diese Freigabe.")
                .setItems(new String[]{"YA5-Kachelgalerie", "Zugriff erneut anfragen",
                                "App-Berechtigungen öffnen"},
                        (dialog, which) -> {
                            if (which == 0) gallery();
                            else if (which == 1) storage();
                            else
                            {
                                try
                                {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName()));
                                    activity.startActivity(intent);
                                }
                                catch (Exception exception)
                                {
                                    // Falls back to the activity's general settings screen if the
                                    // app details screen cannot be opened.
                                    activity.fireSettings();
                                }
                            }
                        })
                .setNegativeButton("Zurück", back()).show();
    }

    /**
     * The five fixed folders must stay in this order, because the labels below are chosen by index
     * 0 to 4. Volumes from /storage are appended from index 5 on and labelled with their directory
     * name. A fixed folder is listed even if it does not exist; its second line then says it has
     * no files yet.
     */
    void roots()
    {
        ArrayList<File> folders = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        folders.add(new File(primary, "Download"));
        folders.add(new File(primary, "Downloader"));
        folders.add(new File(primary, "Pictures"));
        folders.add(new File(primary, "DCIM"));
        folders.add(primary);
        // Add readable volumes under /storage, skipping the "emulated" and
        // "self" aliases of the internal storage.
        File[] externals = new File("/storage").listFiles();
        if (externals != null) for (File folder : externals)
            if (folder.isDirectory() && folder.canRead()
                    && !folder.getName().equals("emulated")
                    && !folder.getName().equals("self"))
                folders.add(folder);
        // For example, index 0 becomes "Downloads\nOrdner öffnen" when the Download folder exists.
        String[] names = new String[folders.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = (i == 0 ? "Downloads" : i == 1 ? "Downloader"
                    : i == 2 ? "Bilder" : i == 3 ? "Kamera / DCIM"
                    : i == 4 ? "Interner Speicher"
                    : "USB / Speicher: " + folders.get(i).getName())
                    + "\n" + (folders.get(i).isDirectory() ? "Ordner öffnen"
                    : "Noch keine Dateien in diesem Ordner");
        new TvMenu.Builder(activity).setTitle("Bilder auf dem Stick")
                .setItems(names, (dialog, which) -> browse(folders.get(which),
                        folders.get(which)))
                .setNegativeButton("Zurück", back()).show();
    }

    /**
     * Passes root along so that the back button walks up one folder at a time and returns to
     * roots() at the chosen top folder. For example, with root Download and folder Download/a,
     * back opens Download; pressing back again at Download opens the folder list.
     */
    void browse(File folder, File root)
    {
        File[] files = ImageFiles.choices(folder);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName()
                    + (files[i].isDirectory() ? "\nOrdner öffnen" : "\nBild ansehen");
        TvMenu.Builder builder = new TvMenu.Builder(activity)
                .setTitle("Bilder · " + folder.getName());
        if (files.length == 0)
            builder.setMessage("Hier wurden keine lesbaren Bilder gefunden. Unterstützt: "
                    + "PNG, JPG, WEBP, BMP und GIF. Lade dein Bild beispielsweise mit "
                    + "YA5 WEB oder Downloader in den Download-Ordner.");
        else builder.setItems(names, (dialog, which) -> {
            File file = files[which];
            // Subfolders keep the same root, so going back never climbs above the folder first
            // chosen.
            if (file.isDirectory()) browse(file, root);
            else confirm(file.getName(), null, Uri.fromFile(file),
                    () -> browse(folder, root));
        });
        builder.setNegativeButton(folder.equals(root) ? "Ordnerauswahl"
                : "Übergeordneter Ordner", (dialog, which) -> {
            // The getParentFile() null check covers a filesystem root, which has no parent to
            // climb to.
            if (folder.equals(root) || folder.getParentFile() == null) roots();
            else browse(folder.getParentFile(), root);
        }).show();
    }

    /**
     * The asset name takes precedence; the Uri is used only when assetName is null.
     */
    InputStream open(String assetName, Uri uri) throws IOException
    {
        return assetName != null ? ArtworkCatalog.open(activity, assetName)
                : activity.getContentResolver().openInputStream(uri);
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes the pixels with a
     * sample size. The stream is opened again for each pass because each one consumes it.
     */
    Bitmap decode(String assetName, Uri uri, int maxSize) throws IOException
    {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = open(assetName, uri))
        {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // A stream BitmapFactory cannot parse leaves the bounds non-positive, so it is rejected
        // here, as are images with a side over 32768 pixels.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 32768 || bounds.outHeight > 32768)
            throw new IOException("Die Datei ist kein unterstütztes Bild.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling means the sample size alone sets the output size.
        options.inScaled = false;
        // Smallest power-of-two sample size that fits the longer side into maxSize.
        int sample = 1;
        // For example, a 5000x3000 image with maxSize 2048 gives 5000/1 > 2048, then 5000/2 = 2500
        // > 2048, then 5000/4 = 1250. So sample is 4 and the decode is about 1250x750. The longer
        // side can end up as little as half of maxSize.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSize)
            sample *= 2;
        options.inSampleSize = sample;
        try (InputStream stream = open(assetName, uri))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null)
                throw new IOException("Das Bild konnte nicht gelesen werden.");
            return bitmap;
        }
    }

    Drawable thumbnail(String assetName, Uri uri)
    {
        try
        {
            // Any failure, including a non-image file, results in null instead of an exception.
            // Callers treat null as unreadable.
            return new BitmapDrawable(activity.getResources(), decode(assetName, uri, 160));
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    void confirm(String name, String assetName, Uri uri, Runnable previous)
    {
        Drawable preview = thumbnail(assetName, uri);
        // For a catalogue asset, a failed preview is reported as still loading, because the asset
        // is opened through ArtworkCatalog. In both cases the user is returned to the previous
        // menu.
        if (preview == null)
        {
            activity.toast(assetName != null
                    ? "Bild wird geladen. Bitte gleich noch einmal auswählen."
                    : "Dieses Bild konnte nicht gelesen werden.");
            previous.run();
            return;
        }
        ImageView image = new ImageView(activity);
        image.setImageDrawable(preview);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        new TvMenu.Builder(activity).setTitle("Bild übernehmen?").setMessage(name)
                .setView(image).setViewHeight(160)
                .setPositiveButton("Übernehmen", (dialog, which) -> importImage(assetName, uri))
                .setNegativeButton("Zurück", (dialog, which) -> previous.run()).show();
    }

    void system()
    {
        try
        {
            // Asks for an openable image document with read permission, using request code 42. If
            // no activity handles the intent, or the start is refused, the fallback menu below
            // appears instead.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 42);
        }
        catch (ActivityNotFoundException | SecurityException exception)
        {
            new TvMenu.Builder(activity)
                    .setTitle("Eigene Bildauswahl verwenden")
                    .setMessage("Auf diesem Fire TV ist kein Android-Dateiauswähler installiert. "
                            + "Verwende die eingebaute YA5-Kachelgalerie oder Bilder auf dem Stick.")
                    .setItems(new String[]{"YA5-Kachelgalerie", "Bilder auf dem Stick"},
                            (dialog, which) -> { if (which == 0) gallery(); else storage(); })
                    .setNegativeButton("Zurück", back()).show();
        }
    }

    void importImage(String assetName, Uri uri)
    {
        if (assetName != null)
        {
            // Catalogue images are not copied; the preference stores the asset path behind an
            // "art:" prefix. This path also skips the busy check and the worker thread.
            activity.p.edit().putString(key, "art:" + assetName).apply();
            // When the key is the theme's custom background key, "bg" is also saved as 20 and
            // wallpaperKey is reset to -1, the same as after a file import.
            if (key.equals(UiTheme.key(activity, "customBg")))
            {
                activity.save("bg", 20);
                activity.wallpaperKey = -1;
            }
            activity.show();
            activity.toast("Katalogbild übernommen. Änderungen werden automatisch geladen.");
            return;
        }
        // Ignores a second file import while one is running; busy is cleared in the worker's
        // finally block.
        if (busy) return;
        busy = true;
        activity.toast("Bild wird übernommen …");
        new Thread(() -> {
            File raw = null;
            File converted = null;
            Bitmap bitmap = null;
            try
            {
                // Created on demand. The same directory later decides which old files may be
                // deleted.
                File dir = new File(activity.getFilesDir(), "custom-images");
                if (!dir.exists() && !dir.mkdirs())
                    throw new IOException("Bildordner konnte nicht erstellt werden.");
                raw = File.createTempFile("import-", ".tmp", dir);
                try (InputStream stream = open(assetName, uri))
                {
                    // Copies the source into a private temporary file, passing a limit of 40 MiB
                    // (41943040 bytes). Decoding then works on this local copy, which can be
                    // opened twice.
                    ImageFiles.stage(stream, raw, 40L * 1024L * 1024L);
                }
                int requested = key.startsWith("image:") ? 2048 : 4096;
                bitmap = decode(null, Uri.fromFile(raw), requested);
                converted = File.createTempFile("image-", ".png", dir);
                try (FileOutputStream stream = new FileOutputStream(converted))
                {
                    // PNG is lossless, so the quality value of 100 has no effect. A false return
                    // is turned into an IOException.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
                        throw new IOException("Bild konnte nicht gespeichert werden.");
                }
                String value = Uri.fromFile(converted).toString();
                // The preference write, the background settings and the deletion of the old file
                // run together on the UI thread, after the new file is complete.
                activity.runOnUiThread(() -> {
                    String old = activity.p.getString(key, "");
                    activity.p.edit().putString(key, value).apply();
                    if (key.equals(UiTheme.key(activity, "customBg")))
                    {
                        activity.save("bg", 20);
                        activity.wallpaperKey = -1;
                    }
                    try
                    {
                        // Deletes the previous image only if it is a file: URI whose canonical
                        // parent is the custom-images directory. Files stored anywhere else are
                        // never deleted, and any failure while checking is ignored.
                        if (old.startsWith("file:"))
                        {
                            File stored = new File(Uri.parse(old).getPath());
                            if (stored.getCanonicalFile().getParentFile().equals(
                                    new File(activity.getFilesDir(),
                                            "custom-images").getCanonicalFile()))
                                stored.delete();
                        }
                    }
                    catch (Exception ignored) { }
                    activity.show();
                    activity.toast("Bild übernommen.");
                });
            }
            catch (Exception exception)
            {
                // Removes a partly written PNG. The staged raw copy is removed in finally, and the
                // menu reopens so the user can try again.
                if (converted != null) converted.delete();
                activity.runOnUiThread(() -> {
                    activity.toast(exception.getMessage() == null
                            ? "Das Bild konnte nicht übernommen werden."
                            : exception.getMessage());
                    menu();
                });
            }
            catch (Error error)
            {
                if (converted != null) converted.delete();
                throw error;
            }
            finally
            {
                if (raw != null) raw.delete();
                if (bitmap != null) bitmap.recycle();
                // Cleared on every outcome, so a new import can start afterwards.
                busy = false;
            }
        }, "YA5-Bildimport").start();
    }

    /**
     * Shared back action for the submenus, which returns to the main choice menu.
     */
    DialogInterface.OnClickListener back()
    {
        return (dialog, which) -> menu();
    }
}
