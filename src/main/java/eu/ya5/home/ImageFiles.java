/*
 * Supports picking and importing images. It lists folders and image files by extension, with
 * directories first, and copies an input stream into a file under a byte limit.
 */
package eu.ya5.home;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ImageFiles {
    static boolean image(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg")
                || name.endsWith(".jpeg") || name.endsWith(".webp")
                || name.endsWith(".bmp") || name.endsWith(".gif"));
    }

    static File[] choices(File root) {
        File[] entries = root.listFiles();
        // listFiles returns null when root is not a readable directory, which gives an empty
        // array.
        if (entries == null) return new File[0];
        List<File> result = new ArrayList<>();
        // Hidden entries and the folder named "Android" are skipped.
        for (File item : entries) if (!item.getName().startsWith(".")
                && ((item.isDirectory() && !item.getName().equals("Android")) || image(item))) {
            result.add(item);
        }
        Collections.sort(result, new Comparator<File>() {
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result.toArray(new File[0]);
    }

    /** Copies the stream into the file up to the given limit; the file is deleted on any failure. */
    static void stage(InputStream source, File destination, long limitBytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[32_768];
            long total = 0;
            for (int read; (read = source.read(buffer)) != -1; ) {
                // The limit is checked before writing, so the file never holds more than
                // limitBytes; the size in the message is fixed text independent of limitBytes.
                total += read;
                if (total > limitBytes) throw new IOException("Das Bild ist zu groß (maximal 40 MB).");
                output.write(buffer, 0, read);
            }
            if (total == 0) throw new IOException("Die Datei ist leer.");
        } catch (Throwable error) {
            destination.delete();
            throw error;
        }
    }
}
