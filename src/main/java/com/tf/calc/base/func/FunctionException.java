/*
 * Exception carrying only an error code; DocFormula results use the same numbering, such as 2 for
 * #VALUE! and 6 for #N/A.
 */
package com.tf.calc.base.func;

/**
 * Thrown by a function or an argument conversion; carries the error code (0..6 = #NULL!,
 * #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A) the evaluator turns into an error value.
 */
public class FunctionException extends Exception {

    /** The error code. */
    private byte errorCode;

    /**
     * Constructs an exception for the error code. Instances are shared and thrown often, so
     * they carry no stack trace.
     *
     * @param errorCode
     */
    public FunctionException(byte errorCode) {
        // Throwable's four-argument constructor here sets no message and no cause, and turns off
        // both suppression and stack trace capture.
        super(null, null, false, false);
        this.errorCode = errorCode;
    }

    public byte getErrorCode() {
        return errorCode;
    }
}
