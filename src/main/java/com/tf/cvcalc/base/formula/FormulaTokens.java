package com.tf.cvcalc.base.formula;

/**
 * Marks a token writer.
 */
public interface FormulaTokens {
}
