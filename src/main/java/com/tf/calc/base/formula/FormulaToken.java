/*
 * A lexer token holding its kind and text, linked through next into the lookahead chain the parser
 * walks.
 */
package com.tf.calc.base.formula;

/**
 * A token read by the lexer. Tokens are chained through next as the parser reads ahead.
 */
public class FormulaToken {

    /** The token kind; FormulaConstants.TOKEN_NAMES names each kind. */
    public int kind;

    /** The token text. */
    public String text;

    /** The token read after this one, or null if not read yet. */
    public FormulaToken next;

    public static FormulaToken newToken(int kind) {
        return new FormulaToken();
    }
}
