package com.tf.calc.doc.formula;

import com.tf.cvcalc.base.format.LocaleFormat;

import java.util.Locale;

/**
 * Rewrites list and decimal separators from one LocaleFormat to another. Quoted text is left
 * alone, and array constants use the array separator.
 */
class FormatConverter {

  LocaleFormat localeFormat;

  LocaleFormat defaultFormat;

  private final FormulaCompiler owner;

  public FormatConverter(FormulaCompiler compiler) {
    owner = compiler;

    // This Locale has an empty language and an empty country.
    Locale defaultLocale = new Locale("", "");
    localeFormat = new LocaleFormat(defaultLocale);
    defaultFormat = new LocaleFormat();
  }

  /**
   * converts the separators of the given expression.
   * 
   * @param expr
   *          expression
   * @return converted expression string
   * @throws Exception
   */
  public final String convert(String expr) throws Exception {

    // When the formats are equal, the input comes back unchanged.
    if (defaultFormat.isSameAs(localeFormat)) {
      return expr;
    } else {
      return new String(convertChars(expr.toCharArray(), defaultFormat, localeFormat));
    }
  }

  /**
   * @param expr
   *          expression
   * @return converted expression string
   * @throws Exception
   */
  public final char[] convert(char[] expr) throws Exception {
    // Unlike the String overload, this converts the given array in place and returns the same
    // array.
    if (defaultFormat.isSameAs(localeFormat)) {
      return expr;
    } else {
      return convertChars(expr, defaultFormat, localeFormat);
    }
  }

  /**
   * The function that translates expression.
   * 
   * @param expr
   *          expression
   * @param src
   *          source locale format
   * @param dest
   *          destination locale format
   * @return converted expression characters
   * @throws Exception
   *           if a separator is not placed between operands.
   */
  private char[] convertChars(char[] expr, LocaleFormat src, LocaleFormat dest)
      throws Exception {
    src.getThousandSeparator();

    char oldSep = src.getListSeparator();
    char oldDec = src.getDecimalSeparator();
    src.getArraySeparator();

    // new format
    char newDec = dest.getDecimalSeparator();
    dest.getArraySeparator();
    char newSep = dest.getListSeparator();
    dest.getThousandSeparator();

    for (int i = 0; i < expr.length; i++) {
      char c = expr[i];

      if (c == '"') {
        // skip the inside of the quotation.
        i = skipQuotes(expr, i);
      } else if (c == '{') {
        // skip the inside of array formula.
        i = skipBraces(expr, i, src, dest);
      } else if (c == oldSep) { // if separator
        // A separator not bounded by digits and operator chars makes the whole conversion fail
        // with an Exception.
        if (!isBoundary(expr, i))
          throw new Exception();
        expr[i] = newSep;
      } else if (c == oldDec) { // if decimal separator
        expr[i] = newDec;
      }
    }

    return expr;
  }

  /**
   * True when only digits lie between i and the nearest operator char, or the text end, on each
   * side. For example, the ',' in SUM(1,2) passes.
   */
  private boolean isBoundary(char[] expr, int i) {
    int j;
    char c;

    for (j = i - 1; j >= 0; j--) {
      c = expr[j];
      if (Character.isDigit(c))
        continue;
      else if (isOperatorChar(c))
        break;
      else
        return false;
    }

    for (j = i + 1; j < expr.length; j++) {
      c = expr[j];
      if (Character.isDigit(c))
        continue;
      else if (isOperatorChar(c))
        break;
      else
        return false;
    }
    return true;
  }

  private boolean isOperatorChar(char c) {
    return c == ' '/* space */|| c == '+' || c == ';' || c == '&' || c == ',' || c == '-' || c == '*'
        || c == '/' || c == '%' || c == '^' || c == '=' || c == '(' || c == ')' || c == '{' || c == '}';
  }

  /**
   * skip the inside of the curly bracket.
   */
  private int skipBraces(char[] expr, int i, LocaleFormat oldFormat, LocaleFormat newFormat)
      throws Exception {
    char oldSep = oldFormat.getListSeparator();
    // Inside braces, each format's array separator takes the place of the decimal separator.
    char oldDec = oldFormat.getArraySeparator();
    char newDec = newFormat.getArraySeparator();
    char newSep = newFormat.getListSeparator();

    // Starts at the '{' itself and returns the index of '}', so the caller's loop resumes after
    // it. Without a '}', it returns the last index.
    for (i = i; i < expr.length - 1; i++) {
      char c = expr[i];

      if (c == '}') {
        return i; // end of the array.
      } else if (c == '"') {
        i = skipQuotes(expr, i);
      } else if (c == oldSep) { // a separator
        if (!isBoundary(expr, i))
          throw new Exception();
        expr[i] = newSep;
      } else if (c == oldDec) { // a decimal separator
        expr[i] = newDec;
      }
    }
    // no matched
    return expr.length - 1;
  }

  /**
   * skip double quotation mark
   * 
   * @param expr
   * @param i
   * @return
   */
  private int skipQuotes(char[] expr, int i) {
    // A doubled quote is an escaped quote and does not end the string. Returns the closing quote's
    // index, or the last index if there is none.
    for (i = i + 1; i < expr.length - 1; i++) {
      if (expr[i] == '"') {
        if (expr[i + 1] == '"') {
          i++;
        } else {
          return i;
        }
      }
    }
    // no matched '"'
    return expr.length - 1;
  }
}
