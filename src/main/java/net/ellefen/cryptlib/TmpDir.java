package net.ellefen.cryptlib;

import java.io.File;

import junit.framework.Assert;

public class TmpDir {
	
	/**
	 * Delete a file represented by its user path FileType.Tmp* only
	 * If a corresponding tmp thumb exists (same user path) it will be deleted too
	 * @param userPath
	 */
	static void saveEraseTmpFile(String userPath) {
		File fileN = FileHelper.getFile(userPath, FileType.TmpFile);
		FileHelper.saveEraseAbsoluteFile(fileN);
	    fileN = FileHelper.getFile(userPath, FileType.TmpThumb);
	    if (fileN.exists())
	  	   FileHelper.saveEraseAbsoluteFile(fileN);
	}

	/**
	 * Delete all files and directories within the tmp directory in one step.
	 */
	public static void saveEraseTmpDir() {
		// The empty user path resolves to the tmp "/f" and "/t" roots, so both roots are removed
		// too.
		deleteDirectoryRecursive(FileHelper.getFile("", FileType.TmpFile));
		deleteDirectoryRecursive(FileHelper.getFile("", FileType.TmpThumb));
	}

	/** 
	 * Delete the file tmp thumbnail. Don't throw an error if doesn't exist.
	 * @param userPathOfFile
	 */
	static void saveEraseTmpThumbOnly(String userPathOfFile) {
		File fileN = FileHelper.getFile(userPathOfFile, FileType.TmpThumb);
		FileHelper.saveEraseAbsoluteFile(fileN);
	}

	private static void deleteDirectoryRecursive(File dir) {
		if (dir.exists()) {
			File[] childs = dir.listFiles();
			// listFiles returns null on an I/O error, in which case only the directory delete is
			// attempted.
			if (childs != null)
				for (File child : childs) {
					if (child.isDirectory())
						deleteDirectoryRecursive(child);
					else {
						Boolean delOk = child.delete();
						// Any entry that can't be deleted stops the removal with an assertion
						// failure, leaving the rest in place.
						Assert.assertTrue(delOk);
					}
				}
			Boolean dirDelOk = dir.delete();
			Assert.assertTrue(dirDelOk && !dir.exists());
		}
	}

}
