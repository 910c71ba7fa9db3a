package com.tf.cvcalc.base.formula;

/**
 * Marks the token rewriter.
 */
public interface PtgConstants {
}
