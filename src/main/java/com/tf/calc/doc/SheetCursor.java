/*
 * A CellCursor created from a row and column, with sheet-taking signatures for callers that pass
 * one.
 */
package com.tf.calc.doc;

import com.tf.cvcalc.doc.CellCursor;

/**
 * A movable single cell address of a sheet; nothing reads the sheet, so it is not kept.
 */
public class SheetCursor extends CellCursor {

    public SheetCursor(int sheet, int row, int col) {
        super(row, col);
    }

    public void setSheet(int sheet) {
    }
}
