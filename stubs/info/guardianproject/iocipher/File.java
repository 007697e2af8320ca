/*
 * Stand-in for IOCipher's File (info.guardianproject.iocipher), written for this project from its
 * callers: a path inside the mounted VirtualFileSystem container, answered from the container.
 */
package info.guardianproject.iocipher;

import java.util.List;

public class File extends java.io.File {

    public File(String path) {
        super(path);
    }

    public File(String parent, String child) {
        super(parent, child);
    }

    private static VirtualFileSystem vfs() {
        return VirtualFileSystem.get();
    }

    @Override
    public boolean exists() {
        return vfs().exists(getPath());
    }

    @Override
    public boolean isFile() {
        return exists() && !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return vfs().isDirectory(getPath());
    }

    @Override
    public boolean mkdirs() {
        return vfs().mkdirs(getPath());
    }

    @Override
    public boolean delete() {
        return vfs().delete(getPath());
    }

    @Override
    public long length() {
        try {
            return isFile() ? vfs().read(getPath()).length : 0;
        } catch (java.io.IOException e) {
            return 0;
        }
    }

    @Override
    public File[] listFiles() {
        if (!isDirectory())
            return null;
        List<String> children = vfs().list(getPath());
        File[] files = new File[children.size()];
        for (int i = 0; i < files.length; i++)
            files[i] = new File(children.get(i));
        return files;
    }
}
