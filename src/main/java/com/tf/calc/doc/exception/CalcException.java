/*
 * An unchecked exception that carries only a message; LinkUpdateException extends it to mark
 * unreadable workbook links.
 */
package com.tf.calc.doc.exception;

/**
 * Unchecked error of a document operation. The formula compiler turns it into a
 * FormulaException that keeps its message.
 */
public class CalcException extends RuntimeException {

    public CalcException(String message) {
        super(message);
    }
}
