/*
 * Encrypts files from device storage into the store under destinationPath on a background thread.
 * The first Uri decides the mode: a directory is walked recursively with its own name kept as the
 * top folder in the store; otherwise every Uri is imported as a single file. Each name updates a
 * delayed dialog and a counter. onPostExecute dismisses the dialog, toasts the count, removes the
 * image-capture temp folder, clears the app cache and refreshes the list.
 */
package com.belbeno.keepsafe;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class CryptLibImportTask extends AsyncTask<Void, String, Void> {
	private ProgressDialog progressDialog;
	private FileListScreen fileListScreen;
	private CryptLibManager cryptLibManager;
	private String destinationPath;
	private String pathToImport;
	private String externalStoragePath;
	private int numFilesImported;
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private Runnable showProgressDialog;
	ArrayList<Uri> urisToImport;
	
	/**
	 * urisToImport must hold at least one Uri, since get(0) is read here; an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public CryptLibImportTask(FileListScreen fileListScreen, ArrayList<Uri> urisToImport, String destinationPath) {
		this.destinationPath = destinationPath;
		this.urisToImport = urisToImport;
		this.pathToImport = urisToImport.get(0).getPath();
		this.fileListScreen = fileListScreen;
		cryptLibManager = CryptLibManager.getInstance();
		progressDialog = new ProgressDialog(fileListScreen);
		fileListScreen.progressDialog = progressDialog;
		// Cut off the front of import paths before the top folder's name is taken.
		externalStoragePath = ExternalStorage.preferredStorageLocation();
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		showProgressDialog = new Runnable() {
			   @Override
			   public void run() {
				   // only set the generic message if we've not already started adding files
				   		if (numFilesImported <= 0) {	progressDialog.setMessage("Importing files..."); }
						progressDialog.show();
			   }
		};
		timeoutHandler.postDelayed(showProgressDialog, 1500);
		numFilesImported = 0;
	}
	
	@Override
	protected Void doInBackground(Void... params) {		
		File fileToImport = new File(pathToImport);
		// For directories, we only handle the first item in the list, ie: the dir
		if(fileToImport.isDirectory()) {
			recursiveImport(pathToImport, null);
		// For lists of files (ie: multi-picks) handle a list of uris
		} else {
			for (Uri uri : urisToImport) {
				importUri(uri);
			}
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... filename) {
	    progressDialog.setMessage("Encrypting " + filename[0] + "...");
	    numFilesImported += 1;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		timeoutHandler.removeCallbacks(showProgressDialog);
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {
		} catch (final Exception e) {
		} finally {
			progressDialog = null;
		}
		if (numFilesImported > 0) {
			String suffix = (numFilesImported > 1) ? " files" : " file";
			Toast.makeText(fileListScreen, numFilesImported + suffix + " successfully imported", Toast.LENGTH_LONG).show();
		}
		// Cleanup
		DeleteRecursive(new File(FileListScreen.IMAGE_CAPTURE_TEMP_DIR)); // tmp local pictures folder
		ClearAppCache.clearAppCache(fileListScreen);  // tmp internal app files
		fileListScreen.updateFileList();
		fileListScreen.progressDialog = null;
	}
	
	/**
	 * Deletes children before their parent because File.delete removes only empty directories; a
	 * failed delete just leaves that item in place.
	 */
	void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            DeleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	/**
	 * Resolves the picked Uri to a filesystem path with FileUtils and stores it at destinationPath
	 * followed directly by the name from Filename, with no separator added between them.
	 */
	private void importUri(Uri uriToImport) {
		String realPath = FileUtils.getPath(fileListScreen, uriToImport);
		String thumbPath = FileUtils.getThumbnailTempPath(fileListScreen, uriToImport);
		Filename filename = new Filename(realPath, '/', '.');
		publishProgress(new File(realPath).getName());
		cryptLibManager.importFile(realPath, thumbPath, destinationPath + filename.completeFilename());
	}
	
	/**
	 * originalImportPath is null on the first call and then carries the top folder, so every
	 * file's path can be made relative to it. Example: with destinationPath "/Vault/", top folder
	 * "/sd/DCIM/Camera" and file "/sd/DCIM/Camera/Trip/a.jpg", the relative part "/Trip/a.jpg"
	 * gets the "Camera" prefix and the target becomes "/Vault/Camera/Trip/a.jpg".
	 */
	private void recursiveImport(String path, String originalImportPath) {
		File rootDir = new File(path);
		File listFile[] = rootDir.listFiles();
		// A folder that cannot be listed is skipped.
		if (listFile == null) {
			return;
		}
		if (originalImportPath == null) {
			originalImportPath = path;
		}
		
		// Get name of the folder import has come from
		String originalImportPathTrimmed = originalImportPath.replaceFirst(Pattern.quote(externalStoragePath), "");
		String[] pathParts = originalImportPathTrimmed.split("/");
		// split drops trailing empty strings, so a path ending in '/' still yields its last real
		// name; if the import root equals the storage root, the trimmed string is empty and so is
		// the name.
		String baseImportRootDirName = pathParts[pathParts.length - 1];
		
		// if there are no files, we can't create the dir otherwise
		if (listFile.length <= 0) {
			// In nested calls the name still comes from originalImportPath, so this targets the
			// top folder; an empty subfolder was already made by its parent's directory branch.
			cryptLibManager.makeDir(destinationPath + baseImportRootDirName);
		}

		for (File f : listFile) {
			if (f.isDirectory()) {
				// Find relative path with respect to original dir to import
				String thisPath = f.getPath();
				String relativePath = thisPath.replaceFirst(Pattern.quote(originalImportPath), "");
				String makeDirPath = destinationPath + baseImportRootDirName + relativePath;
				cryptLibManager.makeDir(makeDirPath);
				recursiveImport(f.getPath(), originalImportPath);
			} else { // import file
				final String thumbPath = FileUtils.getThumbnailTempPath(fileListScreen, Uri.fromFile(f));
				String nameWithPath = f.getPath();
				String importToName = nameWithPath.replaceFirst(Pattern.quote(originalImportPath), "");
				importToName = baseImportRootDirName + importToName;
				String importToPath = destinationPath + importToName;
				publishProgress(f.getName());
				cryptLibManager.importFile(f.getPath(), thumbPath, importToPath);
			}
		}
	}
}
