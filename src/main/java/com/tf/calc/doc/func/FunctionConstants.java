package com.tf.calc.doc.func;

/**
 * Constants of the function library.
 */
public interface FunctionConstants {
}
