/*
 * A sheet's grid, kept as an array of rows that setCell grows on demand; absent rows and cells
 * read as a shared blank value. insertRows opens a gap in that array and raises the row of every
 * DocFormula it moves. It does not touch references, which are rewritten through shiftReferences.
 * The sheet also holds the shared-formula and array-formula tables, the chart container and a
 * FormulaIndex created with it.
 */
package com.tf.calc.doc;

import java.util.ArrayList;

import com.tf.calc.doc.formula.calculation.FormulaIndex;
import com.tf.cvcalc.base.util.CellValue;
import com.tf.cvcalc.doc.RowCells;
import com.tf.cvcalc.doc.SharedFormulaTable;

/**
 * A sheet of a workbook: its cells by row, its shared and array formulas, its charts and the
 * index of the formulas that refer to it.
 */
public class SheetModel {

    /**
     * What a blank cell holds.
     */
    private static final CellValue BLANK = new ConstantValue(null);

    private Workbook workbook;
    private String name;
    private int sheetIndex;
    /**
     * Indexed by row number, so its length is the last row set plus one.
     */
    private RowCells[] rows = new RowCells[0];
    private SharedFormulaTable sharedFormulas = new SharedFormulaTable();
    private SharedFormulaTable arrayFormulas = new SharedFormulaTable();
    private ArrayList container = new ArrayList();
    private FormulaIndex formulaIndex;

    /**
     * Package-private; Workbook.addSheet supplies the next free index.
     */
    SheetModel(Workbook workbook, String name, int sheetIndex) {
        this.workbook = workbook;
        this.name = name;
        this.sheetIndex = sheetIndex;
        // Created last, once the sheet's other fields are set.
        this.formulaIndex = new FormulaIndex(this);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public String getName() {
        return name;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    /**
     * @return the cell's content; a blank cell gives a value of null
     */
    public CellValue getCell(int row, int col) {
        // A row past the end, a missing row or a missing cell all give BLANK: getCell(10, 0) on a
        // three-row sheet gives a value of null.
        CellValue value = row < rows.length && rows[row] != null ? rows[row].getCell(col) : null;
        return value == null ? BLANK : value;
    }

    public void setCell(int row, int col, CellValue value) {
        // Grows to exactly row + 1: setCell(3, ...) on three rows gives four.
        if (row >= rows.length) {
            RowCells[] grown = new RowCells[row + 1];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            rows = grown;
        }
        if (rows[row] == null) {
            rows[row] = new RowCells();
        }
        rows[row].setCell(col, value);
    }

    /**
     * Inserts count empty rows at row: the rows from there move down by count, and their
     * formulas with them.
     */
    public void insertRows(int row, int count) {
        if (row >= rows.length) {
            // Inserting at or past the last row moves nothing: insertRows(5, 1) on four rows
            // returns unchanged.
            return;
        }
        RowCells[] grown = new RowCells[rows.length + count];
        System.arraycopy(rows, 0, grown, 0, row);
        // With four rows and insertRows(1, 1), row 0 stays, rows 1..3 move to 2..4, and row 1 is
        // left null.
        System.arraycopy(rows, row, grown, row + count, rows.length - row);
        rows = grown;
        // Only the moved rows are visited; a formula at row 3 ends up with row 4.
        for (int i = row + count; i < rows.length; i++) {
            if (rows[i] == null) {
                continue;
            }
            // Each row is scanned from column 0 to its span end; constants carry no row, so only
            // formulas are updated.
            for (int c = 0; c <= rows[i].getSpan().getEnd(); c++) {
                if (rows[i].getCell(c) instanceof DocFormula) {
                    ((DocFormula) rows[i].getCell(c)).row += count;
                }
            }
        }
    }

    public boolean isBlank(int row, int col) {
        // A cell set explicitly to ConstantValue(null) also counts as blank.
        return getCell(row, col).getValue() == null;
    }

    /**
     * The rows from 0 to the last one that was ever set; rows without cells are null.
     */
    public RowCells[] getRows() {
        return rows;
    }

    /**
     * The last row that was ever set, -1 if none.
     */
    public int getMaxRow() {
        return rows.length - 1;
    }

    /**
     * The last column that was ever set, -1 if none.
     */
    public int getMaxCol() {
        int maxCol = -1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                // Takes the largest span end over all rows that exist.
                maxCol = Math.max(maxCol, rows[i].getSpan().getEnd());
            }
        }
        return maxCol;
    }

    public SharedFormulaTable getSharedFormulas() {
        return sharedFormulas;
    }

    public SharedFormulaTable getArrayFormulas() {
        return arrayFormulas;
    }

    /**
     * The chart holders of the sheet.
     */
    public ArrayList getContainer() {
        return container;
    }

    public FormulaIndex getFormulaIndex() {
        return formulaIndex;
    }

    /**
     * The content of the active cell, A1: nothing moves it.
     */
    public CellValue getActiveCellValue() {
        return getCell(0, 0);
    }
}
