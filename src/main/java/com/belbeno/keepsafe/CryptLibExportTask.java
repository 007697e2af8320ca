/*
 * Copies selected items out of the encrypted store into a device folder, recreating their layout
 * relative to the folder being browsed. recursiveExport lists folders through CryptLibManager,
 * creates matching directories on disk and records each written path. Published names update a
 * delayed dialog and a counter. onPostExecute dismisses the dialog, toasts the count, asks the
 * media scanner to index every recorded path and refreshes the list.
 */
package com.belbeno.keepsafe;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CryptLibExportTask extends AsyncTask<Void, String, Void> {
	private ProgressDialog progressDialog;
	private FileListScreen fileListScreen;
	private CryptLibManager cryptLibManager;
	private FileListItem[] fileListItems;
	private String exportDestinationPath;
	private String currentPath;
	private int numFilesExported;
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private Runnable showProgressDialog;
	/**
	 * Filled on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has returned.
	 */
	private ArrayList<String> toBeScanned;
	
	public CryptLibExportTask(FileListScreen activity, FileListItem[] fileListItemsToExport, String destinationPath, String currentPath) {
		fileListScreen = activity;
		fileListItems = fileListItemsToExport;
		exportDestinationPath = destinationPath;
		this.currentPath = currentPath;
		cryptLibManager = CryptLibManager.getInstance();
		toBeScanned = new ArrayList<String>();
		progressDialog = new ProgressDialog(activity);
		activity.progressDialog = progressDialog;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		showProgressDialog = new Runnable() {
			   @Override
			   public void run() {
				   // only set the generic message if we've not already started exporting files
				   		if (numFilesExported <= 0) {	progressDialog.setMessage("Exporting files..."); }
						progressDialog.show();
			   }
		};
		// The dialog shows only if exporting takes over 1500 ms; otherwise onPostExecute cancels
		// it first.
		timeoutHandler.postDelayed(showProgressDialog, 1500);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		for (FileListItem fli : fileListItems) {
			recursiveExport(fli);
		}	
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... filename) {
	    progressDialog.setMessage("Exporting " + filename[0] + "...");
	    numFilesExported += 1;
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
		if (numFilesExported > 0) {
			String suffix = (numFilesExported > 1) ? " files" : " file";
			Toast.makeText(fileListScreen, numFilesExported + suffix + " successfully exported", Toast.LENGTH_LONG).show();
		}
		// Scanning happens on the main thread once all exports are done, so gallery apps can pick
		// up the new files.
		for (String fpath : toBeScanned) {
			mediaScanFile(fpath);
		}
		fileListScreen.updateFileList();
		fileListScreen.progressDialog = null;
	}
	
	/**
	 * Walks like recursiveDelete: a folder's files first, then each subfolder after creating its
	 * target directory, then the item itself. A single file is exported straight to its adjusted
	 * path, while a folder only gets its own directory made, so even an empty folder appears.
	 */
	private void recursiveExport(FileListItem fli) {
		List<String> dirs = null;
		List<String> files = null;
		if (fli.isDirectory) {
			dirs = cryptLibManager.listDirs(fli.fullPath);
			files = cryptLibManager.listFiles(fli.fullPath);
		}
		
		// export any files in this folder
		if (files != null) {
			for (String f : files) {
				publishProgress(f);
				exportFileAndAddToScanList(fli.fullPath + "/" + f, adjustedDestinationPath(fli) + "/" + f);
			}
		}
		
		// recursive call for any subdirs
		if (dirs != null) {
			for (String dir : dirs) {
				String fullPath = fli.fullPath + "/" + dir;
				makeDir(adjustedDestinationPath(fli) + "/" + dir);
				FileListItem fileListItemTmp = new FileListItem(fullPath, true, null);
				recursiveExport(fileListItemTmp);
			}
		}
		
		if (!fli.isDirectory) {
			// handle case where item wasn't a dir and not recursed to here
			publishProgress(fli.filename);
			exportFileAndAddToScanList(fli.fullPath, adjustedDestinationPath(fli));
		} else {
			// create the passed in folder, even if empty
			makeDir(adjustedDestinationPath(fli));
		}
	}
	
	private void exportFileAndAddToScanList(String srcPath, String dstPath) {
		cryptLibManager.exportFile(srcPath, dstPath);
		toBeScanned.add(dstPath);
	}
	
	/**
	 * Strips the first literal occurrence of currentPath from the item's path and appends the rest
	 * to the export folder. Example: currentPath "/Pictures/", item "/Pictures/2012/Doc.pdf" and
	 * destination "/sdcard/Out" leave "2012/Doc.pdf", giving "/sdcard/Out/2012/Doc.pdf". An item
	 * equal to currentPath leaves an empty remainder, so no separator is added and the destination
	 * itself is returned.
	 */
	private String adjustedDestinationPath(FileListItem fli) {
		// We're adjusting the path we want exported into based on patterns such as:
		// /Pictures/2012/ImportantDoc.pdf
		// - where we're exporting from /Pictures/2012, but could be exporting from
		// /Pictures folder
		String filePathRelativeToCurrentFolder = fli.fullPath.replaceFirst(Pattern.quote(currentPath), "");
		String separator = filePathRelativeToCurrentFolder.isEmpty() ? "" : "/";
		return exportDestinationPath + separator + filePathRelativeToCurrentFolder;
	}
	
	private void makeDir(String path) {
		// create the directory on disk if it doesn't exist yet
		File newDir = new File(path);
		// mkdirs also creates missing parents; an existing directory is left alone, and a failure
		// is only logged, not reported to callers.
		if (!newDir.exists()) {
			boolean result = newDir.mkdirs();
			if (!result) {
				Log.v(this.getClass().getName(), "Failed to create directory " + path);
			}
		}
	}
	
	public void mediaScanFile(String filePath) {
		// Send a message to the service to scan file for gallery apps to pick up
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(new File(filePath));
	    mediaScanIntent.setData(contentUri);
	    fileListScreen.sendBroadcast(mediaScanIntent);		
	}
}
