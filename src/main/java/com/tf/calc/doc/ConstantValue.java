/*
 * Immutable holder for a constant cell's value, reported as a non-formula with format index 0.
 */
package com.tf.calc.doc;

import com.tf.cvcalc.base.util.CellValue;

/**
 * A constant cell: a Double, String, Boolean or ErrorValue.
 */
public class ConstantValue implements CellValue {

    /**
     * May be null; SheetModel's blank cell holds null.
     */
    private Object value;

    public ConstantValue(Object value) {
        this.value = value;
    }

    public boolean isFormula() {
        return false;
    }

    public short getFormatIndex() {
        return 0;
    }

    public Object getValue() {
        return value;
    }
}
