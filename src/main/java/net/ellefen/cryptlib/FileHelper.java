/*
 * Resolves user paths to files either inside the encrypted container or in the app's private tmp
 * directory, and offers small disk helpers. init must run first because it fills the static base
 * directories that Tmp paths and getDeviceFree depend on; CryptLib's constructor does this.
 */
package net.ellefen.cryptlib;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

class FileHelper {

	/**
	 * Each of these is a root inside the container and also a subdirectory under the tmp base.
	 */
	public static final String fileDir = "/f";
	public static final String thumbDir = "/t";
	
	public static void init(Context ctx) {
		File appTmpDirBase = ctx.getDir("tmp", Context.MODE_PRIVATE);
		// Android's getDir creates the private directory if it is missing; its parent is the app's
		// data directory.
		appBaseDir = appTmpDirBase.getParent();
		tmpBaseDir = appTmpDirBase.getAbsolutePath();
	}
	
	static String getTmpFileDir() {
		return tmpBaseDir + fileDir;
	}
	
	static String getTmpThumbDir() {
		return tmpBaseDir + thumbDir;
	}
	
	public static void createAbsoluteDirFor(File image) {
        File dirFile = image.getParentFile();
  	   dirFile.mkdirs();
	}

	public static void saveEraseAbsoluteFile(File fileN) {
		// TODO: could try to overwrite the contents of the file sectors
		if (!fileN.exists()) {
			Log.w(CryptLib.logTag, "saveEraseAbsoluteFile( " + fileN.getAbsolutePath() + "), file/dir doesn't exist");
		} else {
			// A failed delete, for example on a non-empty directory, is only logged and never
			// thrown.
			if (!fileN.delete())
				Log.w(CryptLib.logTag, "saveEraseAbsoluteFile( " + fileN.getAbsolutePath() + "), delete failed");
		}
	}

	public static long getDeviceFree() {
		StatFs sfs = new StatFs(appBaseDir);
		// The cast comes before the multiply: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
		// which is beyond the int range.
		return (long)sfs.getAvailableBlocks() * sfs.getBlockSize();
	}

	public static File getFile(String userPathOfFile, FileType ft) {
		File fileF = null; // File or info.guardianproject.iocipher.File (both have the same interface)
		switch (ft) {
			case CryptFile: fileF = new info.guardianproject.iocipher.File(FileHelper.fileDir, userPathOfFile); break;
			case CryptThumb: fileF = new info.guardianproject.iocipher.File(FileHelper.thumbDir, userPathOfFile); break;
			case TmpFile: fileF = new File(FileHelper.getTmpFileDir(), userPathOfFile); break;
			case TmpThumb: fileF = new File(FileHelper.getTmpThumbDir(), userPathOfFile); break;
			// External uses the path unchanged; the other types prefix a root, for example TmpFile
			// "a/b" becomes the tmp base plus "/f/a/b".
			case External: fileF = new File(userPathOfFile); break;
		}
		return fileF;
	}

	private static String appBaseDir = null; // primarily for stats (getDeviceFree)
	private static String tmpBaseDir = null;
}
