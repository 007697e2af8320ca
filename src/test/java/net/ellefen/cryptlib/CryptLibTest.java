/*
 * Tests CryptLib's public calls against one container file: create it with a password, add folders
 * and files, list them and close. Then a wrong password is refused, and the container is reopened
 * to copy data out and checked byte for byte. Last come the temp copies, erasing and deleting the
 * container. VirtualFileSystem is a single shared instance whose mount throws when already
 * mounted, so tearDown unmounts after each test, pass or fail.
 */
package net.ellefen.cryptlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import info.guardianproject.iocipher.VirtualFileSystem;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The container library's public calls. */
@RunWith(RobolectricTestRunner.class)
public class CryptLibTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String container = new File(context.getFilesDir(), "test.db").getAbsolutePath();

    @After
    public void tearDown() {
        // Without this, a test that fails while the container is mounted would make the next
        // test's mount throw.
        if (VirtualFileSystem.get().isMounted())
            VirtualFileSystem.get().unmount();
    }

    /**
     * Writes plain input bytes into the cache folder, outside the container, for copyTo to read.
     */
    private File clearFile(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Returns the CryptLib error a call throws. Any other exception fails the test, and a call
     * that does not throw gives null.
     */
    private static CryptLib.Error errorOf(ThrowingCall call) {
        try {
            call.run();
        } catch (CryptLib.CLException e) {
            return e.err;
        } catch (Exception e) {
            fail(e.toString());
        }
        return null;
    }

    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void containerKeepsFilesEncryptedUnderItsPassword() throws Exception {
        byte[] bytes = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run.
        new java.util.Random(1).nextBytes(bytes);
        File source = clearFile("source.bin", bytes);
        File thumb = clearFile("thumb.png", new byte[] {1, 2, 3});

        CryptLib lib = new CryptLib(container, "pw1", context);
        assertTrue(new File(container).exists());
        assertTrue(lib.makeDir("/docs/empty"));
        lib.copyTo(source.getPath(), thumb.getPath(), "/docs/a.bin");
        // The thumbnail path does not exist, yet the copy succeeds. Only asking for b.bin's
        // thumbnail later fails, with ClearInputFileNotFound.
        lib.copyTo(source.getPath(), "/no/thumb.png", "/b.bin");
        // listDirs gives only folders and listFiles only files, each just one level deep: "/"
        // holds folder docs and file b.bin.
        assertEquals(Collections.singletonList("docs"), lib.listDirs("/"));
        assertEquals(Collections.singletonList("b.bin"), lib.listFiles("/"));
        assertEquals(Collections.singletonList("a.bin"), lib.listFiles("/docs"));
        assertEquals(Collections.singletonList("empty"), lib.listDirs("/docs"));
        // A folder that does not exist gives null, whereas an existing empty folder gives an empty
        // list.
        assertNull(lib.listFiles("/missing"));
        lib.close();

        assertEquals(CryptLib.Error.WrongPassword, errorOf(() -> new CryptLib(container, "pw2", context)));

        CryptLib reopened = new CryptLib(container, "pw1", context);
        File out = new File(context.getCacheDir(), "out/a.bin");
        reopened.copyFrom("/docs/a.bin", out.getPath());
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
        assertArrayEquals(bytes, Files.readAllBytes(reopened.createTmpClearFileFrom("/docs/a.bin").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(reopened.createTmpClearThumbFrom("/docs/a.bin").toPath()));
        assertEquals(CryptLib.Error.ClearInputFileNotFound, errorOf(() -> reopened.createTmpClearThumbFrom("/b.bin")));
        // The MD5 read back from the container equals the MD5 of the original bytes, so the data
        // went in unchanged.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(bytes), reopened.__getFileMD5("/docs/a.bin", FileType.CryptFile));

        // Erasing the temp folder removes the clear copy that createTmpClearFileFrom made for
        // /docs/a.bin.
        TmpDir.saveEraseTmpDir();
        assertFalse(FileHelper.getFile("/docs/a.bin", FileType.TmpFile).exists());

        reopened.saveEraseFile("/docs/a.bin");
        // /docs still exists after its only file is erased, so the listing is empty rather than
        // null.
        assertEquals(Collections.emptyList(), reopened.listFiles("/docs"));
        assertEquals(CryptLib.Error.ClearInputFileNotFound, errorOf(() -> reopened.copyFrom("/docs/a.bin", out.getPath())));

        // Removes the container file and also leaves the shared file system unmounted.
        reopened.closeAndDelete();
        assertFalse(new File(container).exists());
        assertFalse(VirtualFileSystem.get().isMounted());
    }
}
