package com.tf.cvcalc.doc;

/**
 * Marks the document classes that rewrite references.
 */
public interface DocConstants {
}
