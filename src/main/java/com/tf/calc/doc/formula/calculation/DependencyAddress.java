/*
 * Packs a cell position, together with the sheet, row and column of a cell that depends on it,
 * into shorts and bytes so that each instance stays small.
 */
package com.tf.calc.doc.formula.calculation;

public class DependencyAddress {
    
    private short row, dependentSheet, dependentRow;
    private byte column, dependentColumn;

    public DependencyAddress(int row, int column, int sheetIndex, int dependentRow, int dependentColumn) {
        // Rows and the sheet index are cut to 16 bits and columns to 8 bits, so they have to stay
        // within 0 to 65535 and 0 to 255.
        this.row = (short) row;
        this.column = (byte) column;

        this.dependentSheet = (short) sheetIndex;
        this.dependentRow = (short) dependentRow;
        this.dependentColumn = (byte) dependentColumn;
    }

    public int getRow() {
        // Masking reads the short as unsigned: row 40000 is stored as -25536 and returned as
        // 40000.
        return row & 0xFFFF;
    }

    public int getColumn() {
        return column & 0xFF;
    }

    public int getDependentRow() {
        return dependentRow & 0xFFFF;
    }

    public int getDependentColumn() {
        return dependentColumn & 0xFF;
    }

    public int getDependentSheet() {
        return dependentSheet & 0xFFFF;
    }

    public String toString() {
        return "Row = " + row +
               ", Col = " + column +
               ", dependentSheetIndex = " + dependentSheet +
               ", DependentRow = " + dependentRow +
               ", DependentCol = " + dependentColumn;
    }
}
