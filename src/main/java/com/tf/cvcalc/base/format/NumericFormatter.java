/*
 * Turns a double into text in two steps. toChars writes any sign into a fresh buffer. writeTo then
 * finds the fewest significant digits that read back as the same double and lays them out in plain
 * or exponent form. writeTo writes only the magnitude, so a caller can write its own sign before
 * it through a shared NumberWriter.
 */
package com.tf.cvcalc.base.format;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormatSymbols;

/**
 * Formats a double as the shortest text that reads back as the same double.
 * Magnitudes from 1E-10 to below 1E+21 are written plainly, others with an exponent.
 */
public class NumericFormatter {
    private final double value;
    private final boolean localized;

    /**
     * @param value the number
     * @param localized true to use the default locale's decimal separator instead of '.'
     */
    public NumericFormatter(double value, boolean localized) {
        this.value = value;
        this.localized = localized;
    }

    /**
     * Returns the text of the number, with a leading '-' when it is negative.
     */
    public char[] toChars() {
        StringBuffer sb = new StringBuffer();
        if (value < 0.0) {
            sb.append('-');
        }
        NumberWriter writer = new NumberWriter(sb, 0);
        writeTo(writer);
        return writer.toChars();
    }

    /**
     * Writes the text of the number's magnitude (without a sign).
     */
    public void writeTo(NumberWriter writer) {
        // The value must be finite, because new BigDecimal throws NumberFormatException for NaN
        // and infinity.
        double magnitude = Math.abs(value);
        // Zero is written as 0, and -0.0 gets no sign either, because -0.0 < 0.0 is false in
        // toChars.
        if (magnitude == 0.0) {
            writer.write("0");
            return;
        }
        // The fewest significant digits that read back as the same double.
        BigDecimal exact = new BigDecimal(magnitude);
        BigDecimal digits = exact;
        // Example: 0.1 is held exactly as 0.1000000000000000055..., and precision 1 already parses
        // back to the same double, so the loop stops at once. The loop runs at least once, so
        // digits is always a rounded value.
        for (int precision = 1; precision <= 17; precision++) {
            digits = exact.round(new MathContext(precision));
            if (Double.parseDouble(digits.toString()) == magnitude) {
                break;
            }
        }
        digits = digits.stripTrailingZeros();
        String unscaled = digits.unscaledValue().toString();
        // The number is 0.unscaled times ten to the power of exponent.
        int exponent = unscaled.length() - digits.scale();
        char point = localized ? DecimalFormatSymbols.getInstance().getDecimalSeparator() : '.';

        StringBuffer text = new StringBuffer();
        // Exponent 22 means at least 1E+21, and -10 means below 1E-10. The printed exponent is one
        // less, because the d.ddd form puts one digit before the point: 1.5E22 has unscaled 15 and
        // exponent 23, and is written 1.5E+22.
        if (exponent > 21 || exponent < -9) {
            text.append(unscaled.charAt(0));
            if (unscaled.length() > 1) {
                text.append(point).append(unscaled, 1, unscaled.length());
            }
            text.append('E').append(exponent > 0 ? '+' : '-').append(Math.abs(exponent - 1));
        }
        else if (exponent <= 0) {
            text.append('0').append(point);
            for (int i = exponent; i < 0; i++) {
                text.append('0');
            }
            text.append(unscaled);
        }
        else if (exponent >= unscaled.length()) {
            text.append(unscaled);
            for (int i = unscaled.length(); i < exponent; i++) {
                text.append('0');
            }
        }
        else {
            text.append(unscaled, 0, exponent).append(point).append(unscaled, exponent, unscaled.length());
        }
        writer.write(text.toString());
    }
}
