package com.tf.cvcalc.doc;

/**
 * The path of an external book file as a reference stores it. With encoding 1 the directories
 * are separated by '\u0003' and the type tells where the path starts: 1 at a drive (first
 * character), 2 in the directory of the active document, 3 at the root of that document's
 * path. With any other encoding the path is a plain file name in the active document's
 * directory.
 */
public class BookPath {

    private String path;
    private int pathType;
    private int pathEncoding;

    public BookPath(String path, int pathType, int pathEncoding) {
        this.path = path;
        this.pathType = pathType;
        this.pathEncoding = pathEncoding;
    }

    public String getPath() {
        return path;
    }

    public int getPathType() {
        return pathType;
    }

    public int getPathEncoding() {
        return pathEncoding;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BookPath)) {
            return false;
        }
        BookPath other = (BookPath) obj;
        return path.equals(other.path) && pathType == other.pathType && pathEncoding == other.pathEncoding;
    }
}
