package com.tf.cvcalc.base.formula;

/**
 * Marks the formula handler of a workbook.
 */
public interface FormulaHandler {
}
