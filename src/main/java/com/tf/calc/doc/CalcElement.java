/*
 * Places a chart in the dependency graph as a Cell. Row -1 and col set to the chart id sort it
 * after names and before grid formulas. formulaLinks gathers the series links that hold formula
 * tokens. calculate evaluates each link at the chart's sheet and stores the value in the link,
 * while moveReferences and shiftReferences rewrite the same links' tokens.
 */
package com.tf.calc.doc;

import java.util.ArrayList;

import com.tf.calc.doc.formula.FormulaRefAdjuster;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.chart.ChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartRecord;

/**
 * A chart on a sheet. Its series links hold formulas that depend on the sheet.
 */
public class CalcElement extends Cell {

    private SheetModel sheet;
    /**
     * Holds ChartSeries objects in the order they were added.
     */
    private ArrayList series = new ArrayList();

    public CalcElement(SheetModel sheet, int chartId) {
        this.sheet = sheet;
        // The sheet index is captured once, at construction.
        this.sheetIndex = sheet.getSheetIndex();
        // charts sort after the names and before the grid formulas of their sheet
        this.row = -1;
        this.col = chartId;
    }

    /**
     * Evaluates the formula of every series link and keeps the results in the links.
     */
    public void calculate() {
        ArrayList links = formulaLinks();
        for (int i = 0; i < links.size(); i++) {
            ChartRecord link = (ChartRecord) links.get(i);
            // Evaluated at the chart's own sheet, so references without a sheet resolve there.
            link.setValue(sheet.getWorkbook().getFormulaHandler().getFunctions().evaluateAt(link.getFormulaTokens(), sheetIndex));
        }
    }

    public void moveReferences(int srcSheet, SheetInfo src, int dstSheet, SheetInfo dst) {
        ArrayList links = formulaLinks();
        for (int i = 0; i < links.size(); i++) {
            ChartRecord link = (ChartRecord) links.get(i);
            // Links are never among the moved cells, so moved is false and their plain references
            // are read on the chart's sheet.
            link.setFormulaTokens(FormulaRefAdjuster.adjustFormulaForCopyFull(sheet.getWorkbook(), link.getFormulaTokens(), sheetIndex, srcSheet, src, dstSheet, dst, false));
        }
    }

    public void shiftReferences(int sheetIndex, SheetInfo area, int delta, boolean isRow) {
        ArrayList links = formulaLinks();
        for (int i = 0; i < links.size(); i++) {
            // The first sheet argument is the chart's own sheet; the second is the sheet whose
            // rows or columns shifted.
            FormulaRefAdjuster.applyRangeShift(sheet.getWorkbook(), ((ChartRecord) links.get(i)).getFormulaTokens(), this.sheetIndex, sheetIndex, area, delta, isRow);
        }
    }

    public int getChartId() {
        return col;
    }

    public void addSeries(ChartSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public ChartSeries getSeries(int index) {
        return (ChartSeries) series.get(index);
    }

    /**
     * The formula tokens of all series links, one byte array per link that has a formula.
     */
    public ArrayList getSeriesTokens() {
        ArrayList links = formulaLinks();
        for (int i = 0; i < links.size(); i++) {
            // The list is built fresh on each call, so swapping links for their byte arrays leaves
            // the series untouched.
            links.set(i, ((ChartRecord) links.get(i)).getFormulaTokens());
        }
        return links;
    }

    /**
     * The series links that have a formula, series by series.
     */
    private ArrayList formulaLinks() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            ChartSeries s = getSeries(i);
            // Each series contributes its title, values, categories and bubbles links, in that
            // order.
            ChartRecord[] links = {s.getTitleLink(), s.getValuesLink(), s.getCategoriesLink(), s.getBubblesLink()};
            for (int j = 0; j < links.length; j++) {
                // Links without tokens are skipped: a series whose only formula is its values link
                // adds one entry.
                if (links[j].getFormulaTokens() != null) {
                    list.add(links[j]);
                }
            }
        }
        return list;
    }
}
