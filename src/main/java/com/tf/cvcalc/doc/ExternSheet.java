/*
 * An xti entry's book index and sheet span, plus a deleted flag. The setters are package-private,
 * so only classes of this package, such as ExternTable, change the span and flag as sheets are
 * removed or moved.
 */
package com.tf.cvcalc.doc;

/**
 * An entry of the extern-sheet (xti) table: a book and a span of its sheets.
 */
public class ExternSheet {

    private int bookIndex;
    private int firstSheet;
    private int lastSheet;
    private boolean deleted;

    public ExternSheet(int bookIndex, int firstSheet, int lastSheet) {
        this.bookIndex = bookIndex;
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
    }

    public int getBookIndex() {
        return bookIndex;
    }

    public int getFirstSheet() {
        return firstSheet;
    }

    public int getLastSheet() {
        return lastSheet;
    }

    /**
     * True once every sheet of the span was removed.
     */
    public boolean isDeleted() {
        // Being deleted does not clear the span. The entry keeps its last sheets, so
        // ExternTable.refreshSheet can revive it.
        return deleted;
    }

    void setSheets(int firstSheet, int lastSheet) {
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
    }

    void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
