package com.tf.cvcalc.base.formula;

/**
 * Marks the formula decompiler.
 */
public interface FormulaCallbacks {
}
