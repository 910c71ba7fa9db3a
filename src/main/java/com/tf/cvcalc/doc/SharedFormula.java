/*
 * Holds a shared or array formula's token bytes together with the range it covers;
 * SharedFormulaTable finds it by that range's top-left cell.
 */
package com.tf.cvcalc.doc;

/**
 * A shared or array formula: its tokens and the cells it covers. Cells of the range hold an
 * Exp token with the range's first row and column.
 */
public class SharedFormula {

    private SheetInfo range;
    private byte[] tokens;

    public SharedFormula(SheetInfo range, byte[] tokens) {
        this.range = range;
        this.tokens = tokens;
    }

    public SheetInfo getRange() {
        return range;
    }

    public byte[] getBytes() {
        return tokens;
    }
}
