/*
 * Finds a chart holder by chart id with a linear scan over a sheet's holder list, and returns the
 * first match in list order.
 */
package com.tf.cvcalc.doc.util;

import java.util.List;

import com.tf.cvcalc.doc.ChartHolder;

/**
 * Sheet helpers.
 */
public class SheetUtil {

    /**
     * Finds the holder of the chart with the given id among a sheet's charts.
     *
     * @param container the chart holders of the sheet
     * @return the holder, or null if no chart has the id
     */
    public static ChartHolder getChartHolder(List container, int chartId) {
        for (int i = 0; i < container.size(); i++) {
            // Every element must be a ChartHolder, or the cast throws ClassCastException.
            ChartHolder holder = (ChartHolder) container.get(i);
            if (holder.getChart().getChartId() == chartId) {
                return holder;
            }
        }
        // An empty list also ends here.
        return null;
    }
}
