/*
 * Base activity that sets FLAG_SECURE on its window right after creation, so screens of subclasses
 * are kept out of screenshots and non-secure displays.
 */
package com.belbeno.keepsafe;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class SecureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }
}
