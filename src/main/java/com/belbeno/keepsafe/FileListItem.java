package com.belbeno.keepsafe;

import android.graphics.Bitmap;

import java.io.Serializable;

/** Serializable so a selection kept for export survives in the instance state, without its icon. */
public class FileListItem implements Serializable {
    String filename;
    String fullPath;
    Boolean isDirectory;
    transient Bitmap icon;
    
    public FileListItem(String fullPath, Boolean isDirectory, Bitmap icon) {
    	this.fullPath = fullPath;
    	// The name is taken from the path using '/' and '.' as separators.
    	this.filename = new Filename(fullPath, '/', '.').completeFilename();
    	this.isDirectory = isDirectory;
    	this.icon = icon;
    }
}
