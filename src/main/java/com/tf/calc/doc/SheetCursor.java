package com.tf.calc.doc;

import com.tf.cvcalc.doc.CellCursor;

/**
 * A movable single cell address that also holds its sheet.
 */
public class SheetCursor extends CellCursor {

    private int sheet;

    public SheetCursor(int sheet, int row, int col) {
        super(row, col);
        this.sheet = sheet;
    }

    public void setSheet(int sheet) {
        this.sheet = sheet;
    }
}
