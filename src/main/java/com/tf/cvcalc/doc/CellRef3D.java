/*
 * A one-cell address on the sheets of an xti entry. Whether it covers a sheet is decided by the
 * same lookup AreaRef3D uses.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.Workbook;

/**
 * A single cell on the sheets of an extern-sheet (xti) entry.
 */
public class CellRef3D extends CellRef implements Ref3D {

    private int xti;

    public CellRef3D(int xti, int row, int col) {
        super(row, col);
        this.xti = xti;
    }

    public int getXti() {
        return xti;
    }

    public boolean refersTo(int sheet, Workbook book) {
        return AreaRef3D.refersTo(xti, sheet, book);
    }
}
