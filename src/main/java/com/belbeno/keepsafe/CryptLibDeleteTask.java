/*
 * Deletes the selected items from the encrypted store on a background thread, walking folders
 * depth first through CryptLibManager. A progress dialog is scheduled to appear after 1.5 seconds,
 * and each published name updates its message and bumps a counter. onPostExecute then cancels or
 * dismisses the dialog, toasts the count and refreshes the list. The screen shares the dialog
 * reference until the task ends.
 */
package com.belbeno.keepsafe;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

public class CryptLibDeleteTask extends AsyncTask<Void, String, Void> {
	private ProgressDialog progressDialog;
	private FileListScreen fileListScreen;
	private CryptLibManager cryptLibManager;
	private FileListItem[] fileListItems;
	private int numFilesDeleted;
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private Runnable showProgressDialog;
	
	public CryptLibDeleteTask(FileListScreen activity, FileListItem[] fileListItemsToDelete) {
		fileListScreen = activity;
		fileListItems = fileListItemsToDelete;
		cryptLibManager = CryptLibManager.getInstance();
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
				   // only set the generic message if we've not already started removing files
				   		if (numFilesDeleted <= 0) {	progressDialog.setMessage("Removing files..."); }
						progressDialog.show();
			   }
		};
		// A task shorter than 1500 ms finishes before this fires, and onPostExecute removes the
		// callback, so no dialog flashes up.
		timeoutHandler.postDelayed(showProgressDialog, 1500);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		for (FileListItem fli : fileListItems) {
			recursiveDelete(fli);
		}	
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... filename) {
	    progressDialog.setMessage("Removing " + filename[0] + "...");
	    // One count per published name, so the toast total is one per file plus one per selected
	    // non-folder item; folders themselves are never counted.
	    numFilesDeleted += 1;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		timeoutHandler.removeCallbacks(showProgressDialog);
		// Exceptions from dismissing are swallowed so the toast and list refresh below still run.
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {
		} catch (final Exception e) {
		} finally {
			progressDialog = null;
		}
		if (numFilesDeleted > 0) {
			String suffix = (numFilesDeleted > 1) ? " files" : " file";
			Toast.makeText(fileListScreen, numFilesDeleted + suffix + " successfully removed", Toast.LENGTH_LONG).show();
		}
		fileListScreen.updateFileList();
		fileListScreen.progressDialog = null;
	}
	
	/**
	 * Removes a subtree depth first: the folder's files, then each subfolder by recursion, then
	 * the item itself. Example: folder A holding file x and subfolder B with file y publishes x
	 * then y and deletes A/x, A/B/y, A/B, then A.
	 */
	private void recursiveDelete(FileListItem fli) {
		List<String> dirs = null;
		List<String> files = null;
		if (fli.isDirectory) {
			dirs = cryptLibManager.listDirs(fli.fullPath);
			files = cryptLibManager.listFiles(fli.fullPath);
		}
		
		// delete any files in this folder
		if (files != null) {
			for (String f : files) {
				publishProgress(f);
				cryptLibManager.deleteFile(fli.fullPath + "/" + f);
			}
		}
		
		// recursive call for any subdirs
		if (dirs != null) {
			for (String dir : dirs) {
				String fullPath = fli.fullPath + "/" + dir;
				FileListItem fileListItemTmp = new FileListItem(fullPath, true, null);
				recursiveDelete(fileListItemTmp);
				cryptLibManager.deleteFile(fullPath); // delete empty dir
			}
		}
		
		if (!fli.isDirectory) {
			// handle case where item wasn't a dir and not recursed to here
			publishProgress(fli.filename);
		}

		// delete the passed in item (a file or the now empty folder)
		cryptLibManager.deleteFile(fli.fullPath);
	}
}
