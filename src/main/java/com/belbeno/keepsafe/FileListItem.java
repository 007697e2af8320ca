package com.belbeno.keepsafe;

import android.graphics.Bitmap;

public class FileListItem {
    String filename;
    String fullPath;
    Boolean isDirectory;
    Bitmap icon;
    
    public FileListItem(String fullPath, Boolean isDirectory, Bitmap icon) {
    	this.fullPath = fullPath;
    	// The name is taken from the path using '/' and '.' as separators.
    	this.filename = new Filename(fullPath, '/', '.').completeFilename();
    	this.isDirectory = isDirectory;
    	this.icon = icon;
    }
}
