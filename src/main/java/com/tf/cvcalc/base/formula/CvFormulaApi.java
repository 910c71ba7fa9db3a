package com.tf.cvcalc.base.formula;

/**
 * Marks a formula parser of the token format.
 */
public interface CvFormulaApi {
}
