/*
 * Stand-in for IOCipher's FileOutputStream (info.guardianproject.iocipher), written for this
 * project from its callers: what is written goes into the container as one file when the stream
 * or its channel is closed.
 */
package info.guardianproject.iocipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FileOutputStream extends ByteArrayOutputStream {
    private final String path;
    private boolean closed;

    public FileOutputStream(String path) throws IOException {
        this.path = path;
        VirtualFileSystem.get().write(path, new byte[0]);
    }

    public IOCipherFileChannel getChannel() {
        return new IOCipherFileChannel(null, this);
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            VirtualFileSystem.get().write(path, toByteArray());
        }
    }
}
