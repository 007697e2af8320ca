/*
 * First-run screen that takes a new password twice, lets the user choose where the encrypted
 * database will live, then creates it. The location is held in customDbPath, which is set by the
 * radio buttons and by the directory chooser's result. savePassword reads that choice, writes it
 * to the shared preferences under dbPath, and opens the database with the password. On success it
 * moves to SetupSuccessScreen and closes itself; on failure the user stays here and sees an error
 * dialog.
 */
package com.belbeno.keepsafe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class SetupPasswordScreen extends SecureActivity {

    private CryptLibManager cryptLibManager;
    /**
     * Null means the app's private data directory; otherwise it holds the folder returned by the
     * directory chooser.
     */
    private String customDbPath = null;
    /**
     * Request code that onActivityResult matches to recognise the chooser's reply.
     */
    private static final int REQUEST_DIRECTORY_CHOOSER = 1235;
    /**
     * Starting folder for the chooser, fixed when the screen is created.
     */
    private String externalStoragePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cryptLibManager = CryptLibManager.getInstance();
        setContentView(R.layout.activity_setup_password_screen);
        externalStoragePath = ExternalStorage.preferredStorageLocation();
    }

    @Override
    public void onBackPressed(){
        // Do nothing, prevent the user from backing out if they have not yet set their password
    }

    /**
     * Checks run in order and stop at the first failure: empty password, fewer than three
     * characters, empty confirmation, then mismatch. Only a matching pair reaches database
     * creation.
     */
    public void savePassword (View view){

        EditText passwordTextEdit = (EditText) findViewById(R.id.passwordText);
        EditText passwordTextConfirmEdit = (EditText) findViewById(R.id.passwordConfirmText);
        String passStr1 = passwordTextEdit.getText().toString();
        String passStr2 = passwordTextConfirmEdit.getText().toString();
        if(passStr1.equals("")){
            passwordTextEdit.setError("You must enter a password",null);
            passwordTextEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
            passwordTextEdit.requestFocus();
        } else if (passStr1.length()<3) {
            passwordTextEdit.setError("Password must be at least 3 characters long",null);
            passwordTextEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
            passwordTextConfirmEdit.setText("");
            passwordTextEdit.requestFocus();
        } else if(passStr2.equals("")){
            passwordTextConfirmEdit.setError("You must re-enter the password",null);
            passwordTextConfirmEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
            passwordTextConfirmEdit.requestFocus();
        } else if (passStr1.equals(passStr2)) {
            passwordTextConfirmEdit.setError(null);
            passwordTextConfirmEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            String dbPath;

            // The location is resolved just before use, so the latest radio or chooser choice
            // wins.
            if(customDbPath == null){
                dbPath = getApplicationInfo().dataDir;
            } else {
                dbPath = customDbPath;
            }

            SharedPreferences settings = getSharedPreferences(UnlockActivity.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Committed synchronously before the open attempt, and left in place even if the open
            // below fails.
            editor.putString("dbPath", dbPath);
            editor.commit();


            // The confirmation string is passed here; it equals the first entry at this point.
            if (!cryptLibManager.openCryptLibDbWithPassword(passStr2, this.getApplicationContext())){
                TypedValue typedValue = new TypedValue();

                getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
                new AlertDialog.Builder(this)
                        .setIcon(typedValue.resourceId)
                        .setTitle("DB Creation Failed")
                        .setMessage("Could not create new database. Ensure you have access to the specified location.")
                        .setPositiveButton("OK", null)
                        .show();
            }else{
                Intent setupSuccessScreen = new Intent(this, SetupSuccessScreen.class);
                startActivity(setupSuccessScreen);
                // Finishing takes this screen, whose onBackPressed blocks leaving, off the back
                // stack once setup has succeeded.
                finish();
            }
        } else {
            // A mismatch keeps both entries, so the user can correct either one.
            passwordTextConfirmEdit.setError("Passwords do not match",null);
            passwordTextConfirmEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0);
        }
    }

    /**
     * Wired from the layout to both radio buttons; a button acts only when the click leaves it
     * checked.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_internal_storage:
                if (checked) {
                    // Internal storage has been selected. Configure the app for local storage.
                    customDbPath = null;
                    // Restores the custom option's default label, which may still show a folder
                    // chosen earlier.
                    RadioButton externalStorageRadioButton = (RadioButton) findViewById(R.id.radio_custom_location);
                    externalStorageRadioButton.setText(R.string.radio_button_custom_location);
                }
                break;
            case R.id.radio_custom_location:
                if (checked) {
                    // Launch directory chooser

                    Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
                    // The chooser starts at the preferred storage location and may go above it. It
                    // refuses read-only folders and offers to create a KeepSafe folder whose name
                    // can be edited.
                    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                            .activityTitle("Choose Database Location")
                            .allowCreateDirectory(true)
                            .newDirectoryName("KeepSafe")
                            .allowReadOnlyDirectory(false)
                            .allowNewDirectoryNameModification(true)
                            .initialDirectory(externalStoragePath)
                            .allowNavigatingUpBeyondInitialDirectory(true)
                            .build();

                    chooserIntent.putExtra("config", config);

                    // The chosen path arrives later in onActivityResult; customDbPath stays
                    // unchanged until then.
                    startActivityForResult(chooserIntent, REQUEST_DIRECTORY_CHOOSER);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (REQUEST_DIRECTORY_CHOOSER): {
                if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                    // The chosen folder becomes the custom option's label and the database
                    // location.
                    String path = data.getExtras().getString("selected_dir");
                    RadioButton externalStorageRadioButton = (RadioButton) findViewById(R.id.radio_custom_location);
                    externalStorageRadioButton.setText(path);
                    customDbPath = path;
                } else {
                    // Any other result, such as backing out of the chooser, switches the selection
                    // back to internal storage and resets the custom label. This way the screen
                    // never shows a custom choice that has no path.
                    RadioButton radioButton = (RadioButton) findViewById(R.id.radio_internal_storage);
                    radioButton.toggle();
                    customDbPath = null;
                    radioButton = (RadioButton) findViewById(R.id.radio_custom_location);
                    radioButton.setText(R.string.radio_button_custom_location);
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup_password_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
