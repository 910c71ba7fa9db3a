package com.tf.cvcalc.base.formula;

/**
 * Constants of the token format.
 */
public interface FormulaConstants {

    /** The error texts in alphabetical order. */
    char[][] ERROR_CHARS = {
        "#DIV/0!".toCharArray(), "#N/A".toCharArray(), "#NAME?".toCharArray(), "#NULL!".toCharArray(),
        "#NUM!".toCharArray(), "#REF!".toCharArray(), "#VALUE!".toCharArray()
    };
}
