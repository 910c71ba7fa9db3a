/*
 * A CalcException subtype, so any handler of CalcException also catches it.
 */
package com.tf.calc.doc.exception;

/**
 * Thrown when a link to another workbook file cannot be read.
 */
public class LinkUpdateException extends CalcException {

    public LinkUpdateException(String message) {
        super(message);
    }
}
