/*
 * Stores a series link's formula token bytes next to the value last computed from them.
 */
package com.tf.cvcalc.doc.chart.rec;

/**
 * A link of a chart series to the sheet: its formula tokens (null when the link holds no
 * formula) and their last result.
 */
public class ChartRecord implements Cloneable {

    private byte[] tokens;
    private Object value;

    public ChartRecord(byte[] tokens) {
        this.tokens = tokens;
    }

    public byte[] getFormulaTokens() {
        return tokens;
    }

    public void setFormulaTokens(byte[] tokens) {
        this.tokens = tokens;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object clone() {
        // The shallow copy shares the token array and the value object with the original, so
        // changing the bytes through one changes both.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
