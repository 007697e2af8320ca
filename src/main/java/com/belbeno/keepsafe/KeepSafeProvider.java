/*
 * Serves the clear copies that CryptLibOpenTask writes into the app's tmp folder to the viewer it
 * starts: content://com.belbeno.KeepSafeProvider followed by the file's absolute path.
 */
package com.belbeno.keepsafe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class KeepSafeProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI's path is taken as-is as a file path and opened read-only, whatever mode the
        // caller asks for; a file that cannot be opened makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the whole URI string via CryptLibOpenTask.getMimeType; in the tests
        // a URI ending in .txt yields text/plain.
        return CryptLibOpenTask.getMimeType(uri.toString());
    }

    /**
     * No table access is offered: query and insert return null, and update and delete report no
     * rows changed.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
