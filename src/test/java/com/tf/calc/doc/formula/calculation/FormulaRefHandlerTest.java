/*
 * Runs the recalculation engine of a two-sheet workbook end to end. setUp places a small chain of
 * formulas, registers a listener that records each recalculated cell in order, and calculates
 * once, so every test starts with A2 = 2, A3 = 3, B1 = 6 and Sheet2!A1 = 6. Tests then change
 * cells or reshape the sheet and check both values and the order of the recorded list. Row shifts
 * and moves follow a fixed order: notify the handler, change the sheet, then notify it again.
 * Cycles, deferred calculation, array formulas, names, chart series, and the XtiCellList and
 * CellMarks helpers are covered too.
 */
package com.tf.calc.doc.formula.calculation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.CalcElement;
import com.tf.calc.doc.Cell;
import com.tf.calc.doc.ConstantValue;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.formula.FormulaCompiler;
import com.tf.calc.doc.formula.FormulaException;
import com.tf.calc.doc.util.ChangeListener;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.util.CellValue;
import com.tf.cvcalc.doc.FixedRange;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.chart.ChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartRecord;

public class FormulaRefHandlerTest {

    private Workbook book;
    private FormulaCompiler compiler;
    private FormulaRefHandler handler;
    private SheetModel sheet1;
    private SheetModel sheet2;
    /**
     * Cells given to the listener, in the order the handler recalculated them; tests compare it as
     * a whole list.
     */
    private List<Cell> changed = new ArrayList<Cell>();
    /**
     * Formulas from setUp. Tests that move cells repoint these fields, so assertValues reads the
     * moved cells.
     */
    private DocFormula a2, a3, b1, s2a1;

    /** Issue 8's workbook: A1 = 1, A2 =A1*2, A3 =A2+A1, B1 =SUM(A1:A3), Sheet2!A1 =Sheet1!B1. */
    @Before
    public void setUp() throws Exception {
        book = new Workbook();
        compiler = new FormulaCompiler(book);
        handler = book.getRefHandler();
        sheet1 = book.addSheet("Sheet1");
        sheet2 = book.addSheet("Sheet2");
        // A1 is a plain constant, so it is not among the values assertValues checks.
        sheet1.setCell(0, 0, new ConstantValue(new Double(1)));
        a2 = formula(sheet1, 1, 0, "=A1*2");
        a3 = formula(sheet1, 2, 0, "=A2+A1");
        b1 = formula(sheet1, 0, 1, "=SUM(A1:A3)");
        s2a1 = formula(sheet2, 0, 0, "=Sheet1!B1");
        handler.addListener(new ChangeListener() {
            public void cellChanged(Cell cell) {
                changed.add(cell);
            }
        });
        // Gives every formula a value before a test begins, the chain's base for each later
        // assertion.
        handler.calcAll();
    }

    private DocFormula formula(SheetModel sheet, int row, int col, String text) throws Exception {
        // Compiled at its own row and column, then placed on the sheet. Tests that add formulas
        // after calcAll also pass them to updateCell.
        DocFormula formula = new DocFormula(sheet, row, col, compiler.compile(text, row, col, false, false, 0));
        sheet.setCell(row, col, formula);
        return formula;
    }

    private void setA1(double value) throws FormulaException {
        // The constant is replaced before the one-cell region A1 is recalculated. With a cycle
        // among its dependents, recalcRegion throws FormulaException.
        sheet1.setCell(0, 0, new ConstantValue(new Double(value)));
        handler.recalcRegion(sheet1, new FixedRange(0, 0, 0, 0));
    }

    /**
     * Checks A2, A3, B1 and Sheet2!A1 in that order; passing fewer values checks only the first
     * ones.
     */
    private void assertValues(double... values) {
        DocFormula[] cells = {a2, a3, b1, s2a1};
        for (int i = 0; i < values.length; i++) {
            assertEquals(new Double(values[i]), cells[i].getValue());
        }
    }

    @Test
    public void changedCellRecalculatesDependentsInOrderOnce() throws Exception {
        // A1 = 5 gives A2 = 10, A3 = 15, B1 = 5+10+15 = 30, and Sheet2!A1 = 30. Each dependent is
        // recorded once, after the cells it reads.
        setA1(5);
        assertValues(10, 15, 30, 30);
        assertEquals(Arrays.asList(a2, a3, b1, s2a1), changed);
    }

