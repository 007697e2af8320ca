package com.belbeno.keepsafe;

/**
 * Splits a path such as "/a/b/x.pdf" by its separator and extension characters.
 */
public class Filename {
    private String fullPath;
    private char pathSeparator, extensionSeparator;

    public Filename(String path, char separator, char extension) {
        fullPath = path;
        pathSeparator = separator;
        extensionSeparator = extension;
    }

    /**
     * The last path element with its extension: "/a/b/x.pdf" gives "x.pdf", "/a/sub" gives "sub".
     */
    public String completeFilename() {
        return fullPath.substring(fullPath.lastIndexOf(pathSeparator) + 1);
    }
}
