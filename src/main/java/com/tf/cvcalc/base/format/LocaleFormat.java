/*
 * Reads a locale's decimal and grouping separators from the JDK's locale data and derives the list
 * separator from the decimal one, so the two never share a character. All values are fixed at
 * construction. The getters only read them, and isSameAs compares two formats on the two
 * characters that change formula text.
 */
package com.tf.cvcalc.base.format;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The separators a locale uses in formula text, taken from the JDK's locale data. The list
 * separator is ';' where the decimal separator is ',', else ','. Inside array constants the
 * decimal separator is the array separator.
 */
public class LocaleFormat {

  private char decimalSeparator;

  private char thousandSeparator;

  private char listSeparator;

  /**
   * the format of the machine's locale
   */
  public LocaleFormat() {
    this(Locale.getDefault());
  }

  public LocaleFormat(Locale locale) {
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
    decimalSeparator = symbols.getDecimalSeparator();
    thousandSeparator = symbols.getGroupingSeparator();
    // Example: a locale whose decimal separator is ',' gets ';' here, and one with '.' gets ','.
    listSeparator = decimalSeparator == ',' ? ';' : ',';
  }

  public final char getDecimalSeparator() {
    return decimalSeparator;
  }

  public final char getThousandSeparator() {
    return thousandSeparator;
  }

  public final char getListSeparator() {
    return listSeparator;
  }

  public final char getArraySeparator() {
    return decimalSeparator;
  }

  /**
   * True when both formats have the same list and decimal separators, the ones formula text
   * holds.
   */
  public final boolean isSameAs(LocaleFormat other) {
    return decimalSeparator == other.decimalSeparator && listSeparator == other.listSeparator;
  }
}
