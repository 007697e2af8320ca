/*
 * Stand-in for IOCipher's IOCipherFileChannel (info.guardianproject.iocipher), written for this
 * project from its callers: the channel of a container file, read from its contents or written
 * into its output stream.
 */
package info.guardianproject.iocipher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class IOCipherFileChannel implements WritableByteChannel {
    private final byte[] contents;
    private final FileOutputStream out;
    private boolean open = true;

    IOCipherFileChannel(byte[] contents, FileOutputStream out) {
        this.contents = contents;
        this.out = out;
    }

    public long size() {
        return contents != null ? contents.length : out.size();
    }

    /** Writes up to count bytes from position on into target, and returns how many it wrote. */
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        int length = (int) Math.max(0, Math.min(count, contents.length - position));
        ByteBuffer buffer = ByteBuffer.wrap(contents, (int) position, length);
        while (buffer.hasRemaining())
            target.write(buffer);
        return length;
    }

    @Override
    public int write(ByteBuffer source) {
        int length = source.remaining();
        byte[] bytes = new byte[length];
        source.get(bytes);
        out.write(bytes, 0, length);
        return length;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        open = false;
        if (out != null)
            out.close();
    }
}
