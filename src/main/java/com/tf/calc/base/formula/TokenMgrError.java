/*
 * Lexer error whose message gives the position and the offending character; the reason code is
 * accepted but not stored.
 */
package com.tf.calc.base.formula;

/**
 * Thrown by the lexer on text that forms no token.
 */
public class TokenMgrError extends Error {

    /**
     * @param reason 0 for a lexical error, 2 for an invalid lexical state
     */
    public TokenMgrError(String message, int reason) {
        super(message);
    }

    public TokenMgrError(boolean eof, int lexState, int line, int column, String after, char c,
            int reason) {
        this("Lexical error at line " + line + ", column " + column + ". Encountered: "
                + (eof ? "<EOF> " : "\"" + c + "\" (" + (int) c + "), ") + "after : \"" + after
                + "\"", reason);
    }
}
