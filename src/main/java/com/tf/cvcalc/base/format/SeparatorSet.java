package com.tf.cvcalc.base.format;

/**
 * The separator characters used when formula text is written.
 */
public class SeparatorSet {
    private final char unionOperator;
    private final char argumentSeparator;
    private final char arrayColumnSeparator;

    /**
     * The default separators: a comma for each.
     */
    public SeparatorSet() {
        this.unionOperator = ',';
        this.argumentSeparator = ',';
        this.arrayColumnSeparator = ',';
    }

    /**
     * The operator that joins two references into a union.
     */
    public char unionOperator() {
        return unionOperator;
    }

    /**
     * The separator between the arguments of a function.
     */
    public char argumentSeparator() {
        return argumentSeparator;
    }

    /**
     * The separator between the columns of an array constant.
     */
    public char arrayColumnSeparator() {
        return arrayColumnSeparator;
    }
}
