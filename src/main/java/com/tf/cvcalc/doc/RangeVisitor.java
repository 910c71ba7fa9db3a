package com.tf.cvcalc.doc;

/**
 * Receives the ranges of a formula one by one (FormulaHelper.walkReferences).
 */
public interface RangeVisitor {

    /**
     * @return false to stop the walk
     */
    boolean accept(SheetInfo range);
}
