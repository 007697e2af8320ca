/*
 * Entry and lock screen. It sends the user to setup when no database exists, asks for the password
 * and, once the database opens, records the authorization in shared preferences and starts
 * FileListScreen. It also receives files shared from other apps. The current intent is checked on
 * create and on start to word the prompt, and checked again on unlock to forward the shared URIs,
 * action and type. onNewIntent replaces the stored intent, so both checks see the newest share.
 */
package com.belbeno.keepsafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class UnlockActivity extends Activity {

    /**
     * Preferences file shared with the setup screen, which stores dbPath in it.
     */
    public static final String PREFS_NAME = "KeepSafePrefs";

    // Shared Preferences key
    public static final String JUST_AUTHORIZED = "JustAuthorized";

    private TextView passwordTextEdit;
    private CryptLibManager cryptLibManager;
    /**
     * True from onCreate until the first onResume, which onCreate's setup check already covers.
     */
    private boolean isFirstResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cryptLibManager = CryptLibManager.getInstance();
        // Runs before the layout is set. Starting the setup screen does not stop this activity,
        // which stays underneath it. The onResume that follows skips its own check.
        showSetupScreenIfRequired();
        isFirstResume = true;
        setContentView(R.layout.activity_main);


        // Check for import

        checkForImportFromIntent();

        passwordTextEdit = (EditText) findViewById(R.id.passwordText);


        // Enter on key-down triggers the same unlock as the button. Returning false lets the key
        // event continue to normal handling.
        passwordTextEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    unlock(findViewById(R.id.unlockButton));
                }

                return false;
            }
        });
    }


    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity,
        // and a later share would be ignored.
        setIntent(intent);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // When the activity had been stopped, onStart runs after onNewIntent, so the label follows
        // the latest intent.
        checkForImportFromIntent();
    }

    private void checkForImportFromIntent(){

        // The password label mentions either File or Files, depending on how many files have been received
        boolean fileListIsForActionSend = true;

        TextView passwordLabelTextView = (TextView) findViewById(R.id.enterPasswordLabel);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A single share counts only when its type is not plain text and it carries a stream URI.
        // Shared plain text is refused with a toast.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // Handle text being sent
                Toast.makeText(this, "Cannot import text into KeepSafe currently", Toast.LENGTH_LONG).show();
                fileListIsForActionSend = false;
            } else {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(uri == null){
                    fileListIsForActionSend = false;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // A multiple share counts whenever its URI list is present, even if the list is empty.
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileUris == null) {
                fileListIsForActionSend = false;
            }
        } else {
            // Any other action, including a normal launch, shows the plain prompt.
            fileListIsForActionSend = false;
        }

        if (fileListIsForActionSend) {
            // For example, one shared photo gives "Enter Password to Import File".
            passwordLabelTextView.setText("Enter Password to Import " + ((intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) ? "Files" : "File"));
        } else {
            passwordLabelTextView.setText("Enter Password");
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Cleared whenever the screen returns, so a previous entry never remains.
        passwordTextEdit.setText("");
        // Checked again on every later resume, so coming back here with no database opens the
        // setup screen again.
        if (!isFirstResume) {
            showSetupScreenIfRequired();
        }
        isFirstResume = false;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }



    private void showSetupScreenIfRequired(){
        if (!cryptLibManager.dbExists(this.getApplicationContext())){
            Intent setupPasswordScreen = new Intent(this, SetupPasswordScreen.class);
            startActivity(setupPasswordScreen);
        }
    }

    public void unlock (View view) {

        // Attempt to open the DB connection with the password entered by the user
        boolean dbOpenResult;
        // An IllegalStateException from the open is reported as an already-open database; in that
        // case the password is not judged.
        try{
            dbOpenResult = cryptLibManager.openCryptLibDbWithPassword(passwordTextEdit.getText().toString(),this.getApplicationContext());
        }catch(IllegalStateException ise){
            passwordTextEdit.setError("Database already open. Please wait for import/export to finish",null);
            passwordTextEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
            return;
        }
        if (dbOpenResult){
            // Clear error from this or last failed attempt


            passwordTextEdit.setError(null);
            passwordTextEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Attempt success, move to next screen


            // Record that the user has just been authorized

            // Initialise Shared Preferences for key-value storage
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Committed before FileListScreen starts, so the flag is already written when that
            // screen begins.
            editor.putBoolean(JUST_AUTHORIZED, true);
            editor.commit();

            // Create intent to start file list screen and move onto it


            Intent folderList = new Intent(this, FileListScreen.class);


            // Pass any files shared with this activity on to the file list screen
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // Same classification as in checkForImportFromIntent, but here the URI or URI list is
            // also copied onto the outgoing intent.
            boolean fileListIsForActionSend = true;

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    // Text cannot be imported
                    fileListIsForActionSend = false;
                } else {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if(uri == null){
                        fileListIsForActionSend = false;
                    } else {
                        folderList.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (fileUris == null) {
                    fileListIsForActionSend = false;
                } else {
                    folderList.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                }
            } else {
                fileListIsForActionSend = false;
            }

            // Action and type are copied only for a real import, so a normal unlock starts
            // FileListScreen with neither.
            if(fileListIsForActionSend) {
                // Give the FileListScreen activity the action and type information
                folderList.setAction(action);
                folderList.setType(type);
            }



            startActivity(folderList);
            // This activity stays in the back stack, so the field is emptied to keep the password
            // from showing on return.
            passwordTextEdit.setText("");
        } else {
            // Password was wrong
            passwordTextEdit.setError("Incorrect Password", null);
            // A wrong password is left in the field next to the error.
            passwordTextEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The settings item is consumed without any action.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
