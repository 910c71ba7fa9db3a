/*
 * Holds an error as its ordinal 0..6, and converts from the byte that tokens carry by looking that
 * byte up in OperatorTable.
 */
package com.tf.cvcalc.base.formula;

/**
 * An error value. Codes 0..6 are #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A.
 */
public class ErrorValue {

    /** The error code. */
    private byte code;

    public ErrorValue(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Returns the error value of an error byte as tokens hold it, or null for an unknown byte.
     *
     * @param errorByte
     */
    public static ErrorValue valueOf(byte errorByte) {
        // An unknown byte yields -1 from the lookup, so the result is null rather than an
        // exception.
        int code = OperatorTable.ordinalOf(errorByte);
        return code < 0 ? null : new ErrorValue((byte) code);
    }
}
