/*
 * Exercises each way files enter the container: a single file picked through a system chooser, a
 * storage folder picked through DirectoryChooserActivity, a camera capture, and files shared to
 * UnlockActivity. Sources are written into Robolectric's external storage dir, each test creates
 * its own container, and tasks run inline so their results arrive on idle. Other apps' answers are
 * faked with receiveResult or, for the camera, by writing the capture file that the intent names.
 * tearDown also drops the camera that the capture test registers through a static shadow.
 */
package com.belbeno.keepsafe;

import static com.belbeno.keepsafe.Fixtures.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Importing a file, a folder, a capture, and files shared from other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
    /**
     * The device's external storage, which is also where ExternalStorage starts the directory
     * choosers.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        runTasksInline();
    }

    @After
    public void tearDown() {
        Fixtures.tearDown();
        ShadowCamera.clearCameraInfo();
    }

    private File picture(String name) throws Exception {
        // A 200×100 solid red PNG, so a red pixel at a thumbnail's centre shows the thumbnail was
        // made from the picture and not from a format icon.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(storage, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void pickFile(FileListScreen screen, File file) {
        chooseImport(screen, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void singleFilesAreImportedAfterTheOneTimeWarning() throws Exception {
        createContainer();
        FileListScreen screen = unlock().get();
        File picture = picture("photo.png");
        File pdf = write(new File(storage, "doc.pdf"), "%PDF".getBytes());

        pickFile(screen, picture);
        // The first import asks about deleting sources and waits: nothing is listed until the
        // positive button is clicked.
        assertEquals("Delete Source Files", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Collections.emptyList(), names(screen));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 file successfully imported", ShadowToast.getTextOfLatestToast());

        pickFile(screen, pdf);
        // The warning is not shown again, so the latest dialog is still Add/Import and the file
        // goes straight in.
        assertEquals("Add/Import", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Arrays.asList("doc.pdf", "photo.png"), names(screen));
        assertTrue(item(screen, 0).icon.sameAs(BitmapFactory.decodeResource(screen.getResources(), R.drawable.format_pdf)));
        Bitmap thumbnail = item(screen, 1).icon;
        assertEquals(Color.RED, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
        // The thumbnails written to the cache during import are gone afterwards.
        assertArrayEquals(new String[0], screen.getCacheDir().list());
    }

    @Test
    public void folderFromStorageKeepsItsStructureUnderItsName() throws Exception {
        CryptLibManager manager = createContainer();
        write(new File(storage, "Trip/a.txt"), "a".getBytes());
        write(new File(storage, "Trip/Sub/b.txt"), "b".getBytes());
        // Empty checks that an empty subfolder is still recreated; Nothing is imported on its own
        // afterwards.
        new File(storage, "Trip/Empty").mkdirs();
        new File(storage, "Nothing").mkdirs();
        FileListScreen screen = unlock().get();

        chooseImport(screen, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(screen).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, new File(storage, "Trip").getPath()));
        // The positive click answers the one-time warning, since this is the container's first
        // import.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Collections.singletonList("a.txt"), manager.listFiles("/Trip"));
        assertEquals(Arrays.asList("Empty", "Sub"), manager.listDirs("/Trip"));
        assertEquals(Collections.singletonList("b.txt"), manager.listFiles("/Trip/Sub"));
        // Only files are counted, here a.txt and b.txt.
        assertEquals("2 files successfully imported", ShadowToast.getTextOfLatestToast());

        chooseImport(screen, 1);
        chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, new File(storage, "Nothing").getPath()));
        // An empty folder imports with no warning, since the warning was already shown, and
        // appears at the root as a folder.
        idle();
        assertEquals(Arrays.asList("Nothing", "Trip"), names(screen));
    }

    @Test
    public void takePhotoImportsTheCaptureAndRemovesItsFolder() throws Exception {
        // A registered camera puts the capture item at position 2, and the preset flag skips the
        // warning so the capture imports at once.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        createContainer();
        context().getSharedPreferences(UnlockActivity.PREFS_NAME, 0).edit().putBoolean("hasShownImportAlert", true).commit();
        FileListScreen screen = unlock().get();

        chooseImport(screen, 2);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera app runs, so the test writes the capture itself to the EXTRA_OUTPUT path.
        write(new File(output.getPath()), new byte[] {7});
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        assertEquals(Collections.singletonList(new File(output.getPath()).getName()), names(screen));
        // The capture keeps its file name in the container, and the temporary capture dir is
        // removed entirely.
        assertFalse(new File(FileListScreen.IMAGE_CAPTURE_TEMP_DIR).exists());
    }

    private static Intent share(String action, String type) {
        return new Intent(action).setType(type);
    }

    @Test
    public void sharedFilesAreImportedAfterUnlock() throws Exception {
        CryptLibManager manager = createContainer();
        File one = write(new File(storage, "one.txt"), "1".getBytes());
        File two = write(new File(storage, "two.txt"), "2".getBytes());

        // With no folders yet, a shared file goes straight into the root.
        Intent send = share(Intent.ACTION_SEND, "application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(one));
        // The prompt's label tells a single shared file apart from several.
        UnlockActivity prompt = Robolectric.buildActivity(UnlockActivity.class, send).setup().get();
        assertEquals("Enter Password to Import File", ((TextView) prompt.findViewById(R.id.enterPasswordLabel)).getText().toString());
        FileListScreen screen = unlock(send).get();
        assertEquals(Collections.singletonList("one.txt"), names(screen));
        // Created after the first share, so only the second share finds a folder at the root.
        manager.makeDir("/Inbox");

        // With folders, the import bar asks for one; Confirm imports into the browsed folder.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two)));
        Intent sendMultiple = share(Intent.ACTION_SEND_MULTIPLE, "text/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        prompt = Robolectric.buildActivity(UnlockActivity.class, sendMultiple).setup().get();
        assertEquals("Enter Password to Import Files", ((TextView) prompt.findViewById(R.id.enterPasswordLabel)).getText().toString());
        screen = unlock(sendMultiple).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selectDirectoryForImport).getVisibility());
        assertEquals("Select folder for import of 2 items",
                ((TextView) screen.findViewById(R.id.txtSelectImportFolderPromptLabel)).getText().toString());
        // Folders list before files, so position 0 at the root is Inbox, not one.txt.
        tap(screen, 0);
        screen.findViewById(R.id.confirmImportBtn).performClick();
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.selectDirectoryForImport).getVisibility());
        assertEquals(Arrays.asList("one.txt", "two.txt"), CryptLibManager.getInstance().listFiles("/Inbox"));
    }

    @Test
    public void sharedTextIsRefused() {
        Intent text = share(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        createContainer();
        UnlockActivity prompt = Robolectric.buildActivity(UnlockActivity.class, text).setup().get();
        assertEquals("Cannot import text into KeepSafe currently", ShadowToast.getTextOfLatestToast());
        // A text share is refused with a toast at once, and the prompt keeps its plain label.
        assertEquals("Enter Password", ((TextView) prompt.findViewById(R.id.enterPasswordLabel)).getText().toString());
    }
}
