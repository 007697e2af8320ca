/*
 * Decrypts one stored file to a temporary clear copy in the background, then hands it to another
 * app for viewing. The clear file's path is appended to the app's content provider authority to
 * form a content URI, and that URI's extension picks the MIME type. The screen's isViewingFile and
 * requestedViewFile flags record whether a viewer was launched. A delayed progress dialog covers
 * slow decryption and is cleared, with the screen's reference, after the open attempt.
 */
package com.belbeno.keepsafe;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

public class CryptLibOpenTask extends AsyncTask<Void, Void, String> {
	private ProgressDialog progressDialog;
	private FileListScreen fileListScreen;
	private CryptLibManager cryptLibManager;
	private FileListItem fileListItem;
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private Runnable showProgressDialog;
	
	public CryptLibOpenTask(FileListScreen activity, FileListItem itemToOpen) {
		fileListScreen = activity;
		fileListItem = itemToOpen;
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
						progressDialog.setMessage("Decrypting " + fileListItem.filename + "...");
						progressDialog.show();
			   }
		};
		// Decryption shorter than 1500 ms never shows the dialog, since onPostExecute removes this
		// callback first.
		timeoutHandler.postDelayed(showProgressDialog, 1500);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// null when decryption failed; checked in onPostExecute()
		File decryptedFile = cryptLibManager.createTmpClearFileFrom(fileListItem.fullPath);
		if (decryptedFile == null) {
			return null;
		}
		return decryptedFile.getPath();
	}
	
	@Override
	protected void onPostExecute(String tmpFilePath) {
		timeoutHandler.removeCallbacks(showProgressDialog);
		if (tmpFilePath != null) {
			// The viewer is launched before the dialog is dismissed; with a null path nothing is
			// opened and no message is shown.
			openFile(tmpFilePath);
		}

		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {
		} catch (final Exception e) {
		} finally {
			progressDialog = null;
		}
		fileListScreen.progressDialog = null;
	}
	
	public void openFile(String filePath) {
		try {
			Uri path = Uri.parse("content://com.belbeno.KeepSafeProvider" + filePath);
			String mimeType = getMimeType(path.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
					Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    intent.setDataAndType(path, mimeType);
		    try {
		    	// Launched for a result with REQUEST_OPEN_COMPLETE so the screen gets a callback
		    	// when the viewer returns; isViewingFile is set only after the launch succeeds.
		    	fileListScreen.startActivityForResult(intent, FileListScreen.REQUEST_OPEN_COMPLETE);
		    	fileListScreen.isViewingFile = true;
			   	 } catch(ActivityNotFoundException e) {
				   	fileListScreen.isViewingFile = false;
				   	fileListScreen.requestedViewFile = false;
				   	Toast.makeText(fileListScreen, "No handler for this type of file.", Toast.LENGTH_LONG).show();
			   	 }
		} catch (Exception e) {
			fileListScreen.isViewingFile = false;
			fileListScreen.requestedViewFile = false;  
		     Log.d("openFile() failed","No Supported Application found to open this file");
		     e.printStackTrace();
		}
	}
	
	/**
	 * Takes the text after the string's last dot as the extension and asks MimeTypeMap for its
	 * type. Example: ".../photo.jpg" gives "jpg" and then "image/jpeg"; a string with no dot past
	 * index 0 returns null.
	 */
	public static String getMimeType(String url) {
        String type = null;
        String extension = null;
        int lastDot = url.lastIndexOf('.');
        if(lastDot > 0) {
               extension = url.substring(lastDot + 1);
        }
        if( extension != null) {
               MimeTypeMap mime = MimeTypeMap.getSingleton();
               type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
}
}
