package com.belbeno.keepsafe;

/**
 * Splits a path such as "/a/b/x.pdf" by its separator character. The extension character is
 * taken too, though the complete file name keeps the extension.
 */
public class Filename {
    private String fullPath;
    private char pathSeparator;

    public Filename(String path, char separator, char extension) {
        fullPath = path;
        pathSeparator = separator;
    }

    /**
     * The last path element with its extension: "/a/b/x.pdf" gives "x.pdf", "/a/sub" gives "sub".
     */
    public String completeFilename() {
        return fullPath.substring(fullPath.lastIndexOf(pathSeparator) + 1);
    }
}
