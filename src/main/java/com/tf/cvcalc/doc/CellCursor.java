/*
 * A mutable cell address, so one object can be moved to each cell being tested instead of
 * allocating a new CellRef per cell.
 */
package com.tf.cvcalc.doc;

/**
 * A single cell address that is moved from cell to cell while searching dependents.
 */
public class CellCursor extends CellRef {

    public CellCursor(int row, int col) {
        super(row, col);
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }
}
