/*
 * Compares characters so that fullwidth input matches its ASCII form.
 */
package com.tf.cvcalc.base.util;

/**
 * Character helpers.
 */
public class CharUtils {

    /**
     * Returns true if c is the ASCII character ascii or its fullwidth form.
     */
    public static boolean matches(char c, char ascii) {
        // Example: 'A' (0x41) also matches 0xFF21.
        return c == ascii || c == ascii + 0xfee0;
    }
}
