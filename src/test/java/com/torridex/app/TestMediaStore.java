/*
 * Stands in for a media content provider under Robolectric. install resets the shared state and
 * registers the provider for the authority "media". insert keeps a copy of the values and returns
 * a URI whose id is the row index. openFile maps that id to a file in a temporary folder, and
 * update merges values into the row found by its exact URI. Tests then read rows, uris and
 * bytes(row).
 */
package com.torridex.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The host's media provider, which Robolectric lacks: rows in memory, each with a file. */
public class TestMediaStore extends ContentProvider {
    static final List<ContentValues> rows = new ArrayList<>();
    static final List<Uri> uris = new ArrayList<>();
    private static File dir;

    static void install() throws Exception {
        rows.clear();
        uris.clear();
        // A fresh folder for each install, so files written by an earlier test don't show up in
        // bytes.
        dir = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    static byte[] bytes(int row) throws Exception {
        return Files.readAllBytes(new File(dir, String.valueOf(row)).toPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The id is the new row's index: the first insert gives id 0, so openFile on that URI
        // opens the file named "0", which bytes(0) reads.
        Uri row = ContentUris.withAppendedId(uri, rows.size() - 1);
        uris.add(row);
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Matches the exact URI that insert returned. An unknown URI gives index -1, so get throws
        // IndexOutOfBoundsException.
        rows.get(uris.indexOf(uri)).putAll(values);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
