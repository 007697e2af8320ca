package com.belbeno.keepsafe;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import info.guardianproject.iocipher.VirtualFileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps of the app's tests: a container, an unlock, menus, dialogs and the list. */
class Fixtures {
    static final String PASSWORD = "secret";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the app's tasks on the calling thread; their results then wait for idle(). */
    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the container in the app's data dir, as setup does, and leaves it open. */
    static CryptLibManager createContainer() {
        context().getSharedPreferences(UnlockActivity.PREFS_NAME, 0).edit()
                .putString("dbPath", context().getApplicationInfo().dataDir).commit();
        CryptLibManager manager = CryptLibManager.getInstance();
        manager.openCryptLibDbWithPassword(PASSWORD, context());
        return manager;
    }

    /** Unlocks through UnlockActivity, started as a launch or with the given intent. */
    static ActivityController<FileListScreen> unlock(Intent intent) {
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();
        ((EditText) unlock.findViewById(R.id.passwordText)).setText(PASSWORD);
        unlock.findViewById(R.id.unlockButton).performClick();
        Intent next = shadowOf(unlock).getNextStartedActivity();
        assertNotNull(next);
        ActivityController<FileListScreen> controller = Robolectric.buildActivity(FileListScreen.class, next).setup();
        idle();
        return controller;
    }

    static ActivityController<FileListScreen> unlock() {
        return unlock(new Intent(Intent.ACTION_MAIN));
    }

    /** Chooses an options menu item from the menu that the activity inflates. */
    static void chooseMenu(Activity activity, int itemId) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    /** Chooses an item of the Add/Import dialog. */
    static void chooseImport(FileListScreen screen, int position) {
        chooseMenu(screen, R.id.import_files);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, position, 0);
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.listView);
    }

    static FileListItem item(Activity screen, int position) {
        return (FileListItem) list(screen).getAdapter().getItem(position);
    }

    static List<String> names(Activity screen) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(screen).getAdapter().getCount(); i++)
            names.add(item(screen, i).filename);
        return names;
    }

    static void tap(Activity screen, int position) {
        list(screen).performItemClick(null, position, position);
        idle();
    }

    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Closes what a test opened: the singletons outlive it. */
    static void tearDown() {
        if (CryptLibManager.getInstance().isDBOpen)
            CryptLibManager.getInstance().closeDB();
        if (VirtualFileSystem.get().isMounted())
            VirtualFileSystem.get().unmount();
        ShadowPausedAsyncTask.reset();
    }
}
