/*
 * Collects a sheet's shared or array formulas in insertion order and finds one by the top-left
 * cell of its range.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;

/**
 * The shared or the array formulas of a sheet.
 */
public class SharedFormulaTable {

    private ArrayList formulas = new ArrayList();

    public void add(SharedFormula formula) {
        formulas.add(formula);
    }

    /**
     * Finds the formula whose range starts at the row and column.
     *
     * @return the formula, or null if there is none
     */
    public SharedFormula get(int row, int col) {
        // Linear scan; if two formulas start at the same cell, the one added first is returned.
        for (int i = 0; i < formulas.size(); i++) {
            SharedFormula formula = (SharedFormula) formulas.get(i);
            if (formula.getRange().getFirstRow() == row && formula.getRange().getFirstCol() == col) {
                return formula;
            }
        }
        return null;
    }
}
