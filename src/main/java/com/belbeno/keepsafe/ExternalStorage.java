package com.belbeno.keepsafe;

import android.os.Environment;

public class ExternalStorage {

    /**
     * Where the directory choosers start: the device's external storage.
     */
    public static String preferredStorageLocation() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
