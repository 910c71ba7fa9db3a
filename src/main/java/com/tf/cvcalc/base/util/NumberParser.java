/*
 * Converts number text written for a locale into a double: the locale's decimal separator is
 * swapped for '.' and the result goes to Double.parseDouble. The result stays in value until the
 * next parse.
 */
package com.tf.cvcalc.base.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Reads a number literal written with the decimal separator of a locale.
 */
public class NumberParser {

    private final char decimalSeparator;

    private double value;

    public NumberParser(Locale locale) {
        decimalSeparator = new DecimalFormatSymbols(locale).getDecimalSeparator();
    }

    /**
     * Reads text such as 1, 1.5, .5 or 1e3; surrounding spaces are ignored.
     * @param format not read
     * @throws NumberFormatException if the text is no number
     */
    public void parse(String format, char[] text) {
        // value is assigned only after parsing succeeds, so a failed parse leaves the previous
        // value (0.0 at first). Example: with ',' as the separator, 1,5 becomes 1.5.
        value = Double.parseDouble(new String(text).replace(decimalSeparator, '.'));
    }

    public double getValue() {
        return value;
    }
}
