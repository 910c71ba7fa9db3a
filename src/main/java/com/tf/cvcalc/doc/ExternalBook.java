/*
 * Describes one book an xti entry can point at, and reads cell values from a loaded copy of it.
 * The fields tell the kind of book. internal is set through the package constructor, which
 * ExternalBookTable uses for book 0. A non-null path marks another file, and addIn is set by
 * callers. equals compares kind and path but not sheet names, which lets ExternalBookTable.add
 * find a book already listed.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.base.formula.ErrorValue;

/**
 * A book the extern-sheet entries point at: the workbook itself (internal), the add-in
 * functions, or another workbook file with its path and sheet names.
 */
public class ExternalBook {

    private boolean internal;
    private boolean addIn;
    private BookPath path;
    /**
     * Starts empty rather than null, so getSheetIndex works before any names are set.
     */
    private String[] sheetNames = new String[0];

    public ExternalBook() {
    }

    ExternalBook(boolean internal) {
        this.internal = internal;
    }

    /**
     * True for the workbook itself.
     */
    public boolean isInternal() {
        return internal;
    }

    /**
     * True for another workbook file.
     */
    public boolean isExternal() {
        return path != null;
    }

    public void setAddIn(boolean addIn) {
        this.addIn = addIn;
    }

    public BookPath getPath() {
        return path;
    }

    public void setPath(BookPath path) {
        this.path = path;
    }

    public String[] getSheetNames() {
        return sheetNames;
    }

    public void setSheetNames(String[] sheetNames) {
        this.sheetNames = sheetNames;
    }

    /**
     * @return the index of the sheet with the name, -1 if there is none
     */
    public int getSheetIndex(String name) {
        for (int i = 0; i < sheetNames.length; i++) {
            // Case is ignored, so sheet1 finds Sheet1, and the first match wins.
            if (sheetNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a cell of the loaded book: a Double, String, Boolean, ErrorValue, or null for a
     * blank. Without a loaded book the value is #REF!.
     */
    public Object getValue(int sheet, Workbook doc, int row, int col) {
        if (doc == null || doc.getSheet(sheet) == null) {
            // Code 3 is #REF! in ErrorValue's ordering.
            return new ErrorValue((byte) 3);
        }
        return doc.getSheet(sheet).getCell(row, col).getValue();
    }

    /**
     * Reads the cells of rows firstRow..lastRow and columns firstCol..lastCol, by row.
     */
    public Object[][] getValues(int sheet, Workbook doc, int firstRow, int lastRow, int firstCol, int lastCol) {
        // Example: rows 2..3 and columns 0..2 give a 2 by 3 array, with values[1][2] holding row
        // 3, column 2. A last index one below the first gives an empty dimension, and a lower one
        // throws NegativeArraySizeException.
        Object[][] values = new Object[lastRow - firstRow + 1][lastCol - firstCol + 1];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = getValue(sheet, doc, firstRow + i, firstCol + j);
            }
        }
        return values;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ExternalBook)) {
            return false;
        }
        ExternalBook other = (ExternalBook) obj;
        return internal == other.internal && addIn == other.addIn
                && (path == null ? other.path == null : path.equals(other.path));
    }
}
