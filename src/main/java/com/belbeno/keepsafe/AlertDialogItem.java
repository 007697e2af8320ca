/*
 * Pairs a label with a bitmap icon for one dialog entry; toString yields the label.
 */
package com.belbeno.keepsafe;

import android.graphics.Bitmap;

public class AlertDialogItem {
	public  final String text;
	public  final Bitmap icon;
	
	public AlertDialogItem(String text, Bitmap icon) {
	    this.text = text;
	    this.icon = icon;
	  }
	
	@Override
	public String toString() {
		return text;
	}
}