    /** A1 edited into the formula =5: updateCell queues it, flushPending calculates it and its dependents. */
    @Test
    public void editedFormulaIsCalculatedByFlushPending() throws Exception {
        DocFormula a1 = formula(sheet1, 0, 0, "=5");
        // Marking it dirty and passing it to updateCell queues it; flushPending returns true
        // because queued work was done.
        a1.setDirty(true);
        handler.updateCell(a1);
        assertTrue(handler.flushPending());
        assertEquals(new Double(5), a1.getValue());
        assertValues(10, 15, 30, 30);
    }

    /** C1:C4 holds the array formula =A1:A3*10: each cell keeps its own element, C4 #N/A. */
    @Test
    public void arrayFormulaCellsKeepTheirElement() throws Exception {
        // The array spans rows 0..3 of column 2, but A1:A3 yields only three elements.
        sheet1.getArrayFormulas().add(new SharedFormula(new SheetInfo(0, 2, 3, 2), compiler.compile("=A1:A3*10", true)));
        setA1(5);
        DocFormula[] cells = new DocFormula[4];
        for (int r = 0; r < cells.length; r++) {
            // Every cell holds a reference to the anchor (0,2), and is registered through
            // updateCell.
            cells[r] = new DocFormula(sheet1, r, 2, FormulaCompiler.createReference(book, 0, 2));
            sheet1.setCell(r, 2, cells[r]);
            handler.updateCell(cells[r]);
        }
        setA1(6);
        // A1 = 6 gives A2 = 12 and A3 = 18, so rows 1 and 2 hold 120 and 180. Row 3 has no element
        // and gets an ErrorValue.
        assertEquals(new Double(120), cells[1].getValue());
        assertEquals(new Double(180), cells[2].getValue());
        assertEquals(ErrorValue.class, cells[3].getValue().getClass());
    }

    /** C1:E1 holds {=TRANSPOSE(A1:A3)} on A1 = 2, A2 = 3, A3 = "x": an array dependent of A1. */
    @Test
    public void arrayFunctionCellsAreRecalculatedAsArrayDependents() throws Exception {
        sheet1.setCell(0, 0, new ConstantValue(new Double(2)));
        sheet1.setCell(1, 0, new ConstantValue(new Double(3)));
        sheet1.setCell(2, 0, new ConstantValue("x"));
        // The array spans row 0, cols 2..4.
        sheet1.getArrayFormulas().add(new SharedFormula(new SheetInfo(0, 2, 0, 4), compiler.compile("=TRANSPOSE(A1:A3)", true)));
        Object[] values = {new Double(2), new Double(3), "x"};
        DocFormula[] cells = new DocFormula[3];
        for (int c = 0; c < cells.length; c++) {
            cells[c] = new DocFormula(sheet1, 0, 2 + c, FormulaCompiler.createReference(book, 0, 2));
            sheet1.setCell(0, 2 + c, cells[c]);
            handler.updateCell(cells[c]);
            // Each cell is calculated on its own: column 2+c takes element c of the transposed
            // A1:A3.
            cells[c].calculate();
            assertEquals(values[c], cells[c].getValue());
        }
        sheet1.setCell(0, 0, new ConstantValue(new Double(5)));
        // Only A1 changed, and recalcArrayDependents on the sheet-0 range A1 brings C1 to 5.
        handler.recalcArrayDependents(new RangeList(0, new SheetInfo(0, 0, 0, 0)));
        assertEquals(new Double(5), cells[0].getValue());
    }

    @Test
    public void deferredModeWaitsForFlushPendingOrCommitCalc() throws Exception {
        book.getSheetSettings().setAutoCalculation(false);
        book.getSheetSettings().setDeferred(true);
        setA1(5);
        // With automatic calculation off and deferral on, the recalc is only queued, and B1's
        // value reads null.
        assertEquals(null, b1.getValue());
        assertTrue(handler.flushPending());
        assertValues(10, 15, 30, 30);
        // The queue was emptied by the first flush, so a second one has nothing to do and returns
        // false.
        assertFalse(handler.flushPending());

        setA1(6);
        // commitCalc also runs the queued work: A1 = 6 gives 12, 18, 36, 36.
        handler.commitCalc();
        assertValues(12, 18, 36, 36);
    }

