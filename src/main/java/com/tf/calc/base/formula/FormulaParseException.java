/*
 * Parse failure carrying the last consumed token; the expected kinds and names passed to the
 * constructor are not stored.
 */
package com.tf.calc.base.formula;

/**
 * Thrown when formula text does not parse. The parser keeps the message and span of the error.
 */
public class FormulaParseException extends Exception {

    /** The last token consumed before the failing one, or null. */
    public FormulaToken token;

    /**
     * Leaves token null.
     */
    public FormulaParseException() {
    }

    /**
     * @param token the last token consumed before the failing one
     * @param expected the token kind sequences that could have followed
     * @param names the token names, indexed by kind
     */
    public FormulaParseException(FormulaToken token, int[][] expected, String[] names) {
        this.token = token;
    }
}
