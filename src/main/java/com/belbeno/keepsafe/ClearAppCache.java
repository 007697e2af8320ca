package com.belbeno.keepsafe;

import android.content.Context;

import java.io.File;

public class ClearAppCache {

    /**
     * Empties the app's cache folder, where the temporary thumbnails of an import are written.
     */
    public static void clearAppCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteContents(child);
                child.delete();
            }
        }
    }
}