    /** Insert a row above row 2: the formulas of rows 2.. move down, B1 grows to A1:A4. */
    @Test
    public void insertedRowKeepsValues() throws Exception {
        // Reads Sheet1!A3, which is about to move to row 3 (zero-based). After setA1(5) it holds
        // 15*2 = 30.
        DocFormula other = formula(sheet2, 1, 0, "=Sheet1!A3*2");
        handler.updateCell(other);
        setA1(5);
        // FixedRange takes first row, last row, first column, last column: here row 1 only, across
        // cols 0..255.
        FixedRange region = new FixedRange(1, 1, 0, 255);
        // The handler is told before any cell moves; shiftAfter follows once the sheet has
        // changed.
        handler.updateShifted(region, sheet1, 5);
        // Cells are moved from the bottom up, so none is overwritten before it is copied. A moved
        // formula is a new DocFormula at row r+1 that keeps the old tokens and value.
        for (int r = sheet1.getMaxRow(); r >= 1; r--) {
            CellValue value = sheet1.getCell(r, 0);
            if (value instanceof DocFormula) {
                DocFormula moved = new DocFormula(sheet1, r + 1, 0, ((DocFormula) value).getFormulaTokens());
                moved.setValue(value.getValue());
                value = moved;
            }
            sheet1.setCell(r + 1, 0, value);
            sheet1.setCell(r, 0, new ConstantValue(null));
        }
        handler.shiftAfter(region, sheet1, 5, false);
        // The moved formulas are new objects, so the fields are repointed before assertValues.
        a2 = (DocFormula) sheet1.getCell(2, 0);
        a3 = (DocFormula) sheet1.getCell(3, 0);
        assertValues(10, 15, 30, 30);
        // A1 = 6 still reaches the moved cells and the Sheet2 formula: (6+12)*2 = 36.
        setA1(6);
        assertValues(12, 18, 36, 36);
        assertEquals(new Double(36), other.getValue());
    }

    /** Cut A2:A3 and paste at C2:C3: A3's reference to A2 follows to C2. */
    @Test
    public void movedCellsKeepTheirReferences() throws Exception {
        // A2:A3 is rows 1..2 of col 0, and moves to col 2.
        SheetInfo source = new SheetInfo(1, 0, 2, 0);
        SheetInfo target = new SheetInfo(1, 2, 2, 2);
        // clearRanges comes before the cells move and moveRange after, as with the row shift.
        handler.clearRanges(sheet1, source, sheet1, target);
        for (int r = 1; r <= 2; r++) {
            byte[] tokens = ((DocFormula) sheet1.getCell(r, 0)).getFormulaTokens();
            // The tokens are reused as they are; it is moveRange that keeps the references
            // following the moved cells.
            sheet1.setCell(r, 2, new DocFormula(sheet1, r, 2, tokens));
            sheet1.setCell(r, 0, new ConstantValue(null));
        }
        a2 = (DocFormula) sheet1.getCell(1, 2);
        a3 = (DocFormula) sheet1.getCell(2, 2);
        handler.moveRange(sheet1, source, sheet1, target, false);
        setA1(5);
        // C2 = 10 and C3 = 10+5 = 15. B1's A1:A3 now holds only A1, so it gives 5, and Sheet2!A1
        // follows it.
        assertValues(10, 15, 5, 5);
    }

    /** Cut A1:A2 and paste at Sheet2!D1:D2: C1's sum follows, a formula on D1 of Sheet2 loses it. */
    @Test
    public void cellsMovedToAnotherSheet() throws Exception {
        DocFormula c1 = formula(sheet1, 0, 2, "=SUM(A1:A2)");
        handler.updateCell(c1);
        DocFormula s2e1 = formula(sheet2, 0, 4, "=D1*2");
        handler.updateCell(s2e1);
        SheetInfo source = new SheetInfo(0, 0, 1, 0);
        SheetInfo target = new SheetInfo(0, 3, 1, 3);
        handler.clearRanges(sheet1, source, sheet2, target);
        // The A1 constant object itself goes to Sheet2!D1, and A2's tokens go into a new formula
        // at D2.
        sheet2.setCell(0, 3, sheet1.getCell(0, 0));
        sheet2.setCell(1, 3, new DocFormula(sheet2, 1, 3, a2.getFormulaTokens()));
        sheet1.setCell(0, 0, new ConstantValue(null));
        sheet1.setCell(1, 0, new ConstantValue(null));
        handler.moveRange(sheet1, source, sheet2, target, false);
        sheet2.setCell(0, 3, new ConstantValue(new Double(5)));
        // D1 = 5 gives D2 = 10, and C1 now sums Sheet2!D1:D2 = 15. E1 read the D1 that the moved
        // cell overwrote, so it holds an error.
        handler.recalcRegion(sheet2, new FixedRange(0, 0, 3, 3));
        assertEquals(new Double(10), sheet2.getCell(1, 3).getValue());
        assertEquals(new Double(15), c1.getValue());
        assertTrue(s2e1.getValue() instanceof ErrorValue);
    }

