/*
 * Feeds the lexer one character at a time from a single line of text. setText adds a '\r' end
 * marker and resets the position. readChar advances, beginToken marks where a token starts, and
 * backup steps back. getImage and getSuffix copy the token text out of the same buffer.
 */
package com.tf.calc.base.formula;

import java.io.IOException;

/**
 * Formula text read by the lexer one character at a time.
 */
public class FormulaInput {

    /** Index of the last character read, -1 before the first. */
    public int position;

    /** Length of the text, the end character included. */
    public int length;

    private char[] buffer = new char[0];

    /** Index of the first character of the current token. */
    private int tokenBegin;

    /**
     * Sets the text to read. It is ended with '\r', the character the lexer turns into the end
     * token.
     */
    public void setText(String text) {
        // The end marker makes length one more than the text: "A1" gives A, 1, '\r' and length 3.
        buffer = (text + '\r').toCharArray();
        length = buffer.length;
        // Starting at -1 makes the first readChar return index 0.
        position = -1;
        tokenBegin = 0;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Reads the next character; the end of the text throws IOException.
     */
    public char readChar() throws IOException {
        // Once the '\r' at length - 1 has been read, any further read throws.
        if (position + 1 >= length) {
            throw new IOException();
        }
        return buffer[++position];
    }

    /**
     * Starts a new token at the next character and reads it.
     */
    public char beginToken() throws IOException {
        tokenBegin = position + 1;
        return readChar();
    }

    /**
     * Steps back over the last amount characters read.
     */
    public void backup(int amount) {
        // The characters stepped over are returned again by the following readChar calls.
        position -= amount;
    }

    /**
     * Returns the characters read since the token began.
     */
    public String getImage() {
        // The image spans tokenBegin through position inclusive: begin 0 and position 1 give two
        // characters.
        return new String(buffer, tokenBegin, position + 1 - tokenBegin);
    }

    /**
     * Returns the last len characters read.
     */
    public char[] getSuffix(int len) {
        char[] suffix = new char[len];
        // With position 4 and len 2, it copies the characters at indexes 3 and 4.
        System.arraycopy(buffer, position + 1 - len, suffix, 0, len);
        return suffix;
    }

    /** The text is one line. */
    public int getEndLine() {
        return 1;
    }

    /** Column (1-based) of the last character read. */
    public int getEndColumn() {
        // The column is 1-based: position 0 is column 1.
        return position + 1;
    }
}
