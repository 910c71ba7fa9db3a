/*
 * An immutable block: all four inclusive bounds are final and set once, and a single row has
 * firstRow equal to lastRow. The constructor takes rows before columns, unlike SheetInfo's order.
 */
package com.tf.cvcalc.doc;

/**
 * A block of cells that does not change. The constructor takes (firstRow, lastRow, firstCol,
 * lastCol).
 */
public class FixedRange implements RangeRef {

    private final int firstRow;
    private final int lastRow;
    private final int firstCol;
    private final int lastCol;

    public FixedRange(int firstRow, int lastRow, int firstCol, int lastCol) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstCol = firstCol;
        this.lastCol = lastCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }
}
