package com.tf.calc.doc.formula;

/**
 * This class is representing a formula exception.
 */
public class FormulaException extends Exception {

  /**
   * the begin index of the error token
   */
  private int beginIndex;

  /**
   * the end index of the error token
   */
  private int endIndex;

  /**
   * the native code
   */
  byte[] bytes;

  /**
   * constructor
   * 
   * @param e
   */
  public FormulaException(Throwable e, String msg, int beginIndex, int endIndex, byte[] native_) {
    // The cause stays on the exception chain. beginIndex and endIndex mark the span of the failing
    // token in the formula text.
    super(msg, e);
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    bytes = native_;
  }

  public FormulaException() {
  }

  public FormulaException(String msg, int beginIndex, int endIndex, byte[] native_) {
    super(msg);
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;
    bytes = native_;
  }

  /**
   * This is true only when native code came with the error. FormulaCompiler passes bytes only when
   * the parser recorded an error without throwing.
   */
  public final boolean hasBytes() {
    return bytes == null ? false : true;
  }

  public final int getBeginIndex() {
    return beginIndex;
  }

  public final int getEndIndex() {
    return endIndex;
  }

  public final byte[] getBytes() {
    return bytes;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "BeginIndex=" + beginIndex + ", EndIndex=" + endIndex;
  }
}
