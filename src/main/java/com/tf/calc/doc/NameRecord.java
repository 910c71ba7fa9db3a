/*
 * A defined name as a graph node. It has tokens, a scope, a function index and the list of cells
 * that use it. Workbook.addName sets its workbook and stores its index in col, so reference
 * rewrites pass null for the workbook until the name has been added. calculate does nothing; move
 * and shift rewrite the tokens.
 */
package com.tf.calc.doc;

import java.util.ArrayList;

import com.tf.calc.doc.formula.FormulaRefAdjuster;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * A defined name: its tokens and the cells that use it.
 */
public class NameRecord extends Cell {

    private String name;
    private byte[] tokens;
    /**
     * Global until setSheet says otherwise.
     */
    private boolean global = true;
    /**
     * -1 until setFunctionIndex; it is passed on in ExternalName.
     */
    private int functionIndex = -1;
    /**
     * Holds each cell at most once.
     */
    private ArrayList dependents = new ArrayList();
    /**
     * Set by Workbook.addName.
     */
    Workbook workbook;

    /**
     * @param flags nothing reads them
     */
    public NameRecord(String name, byte[] tokens, short flags) {
        this.name = name;
        this.tokens = tokens;
        // Stays -1 until setSheet; global names such as Rate keep -1.
        this.sheetIndex = -1;
        // names sort before charts and grid formulas of their sheet
        this.row = -2;
    }

    /**
     * A name keeps no value of its own; the cells using it are calculated on their own.
     */
    public void calculate() {
    }

    public void moveReferences(int srcSheet, SheetInfo src, int dstSheet, SheetInfo dst) {
        // A name is never among the moved cells, so moved is false.
        tokens = FormulaRefAdjuster.adjustFormulaForCopyFull(workbook, tokens, sheetIndex, srcSheet, src, dstSheet, dst, false);
    }

    public void shiftReferences(int sheetIndex, SheetInfo area, int delta, boolean isRow) {
        FormulaRefAdjuster.applyRangeShift(workbook, tokens, this.sheetIndex, sheetIndex, area, delta, isRow);
    }

    public String getName() {
        return name;
    }

    /**
     * The index of the name in the workbook's names.
     */
    public int getIndex() {
        // col is filled in by Workbook.addName with the position in its names.
        return col;
    }

    public boolean isGlobal() {
        return global;
    }

    public byte[] getFormulaBytes() {
        return tokens;
    }

    public void setNameTokens(byte[] tokens) {
        this.tokens = tokens;
    }

    public int getFunctionIndex() {
        return functionIndex;
    }

    public void setFunctionIndex(int functionIndex) {
        this.functionIndex = functionIndex;
    }

    public void addDependent(Cell cell) {
        // Cell does not override equals, so this compares by identity.
        if (!dependents.contains(cell)) {
            dependents.add(cell);
        }
    }

    public void removeDependent(Cell cell) {
        // Removes the first occurrence, or nothing if the cell is absent.
        dependents.remove(cell);
    }

    /**
     * The cells that use the name.
     */
    public ArrayList getFormulas() {
        // Returns the live list, so changes made through it change the name's dependents.
        return dependents;
    }

    /**
     * Package-private; called by Workbook.addName before the name is added.
     */
    void setSheet(int sheetIndex, boolean global) {
        this.sheetIndex = sheetIndex;
        this.global = global;
    }
}
