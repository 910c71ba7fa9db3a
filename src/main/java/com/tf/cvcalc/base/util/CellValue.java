/*
 * A read-only view of a cell: formula or constant, its format index, and its value.
 */
package com.tf.cvcalc.base.util;

/**
 * What a grid cell holds: a constant or a formula.
 */
public interface CellValue {

    boolean isFormula();

    short getFormatIndex();

    /**
     * The constant's value or the formula's last result; null for a blank.
     */
    Object getValue();
}
