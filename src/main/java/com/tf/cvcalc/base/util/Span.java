/*
 * Holds one int, the last column of a span that starts at column 0.
 */
package com.tf.cvcalc.base.util;

/**
 * The columns of a row, from 0 to the last one.
 */
public class Span {

    private int end;

    public Span(int end) {
        this.end = end;
    }

    public int getEnd() {
        return end;
    }
}
