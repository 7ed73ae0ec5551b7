/*
 * Serves the verified update download (files/ya5-updates/update.apk, written by UpdateClient) to
 * the system installer as content://<package>.ya5updates/update.apk, read-only. The installer
 * gets read access through the URI grant in UpdateClient.install().
 */
package eu.ya5.updates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Both the URI and the requested mode are ignored beyond the check below, so every caller gets the
 * same single file.
 */
public final class UpdateFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is checked, so any URI ending in update.apk maps to the one
        // download file; every other URI fails with FileNotFoundException.
        if (!"update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode the caller asked for; if no download exists,
        // the open throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "ya5-updates/update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI reports the APK MIME type so the installer treats the stream as a package.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    /**
     * No rows are served and the write methods change nothing and report zero rows; only openFile
     * gives access.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
