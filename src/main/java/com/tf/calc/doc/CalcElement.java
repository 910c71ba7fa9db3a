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
    private ArrayList series = new ArrayList();

    public CalcElement(SheetModel sheet, int chartId) {
        this.sheet = sheet;
        this.sheetIndex = sheet.getSheetIndex();
        // charts sort after the names and before the grid formulas of their sheet
        this.row = -1;
        this.col = chartId;
    }

    /**
     * Evaluates the formula of every series link and keeps the results in the links.
     */
    public void calculate() {
        for (int i = 0; i < series.size(); i++) {
            ChartRecord[] links = links(getSeries(i));
            for (int j = 0; j < links.length; j++) {
                if (links[j].getFormulaTokens() != null) {
                    links[j].setValue(sheet.getWorkbook().getFormulaHandler().getFunctions().evaluateAt(links[j].getFormulaTokens(), sheetIndex));
                }
            }
        }
    }

    public void moveReferences(int srcSheet, SheetInfo src, int dstSheet, SheetInfo dst) {
        for (int i = 0; i < series.size(); i++) {
            ChartRecord[] links = links(getSeries(i));
            for (int j = 0; j < links.length; j++) {
                if (links[j].getFormulaTokens() != null) {
                    links[j].setFormulaTokens(FormulaRefAdjuster.adjustFormulaForCopy(sheet.getWorkbook(), links[j].getFormulaTokens(), sheetIndex, srcSheet, src, dstSheet, dst));
                }
            }
        }
    }

    public void shiftReferences(int sheetIndex, SheetInfo area, int delta, boolean isRow) {
        for (int i = 0; i < series.size(); i++) {
            ChartRecord[] links = links(getSeries(i));
            for (int j = 0; j < links.length; j++) {
                if (links[j].getFormulaTokens() != null) {
                    FormulaRefAdjuster.applyRangeShift(sheet.getWorkbook(), links[j].getFormulaTokens(), this.sheetIndex, sheetIndex, area, delta, isRow);
                }
            }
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
        ArrayList list = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            ChartRecord[] links = links(getSeries(i));
            for (int j = 0; j < links.length; j++) {
                if (links[j].getFormulaTokens() != null) {
                    list.add(links[j].getFormulaTokens());
                }
            }
        }
        return list;
    }

    private static ChartRecord[] links(ChartSeries s) {
        return new ChartRecord[] {s.getTitleLink(), s.getValuesLink(), s.getCategoriesLink(), s.getBubblesLink()};
    }
}