    @Test
    public void pastedCellsReplaceTheCopiedOnes() throws Exception {
        // A1 is copied and pasted onto itself. The old a2 object is no longer calculated, while B1
        // still gets 5+10+15 = 30.
        handler.pasteCells(handler.copyCells(sheet1, new SheetInfo(0, 0, 0, 0)));
        setA1(5);
        assertEquals(null, a2.getValue());
        assertEquals(new Double(30), sheet1.getCell(0, 1).getValue());
    }

    /** A2 cleared to 7 (its formula leaves the chains), then A1 deleted: its dependents follow. */
    @Test
    public void clearedAndDeletedCells() throws Exception {
        // A2 leaves the chains before it becomes a constant, so it never shows in the changed
        // list.
        handler.clearCells(sheet1, new SheetInfo[] {new SheetInfo(1, 0, 1, 0)});
        sheet1.setCell(1, 0, new ConstantValue(new Double(7)));
        sheet1.setCell(0, 0, new ConstantValue(null));
        // With A1 empty, A3 = 7+0 = 7, B1 = 0+7+7 = 14, and Sheet2!A1 = 14.
        handler.deleteRange(sheet1, new SheetInfo[] {new SheetInfo(0, 0, 0, 0)});
        assertEquals(Arrays.asList(a3, b1, s2a1), changed);
        assertEquals(new Double(14), s2a1.getValue());
    }

    @Test
    public void volatileCellsRecalculateOnRequest() throws Exception {
        // INDIRECT makes A6 volatile, and A7 reads A6.
        DocFormula indirect = formula(sheet1, 5, 0, "=INDIRECT(\"A1\")");
        handler.updateCell(indirect);
        DocFormula dependent = formula(sheet1, 6, 0, "=A6+1");
        handler.updateCell(dependent);
        assertTrue(handler.hasPendingVolatile());
        sheet1.setCell(0, 0, new ConstantValue(new Double(5)));
        // Recalculates A6 and its dependent A7 = 5+1, with no region given.
        handler.recalcVolatile();
        assertEquals(new Double(5), indirect.getValue());
        assertEquals(new Double(6), dependent.getValue());
        // With the only volatile cell removed, none is pending.
        handler.removeCell(indirect);
        assertFalse(handler.hasPendingVolatile());
    }

    /** C1 =D1/2+1 and D1 =C1, both also on A1. */
    private DocFormula addCycle() throws Exception {
        // A1*0 ties the cycle to A1 without changing its value, so an edit of A1 reaches the
        // cycle.
        DocFormula c1 = formula(sheet1, 0, 2, "=D1/2+1+A1*0");
        handler.updateCell(c1);
        handler.updateCell(formula(sheet1, 0, 3, "=C1"));
        return c1;
    }

    @Test
    public void cycleIsRefusedWithoutIteration() throws Exception {
        addCycle();
        try {
            // Iteration is off, so reaching the cycle makes setA1 throw.
            setA1(5);
            fail("circular reference accepted");
        } catch (FormulaException expected) {
        }
        // A later edit still recalculates the cells outside the cycle.
        setA1(6);
        assertValues(12, 18, 36, 36);
    }

    @Test
    public void cycleIsIteratedTowardTwo() throws Exception {
        book.getSheetSettings().setIterationEnabled(true);
        book.getSheetSettings().setIterationCount(3);
        DocFormula c1 = addCycle();
        // Starting from D1 = 0, three rounds of C1 = D1/2+1 give 1, 1.5, 1.75.
        setA1(5);
        assertEquals(new Double(1.75), c1.getValue());
        // Three more rounds give 1.875, 1.9375, 1.96875, and D1 ends equal to C1.
        handler.flushPending();
        assertEquals(new Double(1.96875), c1.getValue());
        assertEquals(c1.getValue(), sheet1.getCell(0, 3).getValue());
    }

