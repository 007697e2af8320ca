/*
 * Shows where the encrypted database lives and how large it is, refreshing both on every resume,
 * and offers a reset guarded by a confirmation dialog. Confirming only finishes with RESULT_OK;
 * nothing is erased here, so the activity that started this one decides what follows.
 */
package com.belbeno.keepsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class SettingsActivity extends Activity {


    private CryptLibManager cryptLibManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        cryptLibManager = CryptLibManager.getInstance();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Read in onResume rather than onCreate, so the path and size are current each time the
        // user comes back.
        String dbPath = cryptLibManager.getDbPath(getApplicationContext());
        TextView dbLocation = (TextView) findViewById(R.id.dbLocationTextView);
        dbLocation.setText(dbPath);

        TextView dbSize = (TextView) findViewById(R.id.dbSizeTextView);
        File dbFile = new File(dbPath);
        // Bytes become whole KB by integer division; a missing file has length 0 and shows 0KB.
        long filesize = dbFile.length()/1024;
        String fileSizeString;
        // From 1024 KB up the size is shown in whole MB, truncated: 3,500,000 bytes gives 3417 KB,
        // then 3MB.
        if(filesize >= 1024){
            fileSizeString = filesize/1024 + "MB";
        } else {
            fileSizeString = filesize + "KB";
        }
        dbSize.setText(fileSizeString);
    }

    /**
     * Called from the layout. The Cancel button has no listener, so it only dismisses the dialog
     * and sets no result.
     */
    public void resetKeepSafe(View view){
        TypedValue typedValue = new TypedValue();

        getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        // Ask if the user is sure. Complete data loss if he is.
        new AlertDialog.Builder(this)
                .setIcon(typedValue.resourceId)
                .setTitle("Reset KeepSafe")
                .setMessage("Are you sure you want to ERASE your encrypted database and start over? All files inside your encrypted database will be permanently deleted.")
                .setPositiveButton("Erase Database", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //User has confirmed the reset
                        setResult(Activity.RESULT_OK, null);
                        // Finishing right after setResult delivers RESULT_OK with no data.
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
