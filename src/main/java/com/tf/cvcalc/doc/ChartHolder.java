/*
 * Keeps a reference to one chart element, which is set at construction and never replaced.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.CalcElement;

/**
 * Holds a chart placed on a sheet.
 */
public class ChartHolder {

    private CalcElement chart;

    public ChartHolder(CalcElement chart) {
        this.chart = chart;
    }

    public CalcElement getChart() {
        return chart;
    }
}