    /**
     * E1 =A1*3 and D1 =A1+C1 are sorted with the cycle C1/C2 found from A1: they are calculated,
     * and again later (D1, a dependent of the cycle, must not cut E1 out of the chain).
     */
    @Test
    public void cellsSortedWithACycleAreCalculated() throws Exception {
        book.getSheetSettings().setIterationEnabled(true);
        // C1 and C2 read each other and also A1, so they form the cycle found from A1.
        handler.updateCell(formula(sheet1, 0, 2, "=C2/2+A1"));
        handler.updateCell(formula(sheet1, 1, 2, "=C1"));
        handler.updateCell(formula(sheet1, 0, 3, "=A1+C1"));
        DocFormula e1 = formula(sheet1, 0, 4, "=A1*3");
        handler.updateCell(e1);
        // E1 = 5*3 = 15, and then 6*3 = 18 on the next edit, so E1 stays in the chain after the
        // first sort.
        setA1(5);
        assertEquals(new Double(15), e1.getValue());
        setA1(6);
        assertEquals(new Double(18), e1.getValue());
    }

    @Test
    public void nameDependentsFollowTheNamedCell() throws Exception {
        // The book had no names before, so Two is name 0.
        book.addName("Two", compiler.compile("=Sheet1!$A$1*2"), -1, (short) 0, true);
        DocFormula a5 = formula(sheet1, 4, 0, "=Two+1");
        handler.updateCell(a5);
        // After updateArray, A5 follows A1 through Two: 5*2+1 = 11.
        handler.updateArray(book.getName(0));
        setA1(5);
        assertEquals(new Double(11), a5.getValue());
        // After removeArray, A1 = 6 no longer reaches A5, which keeps 11.
        handler.removeArray(book.getName(0));
        setA1(6);
        assertEquals(new Double(11), a5.getValue());
    }

    /**
     * A name's dependents may be a chart (series =Vol*2 on the volatile name Vol) or a name (Four
     * =Two*2, where Two refers to C1 of the cycle of addCycle and E1 =Four+1).
     */
    @Test
    public void nameDependentsThatAreChartsOrNames() throws Exception {
        book.addName("Vol", compiler.compile("=INDIRECT(\"Sheet1!A1\")"), -1, (short) 0, true);
        // Vol is name 0 and is registered before the chart that uses it.
        handler.updateArray(book.getName(0));
        CalcElement chart = new CalcElement(sheet1, 1);
        ChartRecord values = new ChartRecord(compiler.compile("=Vol*2"));
        chart.addSeries(new ChartSeries(new ChartRecord(null), values, new ChartRecord(null), new ChartRecord(null)));
        handler.updateChart(chart);
        sheet1.setCell(0, 0, new ConstantValue(new Double(5)));
        // recalcVolatile reaches the series through Vol: 5*2 = 10.
        handler.recalcVolatile();
        assertEquals(new Double(10), values.getValue());

        book.getSheetSettings().setIterationEnabled(true);
        book.addName("Two", compiler.compile("=Sheet1!$C$1*2"), -1, (short) 0, true);
        book.addName("Four", compiler.compile("=Two*2"), -1, (short) 0, true);
        // Two and Four are names 1 and 2; both are registered so that a C1 change reaches E1
        // through both names.
        handler.updateArray(book.getName(1));
        handler.updateArray(book.getName(2));
        addCycle();
        DocFormula e1 = formula(sheet1, 0, 4, "=Four+1");
        handler.updateCell(e1);
        setA1(4);
        // E1 = 9 means C1 settled at 2, since 2*2*2+1 = 9.
        assertEquals(new Double(9), e1.getValue());
    }

    @Test
    public void removedCellIsNotRecalculated() throws Exception {
        // Once A3 is removed, A1 = 5 recalculates A2, B1 and Sheet2!A1 but not A3.
        handler.removeCell(a3);
        setA1(5);
        assertEquals(Arrays.asList(a2, b1, s2a1), changed);
    }

