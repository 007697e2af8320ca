/*
 * Stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser.utils), written for this
 * project from its callers: file name, path and thumbnail helpers for imports.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static final int THUMBNAIL_SIZE = 96;

    /** The extension with its dot, such as ".pdf", or "" when the name has none. */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return (dot >= 0 && dot > name.lastIndexOf('/')) ? name.substring(dot) : "";
    }

    /** The file system path behind a file: URI or a content: URI's data column, else null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /** Whether the path names a local file rather than a web address. */
    public static boolean isLocal(String path) {
        return path != null && !path.startsWith("http://") && !path.startsWith("https://");
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * For a picture or a video, writes a small thumbnail into the app's cache folder and returns
     * its path; null for other files or when none can be made.
     */
    public static String getThumbnailTempPath(Context context, Uri uri) {
        String path = getPath(context, uri);
        String extension = path == null ? "" : getExtension(path);
        String type = extension.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
        Bitmap thumbnail = null;
        if (type != null && type.startsWith("image/")) {
            Bitmap picture = BitmapFactory.decodeFile(path);
            if (picture != null) {
                thumbnail = ThumbnailUtils.extractThumbnail(picture, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            }
        } else if (type != null && type.startsWith("video/")) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (thumbnail == null) {
            return null;
        }
        try {
            File thumbFile = File.createTempFile("thumb", ".png", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(thumbFile)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return thumbFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
