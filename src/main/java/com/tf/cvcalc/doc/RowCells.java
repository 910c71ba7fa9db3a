/*
 * Keeps one row's cells in an array indexed by column that only grows: setCell widens it to the
 * highest column written, getCell returns null for any column past its end, and getSpan reports
 * the highest slot.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.CellValue;
import com.tf.cvcalc.base.util.Span;

/**
 * The cells of one sheet row, by column.
 */
public class RowCells {

    private CellValue[] cells = new CellValue[0];

    /**
     * The columns from 0 to the last one that was ever set.
     */
    public Span getSpan() {
        return new Span(cells.length - 1);
    }

    public CellValue getCell(int col) {
        return col < cells.length ? cells[col] : null;
    }

    public void setCell(int col, CellValue value) {
        if (col >= cells.length) {
            CellValue[] grown = new CellValue[col + 1];
            System.arraycopy(cells, 0, grown, 0, cells.length);
            cells = grown;
        }
        cells[col] = value;
    }
}