    /** C1 is in the group of C1/D1 and, as a dependent of E1, in the group of E1/F1. */
    @Test
    public void removedCellLeavesEveryCircularGroup() throws Exception {
        DocFormula c1 = formula(sheet1, 0, 2, "=D1+E1");
        DocFormula d1 = formula(sheet1, 0, 3, "=C1");
        handler.updateCell(c1);
        handler.updateCell(d1);
        try {
            // C1 and D1 read each other and iteration is off, so recalculating them throws.
            handler.recalcRegion(sheet1, new FixedRange(0, 0, 2, 3));
            fail("circular reference accepted");
        } catch (FormulaException expected) {
        }
        DocFormula e1 = formula(sheet1, 0, 4, "=F1");
        DocFormula f1 = formula(sheet1, 0, 5, "=E1");
        handler.updateCell(e1);
        handler.updateCell(f1);
        handler.recalcRegion(sheet1, new FixedRange(0, 0, 4, 5));

        // C1 must leave both the C1/D1 group and the E1/F1 group. Flushing with iteration on must
        // not recalculate it through either one.
        handler.removeCell(c1);
        book.getSheetSettings().setIterationEnabled(true);
        changed.clear();
        handler.flushPending();
        assertFalse(changed.contains(c1));
    }

    /** A chart is recalculated with its series; one that depends on a cycle must not hang it. */
    @Test(timeout = 10000)
    public void chartSeriesFollowCellsAndCycles() throws Exception {
        DocFormula c1 = formula(sheet1, 0, 2, "=D1");
        DocFormula d1 = formula(sheet1, 0, 3, "=C1+A1");
        handler.updateCell(c1);
        handler.updateCell(d1);
        CalcElement chart = new CalcElement(sheet1, 1);
        ChartRecord values = new ChartRecord(compiler.compile("=SUM(Sheet1!A1,Sheet1!C1)"));
        chart.addSeries(new ChartSeries(new ChartRecord(null), values, new ChartRecord(null), new ChartRecord(null)));
        handler.updateChart(chart);
        sheet1.setCell(0, 0, new ConstantValue(new Double(2)));
        try {
            // The C1/D1 cycle also reads A1, so recalculating A1 throws.
            handler.recalcRegion(sheet1, new FixedRange(0, 0, 0, 0));
            fail("circular reference accepted");
        } catch (FormulaException expected) {
        }
        // This region is B1 (row 0, col 1). The chart still appears in the changed list, and the
        // series gives 2, which is A1 with C1 adding nothing.
        handler.recalcRegion(sheet1, new FixedRange(0, 0, 1, 1));
        assertTrue(changed.contains(chart));
        assertEquals(new Double(2), values.getValue());
    }

    /** A formula on the last sheet that refers to its own sheet through the extern table. */
    @Test
    public void refreshRangeRecalculatesTheLastSheet() throws Exception {
        DocFormula own = formula(sheet2, 1, 0, "=Sheet2!B2");
        handler.updateCell(own);
        sheet2.setCell(1, 1, new ConstantValue(new Double(7)));
        // B2 = 7 is picked up through refreshRange alone; no region is recalculated.
        handler.refreshRange(1, 1);
        assertEquals(new Double(7), own.getValue());
    }

    @Test(timeout = 10000)
    public void findFormulasSkipsIndexedCellsWithoutRanges() {
        DocFormula bare = new DocFormula(sheet1, 5, 5, null);
        // A formula with null tokens is indexed on A1 only. findFormulas must skip it and return
        // the formulas that read A1, and the timeout guards against a loop.
        sheet1.getFormulaIndex().updateRange(bare, new FixedRange(0, 0, 0, 0), 0, -1, 2);
        assertEquals(Arrays.asList(b1, a2, a3), handler.findFormulas(sheet1, new FixedRange(0, 0, 0, 0)));
    }

    /** Second mark of a cell appended to an unsorted list: one entry, as the sorted puts give. */
    @Test
    public void putUnsortedKeepsOneEntryPerCell() {
        XtiCellList list = new XtiCellList(-1);
        list.putSorted(a3, 0);
        list.putSorted(s2a1, 0);
        list.putUnsorted(b1, 0);
        list.putUnsorted(b1, 1);
        // removeCell must then drop b1 entirely, which needs the two unsorted puts to have left a
        // single entry.
        list.sort();
        list.removeCell(b1);
        for (list.resetMark(); list.hasMore(); list.nextMark()) {
            assertTrue(list.getCurrentCell() != b1);
        }
    }

    /** A mark held twice in a row: removeMark drops both copies, as it does copies apart. */
    @Test
    public void removeMarkDropsEveryCopy() {
        CellMarks marks = new CellMarks(a2, new byte[] {0, 1, 1, 2});
        // Marks 0,1,1,2 with 1 removed leave 0,2.
        marks.removeMark((byte) 1);
        assertArrayEquals(new byte[] {0, 2}, marks.getMarks());
    }
}
