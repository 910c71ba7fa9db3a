package com.tf.calc.base.formula;

/**
 * Marks a formula parser.
 */
public interface FormulaParserApi {
}
