/*
 * A cell seen as a one-cell block: the first and last row are the same, and so are the first and
 * last column. Range code such as RangeRef.intersects therefore treats it like any block.
 */
package com.tf.cvcalc.doc;

/**
 * A single cell as a dependency address.
 */
public class CellRef implements RangeRef {

    protected int row;
    protected int col;

    public CellRef(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getFirstRow() {
        return row;
    }

    public int getLastRow() {
        return row;
    }

    public int getFirstCol() {
        return col;
    }

    public int getLastCol() {
        return col;
    }
}
