/*
 * A test content provider that plays the document source a system picker answers with. uri puts a
 * file's absolute path in the content uri's path and the display name, size and type in query
 * parameters. query returns name and size as one OpenableColumns row, getType returns the type,
 * and openFile opens the file at that path. Nothing is stored, so each answer comes only from the
 * uri itself, and insert, delete and update change nothing.
 */
package com.brilanix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A document provider, as the system picker answers with: it serves the file at the uri's path,
 * with the display name, size and type that the uri's query gives.
 */
public class Documents extends ContentProvider {
    /**
     * Tests register the provider under this authority, so content uris built by uri() resolve to
     * this class.
     */
    public static final String AUTHORITY = "com.brilanix.app.test.documents";

    public static Uri uri(File file, String name, Long size, String mime) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath());
        // A null argument leaves its parameter out, so query then puts null in that column and
        // getType returns null.
        if (name != null) b.appendQueryParameter("name", name);
        if (size != null) b.appendQueryParameter("size", size.toString());
        if (mime != null) b.appendQueryParameter("mime", mime);
        return b.build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        String size = uri.getQueryParameter("size");
        // The size text is parsed back into a Long so the SIZE column holds a number; a
        // non-numeric size parameter would throw NumberFormatException here.
        cursor.addRow(new Object[]{uri.getQueryParameter("name"), size == null ? null : Long.valueOf(size)});
        return cursor;
    }

    @Override public String getType(Uri uri) { return uri.getQueryParameter("mime"); }

    /**
     * The mode argument is not used: the file is always opened read-only, and a path with no file
     * throws FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
