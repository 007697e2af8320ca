/*
 * Stand-in for IOCipher's FileInputStream (info.guardianproject.iocipher), written for this
 * project from its callers: reads one file of the mounted container.
 */
package info.guardianproject.iocipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class FileInputStream extends ByteArrayInputStream {

    public FileInputStream(String path) throws IOException {
        super(VirtualFileSystem.get().read(path));
    }

    public IOCipherFileChannel getChannel() {
        return new IOCipherFileChannel(buf, null);
    }
}
