/*
 * Wraps one process-wide CryptLib store. A single instance, built lazily by a holder class, keeps
 * the open store, its password and an open flag for all screens and tasks. Opening reads the
 * store's folder from the KeepSafePrefs preferences and closes any earlier store first. File,
 * folder, import, export and thumbnail calls then forward to the open CryptLib; failures in
 * import, export and decryption are logged and returned as false or null.
 */
package com.belbeno.keepsafe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.List;

import net.ellefen.cryptlib.CryptLib;

public class CryptLibManager {
    public static final String DB_FILENAME = "KeepSafe.db";
	private CryptLib cryptLib;
    public String password;
    public boolean isDBOpen = false;
    public static final String LOG_TAG = "CryptLibManager";

	/**
	 * The holder class is initialised on the first getInstance call, and class initialisation runs
	 * once even with concurrent callers.
	 */
	private static class Loader {
        static CryptLibManager ourInstance = new CryptLibManager();
    }
	
	public static CryptLibManager getInstance() {
        return Loader.ourInstance;
    }

	/* Open a password protected db and set up the cryptLib
	 * @return boolean to signify success/fail to open db
	 * @throws IllegalStateException rethrown from the cryptLib */
	public boolean openCryptLibDbWithPassword(String password, Context context) throws IllegalStateException {
		boolean dbOpenWasSuccess = true;
		String dbPath = getDbPath(context);
		try {
			if (cryptLib != null) { closeDB(); }
			this.password = password;
			cryptLib = new CryptLib(dbPath, password, context);
			Log.v(LOG_TAG, "DB opened");
			isDBOpen = true;
		} catch (IllegalStateException e) {
            throw e;
		}  catch (Exception ex) {
			Log.v(LOG_TAG, "DB open failed with error: " + ex.getMessage());
			dbOpenWasSuccess = false;
		}
		return dbOpenWasSuccess;
	}

	// Returns db file path according to get shared prefs, or empty string
	// if not set
	protected String getDbPath(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				  "KeepSafePrefs", Context.MODE_PRIVATE);
		String prefsDbPath = prefs.getString("dbPath", "");
		
		// Example: a stored dbPath of "/sdcard/ks" gives "/sdcard/ks/KeepSafe.db"; an unset
		// preference gives "", which dbExists and deleteDB treat as no store.
		return (prefsDbPath.equals("")) ? "" : prefsDbPath + "/" + DB_FILENAME;
	}
	
	/**
	 * Any exception, including a NullPointerException when no store was opened, is logged and
	 * turned into a null return.
	 */
	public File createTmpClearFileFrom(String pathInDB) {
		File tmpClearFile;
		try {
			tmpClearFile = cryptLib.createTmpClearFileFrom(pathInDB);
		} catch (Exception e) {
			Log.v(LOG_TAG, "createTmpClearFileFrom failed with error: " + e.getMessage());
			tmpClearFile = null;
		}
		return tmpClearFile;
	}
	
	public boolean dbExists(Context context) {
		String dbPath = getDbPath(context);
		if (dbPath.equals("")) {
			return false;
		}
		File db = new File(dbPath);
		return db.exists();
	}
	
	public void deleteDB(Context context) {
		String dbPath = getDbPath(context);
		if (!dbPath.equals("")) {
			// No store is open yet when nothing was unlocked in this process.
			if (cryptLib != null) { closeDB(); }
			File db = new File(dbPath);
			db.delete();
			// The -shm and -wal files are SQLite's shared-memory and write-ahead-log companions of
			// the main file and are removed with it.
			File dbShm = new File(dbPath + "-shm");
			File dbWal = new File(dbPath + "-wal");
			dbShm.delete();
			dbWal.delete();
		}
	}    
	
	/**
	 * This and the following forwarding methods dereference cryptLib directly, so they need a
	 * successful open first or throw NullPointerException.
	 */
	public void deleteFile(String path) {
		cryptLib.saveEraseFile(path);
	}
	
	public void makeDir(String path) {
		cryptLib.makeDir(path);
	}

    public boolean importFile(String srcPath, String optionalThumbFromPath, String destPath) {
        boolean isImportSuccess = true;
        try {
            cryptLib.copyTo(srcPath, optionalThumbFromPath, destPath);
        } catch (Exception ex) {
            Log.v(LOG_TAG, "Failed to import file with path '" + srcPath + "' into database.");
            Log.v(LOG_TAG, ex.getMessage());
            isImportSuccess = false;
        }
        return isImportSuccess;
    }

    public boolean exportFile(String srcPath, String destPath) {
        boolean isExportSuccess = true;
        try {
            cryptLib.copyFrom(srcPath, destPath);
        } catch (Exception ex) {
            Log.v(LOG_TAG, "Failed to export file with path '" + srcPath + "' from database.");
            Log.v(LOG_TAG, ex.getMessage());
            isExportSuccess = false;
        }
        return isExportSuccess;
    }

    public Bitmap getSavedThumbnailForPath(String pathInDB) {
		File tmpClearThumbFile = null;
		try {
			tmpClearThumbFile = cryptLib.createTmpClearThumbFrom(pathInDB);
		} catch (Exception e) {
			Log.v(LOG_TAG, "createTmpClearThumbFrom failed with error: " + e.getMessage());
		}

		// A failed or missing thumbnail yields null, and decodeFile also returns null for data it
		// cannot decode.
		if (tmpClearThumbFile != null && tmpClearThumbFile.exists()) {
			return BitmapFactory.decodeFile(tmpClearThumbFile.getAbsolutePath());
		}
		return null;
	}

	public boolean doFoldersExist() {
		List<String> dirs = cryptLib.listDirs("/");
		return (dirs != null && dirs.size() > 0);
	}

    public List<String> listFiles(String path) {
        return cryptLib.listFiles(path);
    }

    public List<String> listDirs(String path) {
        return cryptLib.listDirs(path);
    }

    public void closeDB() {
        cryptLib.close();
        isDBOpen = false;
    }
}
