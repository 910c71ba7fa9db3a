package com.tf.cvcalc.base.formula;

/**
 * An error value. Codes 0..6 are #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A.
 */
public class ErrorValue {

    /** The error bytes of the token format, by code. */
    private static final byte[] ERROR_BYTES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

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
        for (byte i = 0; i < ERROR_BYTES.length; i++) {
            if (ERROR_BYTES[i] == errorByte) {
                return new ErrorValue(i);
            }
        }
        return null;
    }
}
