/*
 * Maps between three forms of an error: its ordinal, the byte tokens store, and its text. Two
 * parallel arrays indexed by ordinal hold the bytes and texts. Lookups by byte are linear scans
 * over the seven entries.
 */
package com.tf.cvcalc.base.formula;

/**
 * Error codes of the token format.
 */
public class OperatorTable {

    /** The error bytes, indexed by error ordinal: #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A. */
    private static final byte[] CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

    private static final String[] TEXTS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    /**
     * Returns the error byte of an error ordinal.
     */
    public static byte codeFor(int ordinal) {
        // An ordinal outside 0..6 throws ArrayIndexOutOfBoundsException.
        return CODES[ordinal];
    }

    /**
     * Returns the text of an error byte, or null for an unknown byte.
     */
    public static char[] getErrorChars(byte code) {
        int ordinal = ordinalOf(code);
        // A fresh array is built on each call, so a caller may change it freely.
        return ordinal < 0 ? null : TEXTS[ordinal].toCharArray();
    }

    /**
     * Returns the error ordinal of an error byte, or -1 for an unknown byte.
     */
    static int ordinalOf(byte code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return i;
            }
        }
        return -1;
    }
}
