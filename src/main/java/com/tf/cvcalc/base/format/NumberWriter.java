/*
 * Wraps a caller's StringBuffer so that text appended through write can be read back as one char
 * array. Reading starts at a fixed position, so anything the caller put before that position is
 * left out, and anything after it, such as a sign, is kept.
 */
package com.tf.cvcalc.base.format;

/**
 * Collects the characters of a number written into a StringBuffer.
 */
public class NumberWriter {
    private final StringBuffer out;
    private final int start;

    /**
     * @param out the buffer written into
     * @param start the position in the buffer where the number's text begins
     */
    public NumberWriter(StringBuffer out, int start) {
        this.out = out;
        this.start = start;
    }

    public void write(String text) {
        out.append(text);
    }

    /**
     * Returns the buffer's characters from the start position on.
     */
    public char[] toChars() {
        // start must not exceed the buffer's length, or the array size would be negative.
        char[] chars = new char[out.length() - start];
        out.getChars(start, out.length(), chars, 0);
        return chars;
    }
}
