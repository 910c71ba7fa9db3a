package com.tf.cvcalc.base.formula;

/**
 * Marks the formula analysis helper.
 */
public interface FormulaBase {
}
