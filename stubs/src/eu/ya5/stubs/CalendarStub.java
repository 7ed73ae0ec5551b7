/*
 * Stand-in for the calendar app's provider content://eu.ya5.cal.next/next, which the launcher's
 * appointment label reads: one row (start in ms, title) with the earliest appointment after now
 * from stubs/data/calendar/appointments.tsv ("yyyy-MM-dd HH:mm<TAB>title", local time), or no row.
 * Tests register it with Robolectric.setupContentProvider(CalendarStub.class, "eu.ya5.cal.next").
 */
package eu.ya5.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class CalendarStub extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"start", "title"});
        long now = System.currentTimeMillis(), best = Long.MAX_VALUE; String title = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("ya5.stubs.data", "stubs/data"), "calendar", "appointments.tsv"), StandardCharsets.UTF_8)) {
                String[] parts = line.split("\t", 2);
                if (parts.length < 2) continue;
                long start = format.parse(parts[0]).getTime();
                if (start > now && start < best) { best = start; title = parts[1]; }
            }
        } catch (Exception unreadable) { throw new IllegalStateException(unreadable); }
        if (title != null) cursor.addRow(new Object[]{best, title});
        return cursor;
    }
    @Override public String getType(Uri uri) { return "vnd.android.cursor.item/vnd.eu.ya5.cal.next"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
