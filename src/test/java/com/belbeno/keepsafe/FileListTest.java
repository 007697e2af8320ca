/*
 * Drives FileListScreen under Robolectric after a real unlock, against a container that setUp
 * creates and leaves open. AsyncTasks run on the calling thread, so their results land on the next
 * main-looper idle. Contents are put in place through CryptLibManager directly, then checked
 * through the list's names and icons, toasts, started intents, files written out and the
 * provider's streams. Answers from other activities are handed back with receiveResult, and
 * recreation is simulated by building a new screen from a saved Bundle.
 */
package com.belbeno.keepsafe;

import static com.belbeno.keepsafe.Fixtures.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Browsing, folders, open, delete, export, settings and re-lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileListTest {
    /**
     * This is the open singleton from createContainer; tests write through it before unlocking and
     * read it back after UI actions.
     */
    private CryptLibManager manager;

    @Before
    public void setUp() throws Exception {
        // Set first so every task started later in the test runs inline.
        runTasksInline();
        manager = createContainer();
    }

    @After
    public void tearDown() {
        // The container and file system are singletons that outlive the test, so they are closed
        // here rather than left open for the next one.
        Fixtures.tearDown();
    }

    private void store(String path, String contents) throws Exception {
        // Each call overwrites the same scratch file in the cache dir, then imports it to the
        // given container path.
        File source = write(new File(context().getCacheDir(), "source"), contents.getBytes());
        manager.importFile(source.getPath(), null, path);
    }

    /** A folder with a file and a subfolder holding another, beside a file at the top. */
    private FileListScreen unlockWithFolderTree() throws Exception {
        // At the root the folder sorts before the file, so position 0 is Folder and position 1 is
        // top.txt; the selection tests rely on this.
        store("/Folder/x.txt", "x");
        store("/Folder/Sub/y.txt", "y");
        store("/top.txt", "t");
        return unlock().get();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the positions and chooses an action of the selection's action mode. */
    private static void actOnSelection(FileListScreen screen, int action, int... positions) {
        ListView list = list(screen);
        for (int position : positions)
            list.setItemChecked(position, true);
        // Checking an item starts the list's modal multiple-choice action mode, which the ListView
        // keeps in a private field, so reflection is used to reach its menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        // Lets the task results posted to the main looper reach the screen before the test
        // asserts.
        idle();
    }

    @Test
    public void browsesFoldersFirstThenFilesWithTheirIcons() throws Exception {
        // makeDir on /Alpha/inner also yields Alpha at the root. The names mix cases to show the
        // sort: folders first, then files, each ignoring case, so Alpha precedes beta and A.pdf
        // precedes b.mp3.
        manager.makeDir("/beta");
        manager.makeDir("/Alpha/inner");
        store("/b.mp3", "b");
        store("/A.pdf", "a");
        store("/c.mov", "c");
        store("/d.MP3", "d");
        FileListScreen screen = unlock().get();

        assertEquals(Arrays.asList("Alpha", "beta", "A.pdf", "b.mp3", "c.mov", "d.MP3"), names(screen));
        // Icons follow the extension as written: b.mp3 gets the sound icon, but d.MP3 falls back
        // to the unknown one.
        int[] icons = {R.drawable.folder_icon, R.drawable.folder_icon, R.drawable.format_pdf,
                R.drawable.format_sound, R.drawable.format_video, R.drawable.format_unknown};
        for (int i = 0; i < icons.length; i++)
            assertTrue(item(screen, i).icon.sameAs(BitmapFactory.decodeResource(screen.getResources(), icons[i])));
        assertFalse(shown(screen, R.id.directoryInfo));

        // Entering a folder shows the directoryInfo bar with the folder's path, without a leading
        // slash.
        tap(screen, 0);
        assertEquals(Collections.singletonList("inner"), names(screen));
        assertEquals("Alpha", ((TextView) screen.findViewById(R.id.txtvSelectedFolderLabel)).getText().toString());
        assertTrue(shown(screen, R.id.directoryInfo));
        tap(screen, 0);
        assertEquals("Alpha/inner", ((TextView) screen.findViewById(R.id.txtvSelectedFolderLabel)).getText().toString());
        // An empty subfolder shows its own notice, not the one for an empty container.
        assertTrue(shown(screen, R.id.emptyElementFolder));
        assertFalse(shown(screen, R.id.emptyElement));

        // Up goes one level, from Alpha/inner to Alpha. Back then returns to the root with all six
        // entries, and back pressed at the root leaves the screen running.
        screen.findViewById(R.id.btnNavUp).performClick();
        assertEquals(Collections.singletonList("inner"), names(screen));
        screen.onBackPressed();
        assertEquals(6, names(screen).size());
        assertFalse(shown(screen, R.id.directoryInfo));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyContainerShowsItsNotice() {
        FileListScreen screen = unlock().get();
        assertTrue(shown(screen, R.id.emptyElement));
        assertFalse(shown(screen, R.id.emptyElementFolder));
    }

    @Test
    public void createFolderNeedsAName() {
        FileListScreen screen = unlock().get();
        // With no camera registered, position 2 of Add/Import opens the name dialog; ImportTest
        // registers a camera and gets the capture intent at that position instead.
        chooseImport(screen, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // The Create button follows the text and is enabled only while the text is not empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("New");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Photos");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Photos"), names(screen));
    }

    @Test
    public void deletesASelectionWithTheFoldersContents() throws Exception {
        FileListScreen screen = unlockWithFolderTree();

        // Position 0 is Folder: the toast counts its two files, x.txt and Sub/y.txt, but not the
        // folders, and listDirs shows that Sub went with it.
        actOnSelection(screen, R.id.delete, 0);
        assertEquals("2 files successfully removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("top.txt"), names(screen));
        assertEquals(Collections.emptyList(), manager.listDirs("/"));
    }

    @Test
    public void exportsDecryptedCopiesKeepingTheirLayout() throws Exception {
        FileListScreen screen = unlockWithFolderTree();
        File destination = new File(context().getFilesDir(), "exported");
        destination.mkdirs();

        // Folder and top.txt are chosen; export first asks for a destination through
        // DirectoryChooserActivity, whose answer is fed back by hand.
        actOnSelection(screen, R.id.export, 0, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(screen).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, destination.getPath()));
        idle();

        // Relative paths are kept under the destination, and the contents are written decrypted.
        assertEquals("x", new String(Files.readAllBytes(new File(destination, "Folder/x.txt").toPath())));
        assertEquals("y", new String(Files.readAllBytes(new File(destination, "Folder/Sub/y.txt").toPath())));
        assertEquals("t", new String(Files.readAllBytes(new File(destination, "top.txt").toPath())));
        assertEquals("3 files successfully exported", ShadowToast.getTextOfLatestToast());
        // There is one media-scanner broadcast per exported file, three in all.
        long scans = shadowOf(screen.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count();
        assertEquals(3, scans);
    }

    @Test
    public void exportChosenBeforeTheListIsRecreatedStillRuns() throws Exception {
        FileListScreen screen = unlockWithFolderTree();
        File destination = new File(context().getFilesDir(), "exported");
        // Only top.txt is chosen, and the destination folder is not created first, so the export
        // has to create it.
        actOnSelection(screen, R.id.export, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // The chooser's answer goes to a new screen built from this state, so the pending export
        // selection has to survive in the Bundle.
        screen.onSaveInstanceState(state);

        FileListScreen recreated = Robolectric.buildActivity(FileListScreen.class).setup(state).get();
        shadowOf(recreated).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, destination.getPath()));
        idle();
        assertEquals("t", new String(Files.readAllBytes(new File(destination, "top.txt").toPath())));
    }

    @Test
    public void openedFileIsServedToTheViewerUntilFocusReturns() throws Exception {
        store("/note.txt", "private words");
        FileListScreen screen = unlock().get();

        tap(screen, 0);
        // Tapping a file starts a viewer for result, with a content URI on the KeepSafeProvider
        // authority.
        Intent view = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.belbeno.KeepSafeProvider", view.getData().getAuthority());
        assertEquals("text/plain", screen.getContentResolver().getType(view.getData()));
        try (InputStream served = screen.getContentResolver().openInputStream(view.getData())) {
            assertEquals("private words", new String(served.readAllBytes()));
        }

        // Regaining focus, as when the viewer closes, deletes the clear copy that the URI's path
        // points at.
        screen.onWindowFocusChanged(true);
        assertFalse(new File(view.getData().getPath()).exists());
    }

    @Test
    public void settingsShowTheContainerAndResetErasesIt() throws Exception {
        FileListScreen screen = unlock().get();
        // createContainer set dbPath to the data dir, so the container file sits there under
        // DB_FILENAME.
        String dbPath = new File(screen.getApplicationInfo().dataDir, CryptLibManager.DB_FILENAME).getPath();
        chooseMenu(screen, R.id.action_settings);
        Intent settingsIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        SettingsActivity settings = settingsController.get();
        assertEquals(dbPath, ((TextView) settings.findViewById(R.id.dbLocationTextView)).getText().toString());
        assertEquals("0KB", ((TextView) settings.findViewById(R.id.dbSizeTextView)).getText().toString());

        // The 1500·1024 NUL chars encode to 1,536,000 bytes. After that, the settings screen,
        // refreshed by pause and resume, shows 1MB, a whole-unit figure.
        store("/big.bin", new String(new char[1500 * 1024]));
        settingsController.pause().resume();
        assertEquals("1MB", ((TextView) settings.findViewById(R.id.dbSizeTextView)).getText().toString());

        // button2 asks for confirmation: the negative button keeps settings open, and the positive
        // one finishes it with a result.
        settings.findViewById(R.id.button2).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.button2).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());

        // The settings result is handed to the list by hand. The list then deletes the container
        // file, clears every preference, starts password setup and finishes.
        shadowOf(screen).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertFalse(new File(dbPath).exists());
        assertTrue(screen.getSharedPreferences(UnlockActivity.PREFS_NAME, 0).getAll().isEmpty());
        assertEquals(SetupPasswordScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void containerIsDeletedWithNoStoreOpenedInThisProcess() {
        // With the store closed and cryptLib cleared by reflection, deleteDB still has to remove
        // the file at the path it computes from the context.
        String dbPath = manager.getDbPath(context());
        manager.closeDB();
        ReflectionHelpers.setField(manager, "cryptLib", null);
        manager.deleteDB(context());
        assertFalse(new File(dbPath).exists());
    }

    private static void toBackgroundAndBack(ActivityController<FileListScreen> controller) {
        controller.pause().stop();
        // Advances the main looper's clock by a second, so work posted with a delay of up to that
        // runs while the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
    }

    @Test
    public void returningFromTheBackgroundLocksUnlessAViewerIsInFront() throws Exception {
        store("/note.txt", "n");
        ActivityController<FileListScreen> controller = unlock();
        FileListScreen screen = controller.get();

        // A viewer started by opening a file keeps the list.
        tap(screen, 0);
        // Consumes the viewer intent; the return trip then leaves the list open.
        shadowOf(screen).getNextStartedActivityForResult();
        toBackgroundAndBack(controller);
        assertFalse(screen.isFinishing());
        // Focus coming back ends the viewer case, so the next trip locks.
        screen.onWindowFocusChanged(true);

        // A leftover clear copy in a subfolder of the tmp dir, which the lock must wipe as well as
        // starting UnlockActivity.
        File tmp = write(new File(screen.getDir("tmp", 0), "f/left.txt"), new byte[] {1});
        toBackgroundAndBack(controller);
        assertFalse(tmp.exists());
        assertEquals(UnlockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreatedListReopensTheContainerWithTheSavedPassword() throws Exception {
        store("/note.txt", "n");
        ActivityController<FileListScreen> controller = unlock();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state must not hold the password as plain text.
        assertFalse(state.toString().contains(PASSWORD));
        // Closing the container first shows that the recreated screen reopens it from that state.
        manager.closeDB();

        FileListScreen recreated = Robolectric.buildActivity(FileListScreen.class).setup(state).get();
        assertTrue(manager.isDBOpen);
        assertEquals(Collections.singletonList("note.txt"), names(recreated));
        assertFalse(recreated.isFinishing());

        manager.closeDB();
        // Without state and with the container closed there is nothing to reopen, so the screen
        // finishes and starts UnlockActivity.
        FileListScreen withoutState = Robolectric.buildActivity(FileListScreen.class).setup().get();
        assertTrue(withoutState.isFinishing());
        assertEquals(UnlockActivity.class.getName(), shadowOf(withoutState).getNextStartedActivity().getComponent().getClassName());
    }
}
