/*
 * Fixed separators for writing formula text. Every method returns a comma whatever the locale, so
 * unions, arguments and array columns are written with the same character.
 */
package com.tf.cvcalc.base.format;

/**
 * The separator characters used when formula text is written: a comma for each.
 */
public class SeparatorSet {

    /**
     * The operator that joins two references into a union.
     */
    public char unionOperator() {
        return ',';
    }

    /**
     * The separator between the arguments of a function.
     */
    public char argumentSeparator() {
        return ',';
    }

    /**
     * The separator between the columns of an array constant.
     */
    public char arrayColumnSeparator() {
        return ',';
    }
}
