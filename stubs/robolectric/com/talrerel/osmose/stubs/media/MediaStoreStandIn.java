/*
 * STAND-IN for the phone's media store (MediaStore's provider, authority "media") and its media
 * scanner, which Robolectric's host has not: Robolectric's own media provider deletes one entry by its
 * id only (a delete on a collection, as the photo panel's "_data=?" on the images, throws
 * SecurityException), and its media scanner indexes nothing. Robolectric shadows, on Robolectric's:
 * - the content resolver hands the media store's uris to the store, a table of files (_id, _data,
 *   _display_name, mime_type) in an in-memory SQLite database that lasts as long as the run's
 *   Application: query and delete take their selection, on a collection or on one entry's uri; other
 *   authorities are Robolectric's;
 * - MediaScannerConnection.scanFile (Scanner) puts each file it is handed in the store, then hands the
 *   listener its uri, as a phone's scanner does with a new picture.
 * Registered for every Robolectric run of the project in src/test/resources/robolectric.properties.
 */
package com.talrerel.osmose.stubs.media;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@Implements(ContentResolver.class)
public class MediaStoreStandIn extends ShadowContentResolver {

    private static Application storedFor;
    private static SQLiteDatabase files;

    /** The run's store: a new Application (a new run) starts with an empty one. */
    private static synchronized SQLiteDatabase files() {
        if (storedFor != RuntimeEnvironment.getApplication()) {
            storedFor = RuntimeEnvironment.getApplication();
            files = SQLiteDatabase.create(null);
            files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " mime_type TEXT)");
        }
        return files;
    }

    /** The selection, narrowed to the entry when the uri names one (its last segment, the entry's id). */
    private static String where(final Uri uri, final String selection) {
        if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            return selection;
        }
        final String entry = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? entry : entry + " AND (" + selection + ")";
    }

    @Implementation
    @Override
    protected Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String order) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return super.query(uri, projection, selection, args, order);
        }
        return files().query("files", projection, where(uri, selection), args, null, null, order);
    }

    @Implementation
    @Override
    protected int delete(final Uri uri, final String selection, final String[] args) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return super.delete(uri, selection, args);
        }
        return files().delete("files", where(uri, selection), args);
    }

    /** The media scanner: each file is put in the store. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {

        @Implementation
        protected static void scanFile(final Context context, final String[] paths, final String[] mimeTypes,
                final MediaScannerConnection.OnScanCompletedListener callback) {
            for (int i = 0; i < paths.length; i++) {
                final ContentValues file = new ContentValues();
                file.put("_data", paths[i]);
                file.put("_display_name", new File(paths[i]).getName());
                file.put("mime_type", mimeTypes != null ? mimeTypes[i] : null);
                final Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"),
                        files().insert("files", null, file));
                if (callback != null) {
                    callback.onScanCompleted(paths[i], uri);
                }
            }
        }
    }
}
