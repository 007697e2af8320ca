/*
 * Robolectric tests that walk the app's first run: the unlock screen with no container opens the
 * password setup screen, which checks its two fields, creates the container in the chosen folder
 * and opens a success screen before the user unlocks. Screens are not linked here. Each step takes
 * the intent that one activity started from its shadow's queue and builds the next activity from
 * that intent. Results from the directory chooser are handed back by hand with receiveResult.
 * Fixtures.tearDown runs after every test. The CryptLibManager singleton shows whether a container
 * was left open.
 */
package com.belbeno.keepsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch, password setup, container location, success screen and unlock. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @After
    public void tearDown() {
        Fixtures.tearDown();
    }

    /**
     * Takes the one activity the unlock screen started and checks that it is the setup screen. It
     * then builds that screen from the same intent and runs it through the full create-to-resume
     * lifecycle.
     */
    private static SetupPasswordScreen launchToSetup(ActivityController<UnlockActivity> unlock) {
        Intent setup = shadowOf(unlock.get()).getNextStartedActivity();
        assertEquals(SetupPasswordScreen.class.getName(), setup.getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so an empty queue now proves that
        // exactly one activity was started.
        assertNull(shadowOf(unlock.get()).getNextStartedActivity());
        return Robolectric.buildActivity(SetupPasswordScreen.class, setup).setup().get();
    }

    /**
     * Fills both fields and presses save. It returns the error shown on errorField, which is null
     * when that field got none, so one helper covers both the failing and the passing cases.
     */
    private static CharSequence save(SetupPasswordScreen setup, String password, String confirmation, int errorField) {
        ((EditText) setup.findViewById(R.id.passwordText)).setText(password);
        ((EditText) setup.findViewById(R.id.passwordConfirmText)).setText(confirmation);
        setup.findViewById(R.id.button).performClick();
        return ((EditText) setup.findViewById(errorField)).getError();
    }

    @Test
    public void firstLaunchSetsUpContainerThenUnlocksWithThatPassword() {
        // setup() runs create, start and resume, and that is when the unlock screen, finding no
        // container, starts the setup screen.
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
        SetupPasswordScreen setup = launchToSetup(unlock);
        // Coming back to the unlock screen with no container asks for setup again.
        unlock.pause().resume();
        assertEquals(SetupPasswordScreen.class.getName(), shadowOf(unlock.get()).getNextStartedActivity().getComponent().getClassName());

        // The checks run in this order: an empty password, a password shorter than 3 characters,
        // an empty confirmation, then a mismatch.
        assertEquals("You must enter a password", save(setup, "", "", R.id.passwordText).toString());
        assertEquals("Password must be at least 3 characters long", save(setup, "ab", "ab", R.id.passwordText).toString());
        // On the "ab" case the screen also empties the confirmation field, even though "ab" was
        // typed there.
        assertEquals("", ((EditText) setup.findViewById(R.id.passwordConfirmText)).getText().toString());
        assertEquals("You must re-enter the password", save(setup, "abc", "", R.id.passwordConfirmText).toString());
        assertEquals("Passwords do not match", save(setup, "abc", "abd", R.id.passwordConfirmText).toString());
        // None of the four rejected attempts closes the screen.
        assertFalse(setup.isFinishing());

        // With "abc" twice there is no error, and with the default internal storage option the
        // container file lands in the app's data folder. That folder is what is saved under
        // dbPath.
        assertNull(save(setup, "abc", "abc", R.id.passwordConfirmText));
        String dataDir = setup.getApplicationInfo().dataDir;
        assertTrue(new File(dataDir, CryptLibManager.DB_FILENAME).exists());
        assertEquals(dataDir, setup.getSharedPreferences(UnlockActivity.PREFS_NAME, 0).getString("dbPath", null));
        assertTrue(setup.isFinishing());

        Intent success = shadowOf(setup).getNextStartedActivity();
        assertEquals(SetupSuccessScreen.class.getName(), success.getComponent().getClassName());
        SetupSuccessScreen successScreen = Robolectric.buildActivity(SetupSuccessScreen.class, success).setup().get();
        successScreen.findViewById(R.id.button).performClick();
        assertTrue(successScreen.isFinishing());

        // Back on the unlock screen beneath: it no longer sends the user to setup.
        unlock.pause().resume();
        UnlockActivity screen = unlock.get();
        assertNull(shadowOf(screen).getNextStartedActivity());
        EditText password = (EditText) screen.findViewById(R.id.passwordText);
        password.setText("abd");
        screen.findViewById(R.id.unlockButton).performClick();
        // A wrong password only sets an error on the field and starts no activity.
        assertEquals("Incorrect Password", password.getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        password.setText("abc");
        // Pressing Enter on the password field unlocks just as the button does. On success the
        // field is cleared and the container stays open in CryptLibManager.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent fileList = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileListScreen.class.getName(), fileList.getComponent().getClassName());
        assertEquals("", password.getText().toString());
        assertTrue(CryptLibManager.getInstance().isDBOpen);
    }

    @Test
    public void customLocationIsChosenInTheDirectoryChooser() {
        // Vault is the only folder made under external storage, which is why the test expects it
        // at index 0 of the chooser's list.
        File vault = new File(Environment.getExternalStorageDirectory(), "Vault");
        vault.mkdirs();
        SetupPasswordScreen setup = launchToSetup(Robolectric.buildActivity(UnlockActivity.class).setup());
        RadioButton custom = (RadioButton) setup.findViewById(R.id.radio_custom_location);

        // Backing out of the chooser returns to internal storage.
        custom.performClick();
        // The custom option is opened with startActivityForResult, so the intent is taken from the
        // for-result queue.
        Intent chooser = shadowOf(setup).getNextStartedActivityForResult().intent;
        // A cancelled result puts the selection back on internal storage and leaves the custom
        // label at its default string.
        shadowOf(setup).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(((RadioButton) setup.findViewById(R.id.radio_internal_storage)).isChecked());
        assertEquals(setup.getString(R.string.radio_button_custom_location), custom.getText().toString());

        // The chooser opens at external storage; entering Vault and selecting it chooses it.
        custom.performClick();
        chooser = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        DirectoryChooserActivity dirChooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        // A null text matches the first ListView in the chooser's view tree.
        ListView folders = find(dirChooser.getWindow().getDecorView(), ListView.class, null);
        assertEquals("Vault", folders.getAdapter().getItem(0));
        folders.performItemClick(null, 0, 0);
        // A Button is a TextView, so searching TextViews by the text "Select" finds the chooser's
        // confirm button.
        find(dirChooser.getWindow().getDecorView(), TextView.class, "Select").performClick();
        assertTrue(dirChooser.isFinishing());
        // Robolectric does not deliver one built activity's result to another, so the chooser's
        // code and intent are passed back to the setup screen by hand.
        shadowOf(setup).receiveResult(chooser, shadowOf(dirChooser).getResultCode(), shadowOf(dirChooser).getResultIntent());
        // After a folder is chosen, the custom option's label shows its absolute path.
        assertEquals(vault.getAbsolutePath(), custom.getText().toString());

        save(setup, "abc", "abc", R.id.passwordConfirmText);
        assertTrue(new File(vault, CryptLibManager.DB_FILENAME).exists());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void unwritableLocationShowsDbCreationFailed() {
        SetupPasswordScreen setup = launchToSetup(Robolectric.buildActivity(UnlockActivity.class).setup());
        setup.findViewById(R.id.radio_custom_location).performClick();
        Intent chooser = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Sends a folder result directly, skipping the chooser UI, with a path that cannot hold
        // the container file.
        shadowOf(setup).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, "/no/such/folder"));

        save(setup, "abc", "abc", R.id.passwordConfirmText);
        // When creation fails, a dialog titled "DB Creation Failed" is shown, the screen stays
        // open and no container is left open.
        assertEquals("DB Creation Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(setup.isFinishing());
        assertFalse(CryptLibManager.getInstance().isDBOpen);
    }

    /** The first view of the given type, with the given text when one is given. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, a view that matches the type is cast to TextView, so type must be a
        // TextView class in that case.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        // Searches depth-first, a parent before its children and children in index order, so the
        // first match in that order wins.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        }
        // Null when nothing in the tree matches, including a leaf view of the wrong type.
        return null;
    }
}
