/*
 * A dependency address for a block reached through an xti entry. It answers whether a given sheet
 * of this workbook lies in that entry's span, and shares this lookup with CellRef3D through the
 * static refersTo.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.Workbook;

/**
 * A block of cells on the sheets of an extern-sheet (xti) entry. The constructor takes (xti,
 * firstRow, lastRow, firstCol, lastCol).
 */
public class AreaRef3D extends FixedRange implements Ref3D {

    private int xti;

    /**
     * The rows come before the columns here, unlike SheetInfo's (firstRow, firstCol, ...) order.
     */
    public AreaRef3D(int xti, int firstRow, int lastRow, int firstCol, int lastCol) {
        super(firstRow, lastRow, firstCol, lastCol);
        this.xti = xti;
    }

    public int getXti() {
        return xti;
    }

    public boolean refersTo(int sheet, Workbook book) {
        return refersTo(xti, sheet, book);
    }

    static boolean refersTo(int xti, int sheet, Workbook book) {
        // xti and the entry's book index must be valid table indexes, or ArrayList.get throws.
        // Only entries of the internal book can match.
        ExternSheet entry = book.getExternSheets().get(xti);
        ExternalBook owner = book.getExternalBooks().get(entry.getBookIndex());
        return owner.isInternal() && entry.getFirstSheet() <= sheet && sheet <= entry.getLastSheet();
    }
}
