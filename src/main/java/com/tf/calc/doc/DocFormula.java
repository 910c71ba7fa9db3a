/*
 * A grid formula that is both a graph node and a cell value. calculate evaluates the tokens
 * through the workbook's evaluator. It then turns reference, range and array results into the
 * value this cell shows, and clears dirty. next links formulas into a calculation chain whose tail
 * points to CHAIN_END. The visiting and circular flags are stored here for callers that walk the
 * chain.
 */
package com.tf.calc.doc;

import com.tf.calc.doc.formula.FormulaRefAdjuster;
import com.tf.calc.doc.util.ValueUtil;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.util.CellValue;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * A formula in a grid cell. Besides its tokens and last result it carries the links and
 * flags the calculation chain uses.
 */
public class DocFormula extends Cell implements CellValue {

    /**
     * Marks the last formula of a calculation chain.
     */
    public static final DocFormula CHAIN_END = new DocFormula();

    private SheetModel sheet;
    private byte[] tokens;
    private Object value;
    /**
     * null means not in a chain; CHAIN_END marks the tail.
     */
    private DocFormula next;
    private boolean visiting;
    private boolean circular;
    /**
     * Set by callers when the formula waits for calculation and cleared at the end of calculate.
     */
    private boolean dirty;

    /**
     * Used only for CHAIN_END. Its sheet and tokens stay null, so calculate would fail on it.
     */
    private DocFormula() {
    }

    public DocFormula(SheetModel sheet, int row, int col, byte[] tokens) {
        this.sheet = sheet;
        // Copied from the sheet when the formula is created.
        this.sheetIndex = sheet.getSheetIndex();
        this.row = row;
        this.col = col;
        this.tokens = tokens;
    }

    /**
     * Evaluates the tokens with the workbook's evaluator and keeps the result; a formula that
     * gives a reference, such as =A1, keeps the referenced value.
     */
    public void calculate() {
        Workbook book = sheet.getWorkbook();
        value = book.getFormulaHandler().getFunctions().evaluateFormula(this);
        if (value instanceof Ref3DInfo) {
            value = ValueUtil.getReferenceValue(book, (Ref3DInfo) value);
        } else if (value instanceof SheetInfo) {
            // A range without a sheet is read on the formula's own sheet.
            value = ValueUtil.getRangeValue(book, sheetIndex, (SheetInfo) value);
        } else if (value instanceof RangeList) {
            // an intersection or union: one range is read as a reference, more give #VALUE!
            RangeList list = (RangeList) value;
            // Error code 2 is #VALUE!.
            value = list.size() == 1 ? ValueUtil.getRangeValue(book, list.getSheetIndex(), list.get(0)) : new ErrorValue((byte) 2);
        } else if (value instanceof Object[][] && PtgTypes.isExp(tokens[2])) {
            // A cell of an array formula keeps its own element of the result, #N/A outside it.
            PtgBuffer anchor = new PtgBuffer(book, tokens);
            // Skips three bytes, then two readInt calls give the anchor row and column. Anchor
            // (3,0) and this cell (4,1) give i = 1 and j = 1, so the value is grid[1][1].
            anchor.skip(3);
            Object[][] grid = (Object[][]) value;
            int i = row - anchor.readInt();
            int j = col - anchor.readInt();
            // The i bound is checked before grid[i] is read. An index past the result gives code
            // 6, #N/A.
            value = i < grid.length && j < grid[i].length ? grid[i][j] : new ErrorValue((byte) 6);
        }
        // Cleared on every path, including error results, so needsRecalc is false after any
        // calculate.
        dirty = false;
    }

    /**
     * A formula inside dst is one of the moved cells: its plain references were read on the
     * source sheet. Any other formula reads them on its own sheet.
     */
    public void moveReferences(int srcSheet, SheetInfo src, int dstSheet, SheetInfo dst) {
        // Moving A1:A2 of sheet 0 to C1:C2 of sheet 1 makes a formula at sheet 1, C1 count as
        // moved.
        boolean moved = sheetIndex == dstSheet && dst.contains(row, col);
        tokens = FormulaRefAdjuster.adjustFormulaForCopyFull(sheet.getWorkbook(), tokens, sheetIndex, srcSheet, src, dstSheet, dst, moved);
    }

    public void shiftReferences(int sheetIndex, SheetInfo area, int delta, boolean isRow) {
        // Passes the formula's own sheet and the sheet that shifted separately.
        FormulaRefAdjuster.applyRangeShift(sheet.getWorkbook(), tokens, this.sheetIndex, sheetIndex, area, delta, isRow);
    }

    public boolean isFormula() {
        return true;
    }

    public short getFormatIndex() {
        return 0;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public byte[] getFormulaTokens() {
        return tokens;
    }

    public DocFormula getNext() {
        return next;
    }

    public void setNext(DocFormula next) {
        this.next = next;
    }

    public boolean isInChain() {
        // The tail also counts, because its next is CHAIN_END rather than null.
        return next != null;
    }

    public boolean isChainTail() {
        return next == CHAIN_END;
    }

    public boolean isVisiting() {
        return visiting;
    }

    public void setVisiting(boolean visiting) {
        this.visiting = visiting;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    /**
     * True while the formula waits to be recalculated.
     */
    public boolean needsRecalc() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
