/*
 * Unchecked formula error whose message compile copies into a FormulaException.
 */
package com.tf.calc.doc.formula;

public class FormulaRuntimeException extends RuntimeException {

  /**
   * constructor
   * 
   * @param message
   */
  public FormulaRuntimeException(String message) {
    super(message);
  }
}
