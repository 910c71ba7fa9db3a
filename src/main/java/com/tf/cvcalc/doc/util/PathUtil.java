package com.tf.cvcalc.doc.util;

import java.io.File;

import com.tf.cvcalc.doc.BookPath;

/**
 * Helpers for file paths and the book paths of external references.
 */
public class PathUtil {

    /**
     * The separator of the directories in a book path of formula text.
     */
    public static String getSeparator() {
        return "\\";
    }

    /**
     * The last part of the path, e.g. "Book1.xls" for "/home/a/Book1.xls".
     */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * The directory of the path.
     */
    public static String getParentPath(String path) {
        return new File(path).getParent();
    }

    /**
     * The root the path starts at, e.g. "/" or "C:\".
     */
    public static String getRootPath(String path) {
        File root = new File(path).getAbsoluteFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return root.getPath();
    }

    /**
     * Reads the book part of an external reference, e.g. "data\[Prices.xls]" or "[Prices.xls]".
     * '\' separates the directories; a path starting with '\' starts at the root of the active
     * document's path, any other path in the active document's directory.
     */
    public static BookPath parseBookPath(String text) {
        String path = text.replace("[", "").replace("]", "");
        if (path.indexOf('\\') == -1) {
            return new BookPath(path, 2, 0);
        }
        if (path.charAt(0) == '\\') {
            return new BookPath(path.substring(1).replace('\\', '\u0003'), 3, 1);
        }
        return new BookPath(path.replace('\\', '\u0003'), 2, 1);
    }

    /**
     * The file of the book path, found from the active document's path.
     */
    public static File getBookFile(BookPath path, String documentPath) {
        String name = path.getPath().replace('\u0003', File.separatorChar);
        if (path.getPathEncoding() == 1 && path.getPathType() == 3) {
            return new File(getRootPath(documentPath), name);
        }
        return new File(getParentPath(documentPath), name);
    }
}
