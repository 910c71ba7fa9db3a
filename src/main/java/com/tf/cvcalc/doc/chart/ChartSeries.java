/*
 * Groups the four links of one chart series, each a ChartRecord of formula tokens and last result,
 * which callers read and replace through the getters and setters.
 */
package com.tf.cvcalc.doc.chart;

import com.tf.cvcalc.doc.chart.rec.ChartRecord;

/**
 * A series of a chart with its four links: title, values, categories and bubble sizes.
 */
public class ChartSeries {

    /**
     * The records are held by reference, so changing the tokens or value of a record returned by a
     * getter changes this series too; the constructor and setters store their arguments unchecked.
     */
    private ChartRecord titleLink;
    private ChartRecord valuesLink;
    private ChartRecord categoriesLink;
    private ChartRecord bubblesLink;

    public ChartSeries(ChartRecord titleLink, ChartRecord valuesLink, ChartRecord categoriesLink, ChartRecord bubblesLink) {
        this.titleLink = titleLink;
        this.valuesLink = valuesLink;
        this.categoriesLink = categoriesLink;
        this.bubblesLink = bubblesLink;
    }

    public ChartRecord getTitleLink() {
        return titleLink;
    }

    public void setTitleLink(ChartRecord titleLink) {
        this.titleLink = titleLink;
    }

    public ChartRecord getValuesLink() {
        return valuesLink;
    }

    public void setValuesLink(ChartRecord valuesLink) {
        this.valuesLink = valuesLink;
    }

    public ChartRecord getCategoriesLink() {
        return categoriesLink;
    }

    public void setCategoriesLink(ChartRecord categoriesLink) {
        this.categoriesLink = categoriesLink;
    }

    public ChartRecord getBubblesLink() {
        return bubblesLink;
    }

    public void setBubblesLink(ChartRecord bubblesLink) {
        this.bubblesLink = bubblesLink;
    }
}
