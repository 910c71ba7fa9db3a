/*
 * Base node of the dependency graph. It holds a position and the marked and ranges state used by
 * the graph code. compareTo orders nodes by sheet, row and column. Subclasses supply calculate,
 * and they rewrite their references when cells move or rows and columns shift.
 */
package com.tf.calc.doc;

import com.tf.cvcalc.doc.RangeRef;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * A node of the dependency graph: a grid formula, a defined name or a chart.
 * Cells are ordered by sheet, then row, then column; names and charts use negative
 * rows, so every kind has its own place in that order.
 */
public abstract class Cell implements Comparable, Cloneable {

    protected int sheetIndex;
    /**
     * Negative for non-grid nodes: -2 for names and -1 for charts.
     */
    protected int row;
    /**
     * For names this is the index in the workbook; for charts it is the chart id.
     */
    protected int col;
    private boolean marked;
    private RangeRef[] ranges;

    /**
     * Recalculates the cell.
     */
    public abstract void calculate();

    /**
     * Rewrites the references of the cell after the area src of sheet srcSheet moved to the
     * area dst of sheet dstSheet.
     */
    public abstract void moveReferences(int srcSheet, SheetInfo src, int dstSheet, SheetInfo dst);

    /**
     * Rewrites the references of the cell after delta rows (isRow) or columns were inserted
     * (delta > 0) or deleted (delta < 0) at the area of the sheet.
     */
    public abstract void shiftReferences(int sheet, SheetInfo area, int delta, boolean isRow);

    public int getSheetIndex() {
        return sheetIndex;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public RangeRef[] getRanges() {
        return ranges;
    }

    public void setRanges(RangeRef[] ranges) {
        this.ranges = ranges;
    }

    /**
     * With sheet index 0, a name (row -2) sorts before a chart (row -1), which sorts before a
     * formula at row 0. A global name with sheet -1 sorts before every sheet.
     */
    public int compareTo(Object obj) {
        Cell cell = (Cell) obj;
        if (sheetIndex != cell.sheetIndex) {
            return sheetIndex < cell.sheetIndex ? -1 : 1;
        }
        if (row != cell.row) {
            return row < cell.row ? -1 : 1;
        }
        if (col != cell.col) {
            return col < cell.col ? -1 : 1;
        }
        return 0;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the ranges array.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice, since Cell implements Cloneable.
            throw new InternalError();
        }
    }
}
