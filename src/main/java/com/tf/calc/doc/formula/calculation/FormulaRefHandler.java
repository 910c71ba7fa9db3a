package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;
import com.tf.calc.doc.CalcElement;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.SheetCursor;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.formula.FormulaException;
import com.tf.calc.doc.util.ChangeListener;
import com.tf.cvcalc.base.util.CellValue;
import com.tf.cvcalc.base.util.Span;
import com.tf.cvcalc.doc.CellCursor;
import com.tf.cvcalc.doc.ChartHolder;
import com.tf.cvcalc.doc.ExternTable;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.FixedRange;
import com.tf.cvcalc.doc.RangeRef;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3D;
import com.tf.cvcalc.doc.RowCells;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.chart.ChartSeries;
import com.tf.cvcalc.doc.chart.rec.ChartRecord;
import com.tf.cvcalc.doc.util.SheetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Tracks the formula dependencies of a workbook and recalculates the
 * dependent cells of changed cells in topological order.
 */
public class FormulaRefHandler implements CalcFlags {

    /** The book with which this handler is associated. */
    protected Workbook book;

    private List listeners = new ArrayList(1);

    /** Charts collected during the topological sorting */
    ArrayList pendingCharts = new ArrayList();

    /** The array formula cells of the book. */
    CellGroup arrayFormulaCells = new CellGroup();

    /** The recalculation tracker that this handler passes the cells to. */
    private FormulaTracker recalc;

    /**
     * Used to keep track of volatile cells on a particular Workbook so that they can be
     * recalculated if needed (since they're volatile)
     */
    private CellGroup volatileCells = new CellGroup();

    /** Records if we have encountered a circular cell dependency */
    private boolean circular = false;

    /**
     * Constructs the handler.
     * @param book The book that this handler is associated with.
     */
    public FormulaRefHandler(Workbook book) {
        this.book = book;
        this.recalc = new FormulaTracker(book, this);
    }

    /**
     * Scans the entire workbook and registers the dependencies of every
     * formula cell.
     */
    public void calcAll() {
        int lastSheet = book.getMaxSheetIndex();

        // Both the sheet index bound and the column span end are inclusive. Missing sheets and
        // rows are skipped.
        for (int s = 0; s <= lastSheet; ++s) {
            SheetModel sheetModel = book.getSheet(s);
            if (sheetModel == null)
                continue;

            RowCells[] rows = sheetModel.getRows();
            for (int i = 0; i < rows.length; ++i) {
                if (rows[i] == null) continue;
                Span span = rows[i].getSpan();
                for (int cc = 0; cc <= span.getEnd(); ++cc) {
                    CellValue value = rows[i].getCell(cc);
                    if (value instanceof DocFormula) {
                        refreshCell((DocFormula)value);
                    }
                }
            }
        }
    }

    /**
     * Computes the dependency trees for the given formula and merges it into the
     * existing dependency trees.
     * @param cell The formula for which dependencies are to be computed.
     */
    public void updateCell(DocFormula cell) {
        CalcDependencies dep = book.getFormulaHandler().parseFormula(cell.getFormulaTokens(), cell);
        applyFormulaUpdate(cell, dep);
        // As in refreshCell, a cell that needs recalculation is queued for the next flush.
        if (cell.needsRecalc() && !dep.isExternal()) {
            recalc.addSecondary(cell);
        }
        if (recalc.hasChains()) {
            linkDependents(cell, dep);
        }
    }

    /**
     * All ranges are read on the cell's own sheet. The first circular formula found marks this
     * cell dirty and hands it to the tracker in that formula's place. The remaining ranges are not
     * checked.
     */
    private void linkDependents(DocFormula cell, CalcDependencies dep) {
        ArrayList refs = dep.getRanges();
        SheetModel model = book.getSheet(cell.getSheetIndex());
        for (int i = 0; i < refs.size(); i++) {
            ArrayList cells = collectRegion(model, (RangeRef)refs.get(i));
            for (int c = 0; c < cells.size(); c++) {
                DocFormula formula = (DocFormula)cells.get(c);
                if (formula.isCircular()) {
                    cell.setDirty(true);
                    recalc.replaceFormula(formula, cell);
                    return;
                }
            }
        }
    }

    public void updateArray(NameRecord cell) {
        if (cell.getFormulaBytes() == null)
            return;

        CalcDependencies dep = book.getFormulaHandler().parseFormula(cell.getFormulaBytes(), cell);
        applyFormulaUpdate(cell, dep);
    }

    /**
     * Resolves the dependencies of all the series of the given chart
     * @param chart
     */
    public void updateChart(CalcElement chart) {
        ArrayList chartList = chart.getSeriesTokens();
        CalcDependencies deps = new CalcDependencies();
        if (chartList != null && chartList.size() > 0) {
            for (int i = 0; i < chartList.size(); i++) {
                deps.merge(this.book.getFormulaHandler().parseFormula((byte[])chartList.get(i), chart));
            }
        }
        // The old series references are dropped before the new ones are registered, so that
        // removed series no longer trigger this chart.
        recalc.removeDependency(chart);
        applyFormulaUpdate(chart, deps);
    }

    public void updateRange(RangeList range) {
        SheetInfo[] areas = range.getAreas();
        SheetModel model = book.getSheet(range.getSheetIndex());
        for (int i = 0; i < areas.length; i++) {
            for (int r = areas[i].getFirstRow(); r <= areas[i].getLastRow(); r++) {
                for (int c = areas[i].getFirstCol(); c <= areas[i].getLastCol(); c++) {
                    CellValue value = model.getCell(r, c);
                    if (value.isFormula()) {
                        removeCell((DocFormula)value);
                    }
                }
            }
        }
    }

    /**
     * Removes a cell from the current graph. Its formula and dependents won't be
     * reevaluated until they are refreshed again.
     * @param cell The formula cell to be removed.
     */
    public void removeCell(DocFormula cell) {
        // The tokens are parsed again to find what was registered. They must be the same tokens as
        // at registration, so callers remove a cell before moving or shifting its references.
        CalcDependencies dep = book.getFormulaHandler().parseFormula(cell.getFormulaTokens(), cell);
        removeFormulaUpdate(cell, dep);
        recalc.removeFormula(cell);
        if (dep.isArray()) {
            arrayFormulaCells.remove(cell);
        }
        if (dep.isVolatile()) {
            volatileCells.remove(cell);
        }
    }

    public void removeArray(NameRecord cell) {
        if (cell.getFormulaBytes() == null)
            return;

        CalcDependencies dep = book.getFormulaHandler().parseFormula(cell.getFormulaBytes(), cell);
        removeFormulaUpdate(cell, dep);
    }

    public void removeChart(CalcElement chart) {
        ArrayList chartList = chart.getSeriesTokens();
        CalcDependencies deps = new CalcDependencies();
        if (chartList != null && chartList.size() > 0) {
            for (int i = 0; i < chartList.size(); i++) {
                deps.merge(this.book.getFormulaHandler().parseFormula((byte[])chartList.get(i), chart));
            }
        }
        removeFormulaUpdate(chart, deps);
        recalc.removeDependency(chart);
    }

    /**
     * Handles recalculation of cells in the named sheet.
     * @param sheetIndex The index of the sheet being recalculated.
     */
    public void recalcSheet(int sheetIndex) {
        // 1)  Refresh the XTI references to this sheet
        book.getExternSheets().refreshSheet(sheetIndex);

        // 2)  Recalculate the valid XTI cell lists of this sheet
        SheetModel sheetModel = book.getSheet(sheetIndex);
        FormulaIndex index = sheetModel.getFormulaIndex();

        // The last iteration, i = max row + 1, handles the root chain. Only lists still marked
        // valid are recalculated.
        for (int i = 0; i <= index.getMaxRow() + 1; i++) {

            ArrayList lists = null;

            if (i == (index.getMaxRow() + 1)) {
                lists = index.getRootChain().getEntries();
            } else {
                CellChainMap map = index.getChain(i);
                if (map == null)
                    continue;

                lists = map.getEntries();
            }

            for (int j = 0; j < lists.size(); j++) {
                XtiCellList xtiList = (XtiCellList)lists.get(j);
                if (xtiList.isValid()) {
                    runCalcChain(xtiList);
                }
            }
        }
    }

    /**
     * Handles removal of the given sheet.
     * @param sheetIndex The index of the sheet being removed.
     */
    public void removeSheet(int sheetIndex) {
        book.getExternSheets().removeSheet(sheetIndex);
    }

    /**
     * Updates the XTI entries after the sheets between the given indices have moved
     * and recalculates the cells that use the affected entries.
     * @param start The sheet index of the first sheet to be updated.
     * @param end The sheet index of the last sheet to be updated.
     */
    public void refreshRange(int start, int end) {
        ExternTable externTable = book.getExternSheets();

        // 1)  Collect the XTI entries that refer to a sheet between
        //     firstSheet and lastSheet
        ArrayList xtis = new ArrayList();
        int firstSheet, lastSheet;
        // The bounds are put in order, so a move in either direction covers the same span.
        if (start > end) {
            firstSheet = end;
            lastSheet = start;
        } else {
            firstSheet = start;
            lastSheet = end;
        }
        for (int i = 0; i < externTable.size(); i++) {
            ExternSheet entry = externTable.get(i);
            int curStart = entry.getFirstSheet();
            int curEnd = entry.getLastSheet();
            // First check whether this reference is affected by the update
            if (((firstSheet <= curStart) && (curStart <= lastSheet))
                    || ((firstSheet <= curEnd) && (curEnd <= lastSheet))) {
                // Entry indices are collected before moveSheets changes the entries' sheet ranges.
                // They are stored as strings and parsed back below.
                xtis.add(i + "");
            }
        }
        // 2)  Move the sheet references of the XTI entries
        externTable.moveSheets(start, end);

        // 3)  Recalculate the cell lists of the entries collected in step 1
        int xtiIndex = 0;
        int maxSheet = book.getMaxSheetIndex();
        for (int i = 0; i <= maxSheet; i++) {
            SheetModel sheetModel = book.getSheet(i);
            if (sheetModel == null)
                continue;
            FormulaIndex index = sheetModel.getFormulaIndex();
            for (int j = 0; j <= index.getMaxRow() + 1; j++) {
                ArrayList lists = null;
                if (j == (index.getMaxRow() + 1)) {
                    lists = index.getRootChain().getEntries();
                } else {
                    CellChainMap map = index.getChain(j);
                    if (map == null)
                        continue;

                    lists = map.getEntries();
                }

                for (int k = 0; k < lists.size(); k++) {
                    XtiCellList xtiList = (XtiCellList)lists.get(k);
                    short xtiRef = xtiList.getXti();
                    boolean found = false;
                    for (int m = 0; m < xtis.size(); m++) {
                        xtiIndex = Integer.parseInt((String)xtis.get(m));
                        if (xtiIndex == xtiRef) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        runCalcChain(xtiList);
                    }
                }
            }
        }
    }

    /**
     * Recalculates the cells residing in the given region and cells
     * that depend on those cell values in the given region.
     * @param model The sheet model for the range.
     * @param range The range to recalculate.
     * @throws FormulaException Thrown if we there is a circularity in the
     * formula dependency.
     */
    public void recalcRegion(SheetModel model, RangeRef range) throws FormulaException {
        ArrayList lists = findFormulas(model, range);
        flushList(lists);
    }

    /**
     * Recalculates the cells residing in the given list and cells
     * that depend on those cell values.
     * @param list The range sets to recalculate.
     * @throws FormulaException Thrown if we there is a circularity in the
     * formula dependency.
     */
    public void recalcLists(ArrayList list) throws FormulaException {
        ArrayList fullList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            fullList.addAll(collectRange((RangeList)list.get(i)));
        }
        flushList(fullList);
    }

    /**
     * Recalculates the formulas that depend on the areas of the given range set.
     * @param range The block range to be recalculated.
     * @throws FormulaException Thrown if we there is a circularity in the
     * formula dependency.
     */
    public void recalcBlock(RangeList range) throws FormulaException {
        ArrayList fullList = collectRange(range);
        flushList(fullList);
    }

    private ArrayList collectRange(RangeList range) {
        SheetInfo[] areas = range.getAreas();
        ArrayList fullList = new ArrayList();
        for (int i = 0; i < areas.length; i++) {
            fullList.addAll(findFormulas(book.getSheet(range.getSheetIndex()),
                    new FixedRange(areas[i].getFirstRow(),
                    areas[i].getLastRow(), areas[i].getFirstCol(), areas[i].getLastCol())));
        }
        return fullList;
    }

    /**
     * Evaluates the cells pending in the recalculation tracker.
     * @return <code>true</code> if there were pending cells before the evaluation.
     * @throws FormulaException thrown in case of a recalculation failure
     */
    public boolean flushPending() throws FormulaException {
        // The pending state is read before evaluate, so the result tells whether there was work,
        // not whether work remains.
        boolean pending = recalc.hasPending();
        recalc.evaluate();
        if (pending) {
            return true;
        }
        return false;
    }

    /**
     * Recalculates the array formula cells that reference any area of the given range set.
     * @param range The changed areas.
     * @throws FormulaException thrown in case of a recalculation failure
     */
    public void recalcArrayDependents(RangeList range) throws FormulaException {
        SheetInfo[] areas = range.getAreas();
        ArrayList found = new ArrayList();
        ArrayList arrayCells = arrayFormulaCells.toList();
        for (int i = 0; i < arrayCells.size(); i++) {
            Cell cell = (Cell)arrayCells.get(i);
            RangeRef[] refs = cell.getRanges();
            if (refs != null) {
                boolean affected = false;
                for (int j = 0; j < refs.length; j++) {
                    RangeRef ref = refs[j];
                    for (int k = 0; k < areas.length; k++) {
                        try {
                            // An area that fails the intersection test is treated as not
                            // intersecting. The break leaves only the area loop, and the remaining
                            // references are still tested.
                            if (ref.intersects(new FixedRange(areas[k].getFirstRow(),
                                    areas[k].getLastRow(), areas[k].getFirstCol(), areas[k].getLastCol()))) {
                                affected = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (affected) {
                    // A name record stands in for all formulas that use it.
                    if (cell instanceof NameRecord) {
                        found.addAll(((NameRecord)cell).getFormulas());
                    } else {
                        found.add(cell);
                    }
                }
            }
        }
        flushList(found);
    }

    /**
     * Returns whether there are any volatile cells pending recalculation
     * @return <code>true</code> if there are cells that need to be recalculated
     * or <code>false</code> otherwise.
     */
    public boolean hasPendingVolatile() {
        return this.volatileCells.toList().size() != 0;
    }

    /**
     * Forces the recalculation of the volatile cells.
     * @throws FormulaException thrown in case of a recalculation failure
     */
    public void recalcVolatile() throws FormulaException {
        // Volatile cells are calculated directly and not sorted. Their dependents are evaluated
        // through the tracker, and only in automatic mode.
        if (hasPendingVolatile()) {
            ArrayList cellList = this.volatileCells.toList();
            for (int j = 0; j < cellList.size(); j++) {
                Cell cell = (Cell)cellList.get(j);
                if (cell instanceof NameRecord) {
                    ArrayList formulas = ((NameRecord)cell).getFormulas();
                    for (int i = 0; i < formulas.size(); i++) {
                        ((Cell)formulas.get(i)).calculate();
                        // queued, so that the tracker calculates its dependents
                        recalc.addSecondary((Cell)formulas.get(i));
                    }
                } else {
                    cell.calculate();
                    recalc.addSecondary(cell);
                }
            }
        }

        if (this.book.getSheetSettings().isAutoCalculation()) {
            flushPending();
        }
    }

    /**
     * Notifies the dependents of the recalculated cells.
     * @throws FormulaException thrown in case of a recalculation failure
     */
    public void commitCalc() throws FormulaException {
        this.recalc.notifyDependents();
    }

    /**
     * Removes the formula cells of the selection region extended to the end of the sheet
     * in the shift direction.
     * @param region The selection region.
     * @param model The sheet of the region.
     * @param varShift The shift code.
     */
    public void updateShifted(RangeRef region, SheetModel model, int varShift) {
        clearRegion(model, expandedRange(region, model, varShift));
    }

    /**
     * Handles updating of the formula and dependents based on the shift specification.
     * The operation is done in several phases:
     * <ul>
     * <li>Recalculate the region starting with the current selection range to the last
     *     row or column of the sheet depending on the shift direction.</li>
     * <li>Unless <code>treatAsNone</code> is set, shift the references of the formulas
     *     and charts that depend on the shifted range.</li>
     * <li>Recalculate the dependents of the shifted range.</li>
     * </ul>
     * @param region The selection region.
     * @param model The sheet of the region.
     * @param varShift The shift code that is used to update formulas.
     * @param treatAsNone <code>true</code> if the references should not be shifted.
     * @throws FormulaException thrown in case of a recalculation failure
     */
    public void shiftAfter(RangeRef region, SheetModel model, int varShift, boolean treatAsNone)
            throws FormulaException {
        // Clear/recalculate the extended range before the formulas get fixed up
        clearRegionAndRecalc(model, expandedRange(region, model, varShift));

        FixedRange shiftedRange = shiftedRange(region, model, varShift);
        // The dependents are collected before the shift, against the references as they stand
        // before it. flushList recalculates this list.
        ArrayList formulaList = findFormulas(model, shiftedRange);

        if (!treatAsNone) {
            shiftFormulas(model, region, shiftedRange, shiftDelta(region, varShift), varShift);
        }
        flushList(formulaList);
    }

    /**
     * Clamps the given ranges to the used part of the sheet and removes the
     * formula cells in them.
     * @param model
     * @param ranges
     */
    public void recalcCellsIn(SheetModel model, SheetInfo[] ranges) {
        ranges = expandRanges(model, ranges);
        clearAreas(model, ranges);
    }

    public void recalcAfterMove(SheetModel sourceModel, SheetInfo[] source)
            throws FormulaException {
        SheetInfo[] fullSource = expandRanges(sourceModel, source);
        recalcRanges(sourceModel, fullSource);
        ArrayList moveList = new ArrayList();
        for (int i = 0; i < fullSource.length; i++) {
            moveList.addAll(collectArea(sourceModel, fullSource[i]));
        }
        // The list combines the formulas inside the moved areas with the formulas whose references
        // cover them.
        moveList.addAll(collectRange(new RangeList(sourceModel.getSheetIndex(), fullSource)));
        flushList(moveList);
    }

    /**
     * Removes the formula cells in the source and target areas.
     * @param sourceModel
     * @param source
     * @param targetModel
     * @param target
     */
    public void clearRanges(SheetModel sourceModel, SheetInfo source,
            SheetModel targetModel, SheetInfo target) {
        SheetInfo fullSource = clampArea(source, sourceModel.getMaxRow(), sourceModel.getMaxCol());
        SheetInfo fullTarget = clampArea(target, targetModel.getMaxRow(), targetModel.getMaxCol());

        clearArea(sourceModel, fullSource);
        clearArea(targetModel, fullTarget);
    }

    /**
     * Moves the source sheet's formulas to the target sheet and updates all dependent
     * cells on the recalculation list.
     * @param sourceModel The source sheet.
     * @param source The source cell range to be moved.
     * @param targetModel The target sheet.
     * @param target The target cell range.
     * @param treatAsDelete <code>true</code> if the cells should not be moved.
     * @throws FormulaException Thrown if we there is a circularity in the
     * formula dependency.
     */
    public void moveRange(SheetModel sourceModel, SheetInfo source,
            SheetModel targetModel, SheetInfo target, boolean treatAsDelete)
            throws FormulaException {
        SheetInfo fullTarget = clampArea(target, targetModel.getMaxRow(), targetModel.getMaxCol());
        // Formulas in the target area are re-registered before the move, since the moved cells
        // will overwrite them.
        recalcArea(targetModel, fullTarget);

        ArrayList formulas = collectMoved(sourceModel, source, targetModel, target, true);

        if (!treatAsDelete) {
            moveCells(sourceModel, source, targetModel, target, formulas);
        }

        flushList(formulas);
    }

    public void clearCells(SheetModel model, SheetInfo[] ranges) {
        ranges = expandRanges(model, ranges);
        clearAreas(model, ranges);
    }

    public void deleteRange(SheetModel model, SheetInfo[] ranges) throws FormulaException {
        recalcRanges(model, expandRanges(model, ranges));
        // The block recalculation uses the unclamped ranges. Only the re-registration above uses
        // the clamped ones.
        recalcBlock(new RangeList(model.getSheetIndex(), ranges));
    }

    public ArrayList copyCells(SheetModel model, SheetInfo fullRange) {
        // These are the cells that depend on the area, not the cells inside it. Each one is
        // cloned.
        ArrayList cells = findCells(model, fullRange);
        ArrayList copyCells = new ArrayList();
        for (int i = 0; i < cells.size(); i++) {
            copyCells.add(((Cell)cells.get(i)).clone());
        }
        return copyCells;
    }

    public void pasteCells(ArrayList cutCells) {
        if (cutCells != null) {
            for (int i = 0; i < cutCells.size(); i++) {
                // The stored cell is cloned again, so the same list can be pasted more than once.
                Cell cell = (Cell)((Cell)cutCells.get(i)).clone();
                SheetModel model = book.getSheet(cell.getSheetIndex());
                if (cell instanceof NameRecord) {
                    NameRecord from = (NameRecord)cell;
                    NameRecord to = book.getName(from.getIndex());
                    // The old tokens are unregistered before they are replaced, and the new ones
                    // are registered afterwards.
                    removeArray(to);
                    to.setNameTokens(from.getFormulaBytes());
                    updateArray(to);
                } else if (cell instanceof CalcElement) {
                    CalcElement from = (CalcElement)cell;
                    ChartHolder holder = SheetUtil.getChartHolder(model.getContainer(), from.getChartId());
                    CalcElement to = holder.getChart();
                    removeChart(to);

                    // The number of series is taken from the target chart, and the same index is
                    // read from the source chart.
                    int count = to.getSeriesCount();
                    for (int j = 0; j < count; j++) {
                        ChartSeries sFrom = from.getSeries(j);
                        ChartSeries sTo = to.getSeries(j);
                        sTo.setTitleLink((ChartRecord)sFrom.getTitleLink().clone());
                        sTo.setValuesLink((ChartRecord)sFrom.getValuesLink().clone());
                        sTo.setCategoriesLink((ChartRecord)sFrom.getCategoriesLink().clone());
                        sTo.setBubblesLink((ChartRecord)sFrom.getBubblesLink().clone());
                    }
                    updateChart(to);
                    to.calculate();
                } else {
                    DocFormula docFormula = (DocFormula)cell;
                    CellValue value = model.getCell(docFormula.getRow(), docFormula.getCol());
                    // A formula already in the target position is unregistered before it is
                    // overwritten.
                    if (value instanceof DocFormula) {
                        removeCell((DocFormula)value);
                    }
                    model.setCell(docFormula.getRow(), docFormula.getCol(), docFormula);

                    updateCell(docFormula);
                }
            }
        }
    }

    private SheetInfo[] expandRanges(SheetModel model, SheetInfo[] source) {
        SheetInfo[] fullSource = new SheetInfo[source.length];
        int maxRow = model.getMaxRow();
        int maxCol = model.getMaxCol();
        for (int i = 0; i < fullSource.length; i++) {
            fullSource[i] = clampArea(source[i], maxRow, maxCol);
        }
        return fullSource;
    }

    /**
     * Only the last row and column are clamped. A first row past the maximum leaves an empty area,
     * and the loops over it do nothing. Example: rows 5..1000 with max row 40 give rows 5..40. The
     * SheetInfo constructor takes (firstRow, firstCol, lastRow, lastCol), while FixedRange takes
     * (firstRow, lastRow, firstCol, lastCol).
     */
    private SheetInfo clampArea(SheetInfo area, int maxRow, int maxCol) {
        return new SheetInfo(area.getFirstRow(), area.getFirstCol(), Math.min(area.getLastRow(), maxRow),
                Math.min(area.getLastCol(), maxCol));
    }

    /**
     * Registers the name, external, array, volatile and reference dependencies
     * of the given cell.
     * @param cell The formula cell that needs to be updated.
     * @param dep The set of dependencies extracted from the cell's formula.
     */
    protected void applyFormulaUpdate(Cell cell, CalcDependencies dep) {
        // Adds the cell to the indexes for its names, array and volatile groups, and references,
        // using operation code 2. An external formula is added to the tracker's primary cells.
        if (dep.hasNames()) {
            ArrayList names = dep.getNames();
            for (int i = 0; i < names.size(); i++) {
                NameRecord name = (NameRecord)names.get(i);
                name.addDependent(cell);
            }
        }

        if (dep.isExternal()) {
            recalc.addPrimary(cell);
        }

        if (dep.isArray()) {
            arrayFormulaCells.add(cell);
        }

        if (dep.isVolatile()) {
            this.volatileCells.add(cell);
        }

        RangeRef[] refs = dep.toRangeArray();
        if (refs != null) {
            // The ranges are stored on the cell before indexing. The formula index records only
            // positions into this array.
            cell.setRanges(refs);
            for (int i = 0; i < refs.length; i++) {
                applyReference(cell, refs[i], i, (byte)2);
            }
        }
    }

    /**
     * Finds all the cells that overlap the given region and re-registers
     * their dependencies.
     * @param model The sheet model for the region.
     * @param range The range to process.
     */
    private void clearRegionAndRecalc(SheetModel model, RangeRef range) {
        ArrayList cells = collectRegion(model, range);
        recalcChain(cells);
    }

    /**
     * Re-registers the dependencies of the formula cells in the given ranges.
     * @param model The sheet of the ranges.
     * @param ranges The list of ranges.
     */
    private void recalcRanges(SheetModel model, SheetInfo[] ranges) {
        ArrayList fullList = new ArrayList();
        for (int i = 0; i < ranges.length; i++) {
            ArrayList addList = collectArea(model, ranges[i]);
            fullList.addAll(addList);
        }
        recalcChain(fullList);
    }

    /**
     * Finds all the cells that overlap the given area and re-registers
     * their dependencies.
     * @param model The sheet model for the area.
     * @param area The area to process.
     */
    private void recalcArea(SheetModel model, SheetInfo area) {
        ArrayList cells = collectArea(model, area);
        recalcChain(cells);
    }

    /**
     * Re-registers the dependencies of the given cells. External, array, volatile and chart cells
     * are handed on in bulk after the loop. The whole pass runs between CalcRegistry.reset and
     * CalcRegistry.sortUnsorted.
     */
    private void recalcChain(ArrayList cells) {
        CalcDependencies dep = null;

        CalcRegistry.reset();

        ArrayList external = new ArrayList();
        ArrayList array = new ArrayList();
        ArrayList volatileList = new ArrayList();
        ArrayList charts = new ArrayList();

        // 1)  Parse the dependencies of each cell and register its names
        //     and references
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell)cells.get(i);
            dep = new CalcDependencies();
            if (cell instanceof CalcElement) {
                CalcElement chart = (CalcElement)cell;
                ArrayList chartList = chart.getSeriesTokens();
                if (chartList != null && chartList.size() > 0) {
                    for (int j = 0; j < chartList.size(); j++) {
                        dep.merge(this.book.getFormulaHandler().parseFormula(
                                (byte[])chartList.get(j), chart));
                    }
                }

                charts.add(chart);
            } else if (cell instanceof DocFormula) {
                DocFormula formula = (DocFormula)cell;
                dep = book.getFormulaHandler().parseFormula(formula.getFormulaTokens(), formula);
                if (recalc.hasChains()) {
                    linkDependents(formula, dep);
                }

                if (dep.isExternal()) {
                    external.add(cell);
                }

                if (dep.isArray()) {
                    array.add(cell);
                }
            } else {
                NameRecord name = (NameRecord)cell;
                dep = book.getFormulaHandler().parseFormula(name.getFormulaBytes(), cell);
            }

            if (dep.hasNames()) {
                ArrayList names = dep.getNames();
                for (int j = 0; j < names.size(); j++) {
                    NameRecord name = (NameRecord)names.get(j);
                    name.addDependent(cell);
                }
            }

            if (dep.isVolatile()) {
                volatileList.add(cell);
            }

            RangeRef[] refs = dep.toRangeArray();
            if (refs != null) {
                cell.setRanges(refs);
                for (int j = 0; j < refs.length; j++) {
                    // Operation code 3 is the one this re-registration path uses. Each reference
                    // index j is stored with it so that collectAffected can find refs[j] again.
                    applyReference(cell, refs[j], j, (byte)3);
                }
            }
        }

        // 2)  Flush all accumulated external, array, volatile and chart cells
        recalc.addPrimaryAll(external);
        this.arrayFormulaCells.addAll(array);
        this.volatileCells.addAll(volatileList);
        recalc.addSecondaryAll(charts);

        CalcRegistry.sortUnsorted();
    }

    /**
     * Removes the name and reference dependencies of the given cell.
     * @param cell The formula cell whose dependencies are removed.
     * @param dep The set of dependencies extracted from the cell's formula.
     */
    protected void removeFormulaUpdate(Cell cell, CalcDependencies dep) {
        if (dep.hasNames()) {
            ArrayList names = dep.getNames();
            for (int i = 0; i < names.size(); i++) {
                NameRecord name = (NameRecord)names.get(i);
                name.removeDependent(cell);
            }
        }

        RangeRef[] refs = dep.toRangeArray();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                applyReference(cell, refs[i], i, (byte)1);
            }
        }
    }

    private final void clearRegion(SheetModel model, RangeRef range) {
        for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
            for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
                CellValue value = model.getCell(r, c);
                if (value.isFormula()) {
                    removeCell((DocFormula)value);
                }
            }
        }
    }

    private final void clearRegions(SheetModel model, RangeRef[] regions) {
        for (int i = 0; i < regions.length; i++) {
            clearRegion(model, regions[i]);
        }
    }

    private final void clearArea(SheetModel model, SheetInfo area) {
        for (int r = area.getFirstRow(); r <= area.getLastRow(); r++) {
            for (int c = area.getFirstCol(); c <= area.getLastCol(); c++) {
                CellValue value = model.getCell(r, c);
                if (value.isFormula()) {
                    removeCell((DocFormula)value);
                }
            }
        }
    }

    private final void clearAreas(SheetModel model, SheetInfo[] area) {
        for (int i = 0; i < area.length; i++) {
            clearArea(model, area[i]);
        }
    }

    public ArrayList collectDependents(DocFormula formula) {
        ArrayList members = new ArrayList();
        // The starting formula is marked first so that expandDependents does not add it again.
        members.add(formula);
        formula.setMarked(true);
        return expandDependents(members);
    }

    private ArrayList findCells(SheetModel model, SheetInfo area) {
        return findFormulas(model, new FixedRange(area.getFirstRow(),
                area.getLastRow(), area.getFirstCol(), area.getLastCol()));
    }

    /**
     * Scans the current range, returning all the formula objects
     * that depend on the cells in the given range.
     * @param model The sheet of the range.
     * @param range The range whose extent must be evaluated.
     * @return A list containing all dependent objects extending from the
     * given range.
     */
    public ArrayList findFormulas(SheetModel model, RangeRef range) {
        ArrayList found = new ArrayList();

        FormulaIndex index = model.getFormulaIndex();

        int startRow = range.getFirstRow();
        int endRow = Math.min(range.getLastRow(), index.getMaxRow());

        // The rows of the range are scanned, clamped to the last indexed row. Then one extra pass
        // reads the root chain. Example: rows 2..500 with max row 40 scan chains 2..40, then the
        // root chain at i = 41.
        for (int i = startRow; i <= endRow + 1; i++) {
            ArrayList lists = null;
            CellChainMap map = null;
            if (i == (endRow + 1)) {
                map = index.getRootChain();
            } else {
                map = index.getChain(i);
            }

            if (map == null)
                continue;

            lists = map.getEntries();

            for (int j = 0; j < lists.size(); j++) {
                XtiCellList xtiList = (XtiCellList)lists.get(j);
                collectAffected(range, found, model.getSheetIndex(), xtiList);
            }
        }

        // The marks set by collectAffected are cleared, so later scans can find the same cells
        // again.
        clearFlags(found);

        return found;
    }

    /**
     * Registers the dependencies of the given cell.
     * @param cell The cell that must be refreshed.
     */
    private void refreshCell(DocFormula cell) {
        // Used by calcAll for the first registration, with operation code 0. Unlike
        // applyFormulaUpdate, an external formula is added as a primary cell here.
        CalcDependencies dep = book.getFormulaHandler().parseFormula(cell.getFormulaTokens(), cell);

        if (dep.hasNames()) {
            ArrayList names = dep.getNames();
            for (int i = 0; i < names.size(); i++) {
                NameRecord name = (NameRecord)names.get(i);
                name.addDependent(cell);
            }
        }

        if (dep.isVolatile()) {
            this.volatileCells.add(cell);
        }

        boolean isDocExt = dep.isExternal();
        if (isDocExt) {
            recalc.addPrimary(cell);
        }
        // Cells needing recalculation without external references are queued separately
        if (cell.needsRecalc() && (!isDocExt)) {
            recalc.addSecondary(cell);
        }

        if (dep.isArray()) {
            arrayFormulaCells.add(cell);
        }

        RangeRef[] refs = dep.toRangeArray();
        if (refs != null) {
            cell.setRanges(refs);
            for (int i = 0; i < refs.length; i++) {
                applyReference(cell, refs[i], i, (byte)0);
            }
        }
    }

    /**
     * Returns the formula cells inside the range, unlike findFormulas, which returns the cells
     * that reference the range.
     */
    ArrayList collectRegion(SheetModel sheetModel, RangeRef range) {
        ArrayList list = new ArrayList();
        for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
            for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
                CellValue cv = sheetModel.getCell(r, c);
                if (cv instanceof DocFormula) {
                    list.add(cv);
                }
            }
        }
        return list;
    }

    private ArrayList collectArea(SheetModel model, SheetInfo range) {
        ArrayList list = new ArrayList();
        for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
            for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
                CellValue cv = model.getCell(r, c);
                if (cv instanceof DocFormula) {
                    list.add(cv);
                }
            }
        }
        return list;
    }

    /**
     * Moves the references of the given cells from one area to another area and
     * registers their dependencies again.
     *
     * @param sourceModel The source sheet.
     * @param sourceArea The source area in the source sheet.
     * @param targetModel The target sheet.
     * @param targetArea The target area.
     * @param source The cells to be updated.
     */
    private void moveCells(SheetModel sourceModel,
            SheetInfo sourceArea, SheetModel targetModel, SheetInfo targetArea,
            ArrayList source) {
        ArrayList fullSource = new ArrayList();
        for (int i = 0; i < source.size(); i++) {
            Cell cell = (Cell)source.get(i);
            if (cell instanceof NameRecord) {
                removeArray((NameRecord)cell);
            } else if (cell instanceof CalcElement) {
                removeChart((CalcElement)cell);
            } else {
                removeCell((DocFormula)cell);
            }
            // References are moved only after removeArray, removeChart or removeCell has dropped
            // the registration made with the old references.
            cell.moveReferences(sourceModel.getSheetIndex(), sourceArea, targetModel.getSheetIndex(), targetArea);
            fullSource.add(cell);
        }
        recalcChain(fullSource);
    }

    /**
     * Finds all formulas in and referencing the source and target areas.
     * @param sourceSheet The sheet from which the source range is defined.
     * @param sourceArea The source range whose dependents are to be collected.
     * @param targetSheet The sheet from which the target range is defined.
     * @param targetArea The target range.
     * @param keepSource <code>true</code> to collect the formulas in the target
     * area, <code>false</code> to collect those in the source area.
     * @return The list of dependent cells.
     */
    public ArrayList collectMoved(SheetModel sourceSheet, SheetInfo sourceArea,
            SheetModel targetSheet, SheetInfo targetArea, boolean keepSource) {
        // Marks are used to remove duplicates across the three lists. Cells marked here are
        // skipped by both findCells scans, since findFormulas clears only the marks it set itself.
        // Everything is unmarked at the end.
        ArrayList dependents = new ArrayList();
        if (keepSource) {
            dependents = collectArea(targetSheet, targetArea);
            setFlags(dependents, true);
        } else {
            dependents = collectArea(sourceSheet, sourceArea);
            setFlags(dependents, true);
        }

        // findCells returns the cells whose references cover the area, not the cells inside it.
        ArrayList sourceDependents = findCells(sourceSheet, sourceArea);
        setFlags(sourceDependents, true);

        ArrayList targetDependents = findCells(targetSheet, targetArea);
        dependents.addAll(sourceDependents);
        dependents.addAll(targetDependents);
        clearFlags(dependents);

        return dependents;
    }

    public ArrayList findShifted(RangeRef range, SheetModel model, int varShift) {
        FixedRange shiftedRange = shiftedRange(range, model, varShift);
        return findFormulas(model, shiftedRange);
    }

    /**
     * Row codes 4 and 5 give minus and plus the row count; column codes 6 and 7 do the same with
     * the column count. Any other code gives 0. Example: rows 3..7 with code 4 give -5, and with
     * code 5 give +5.
     */
    private int shiftDelta(RangeRef range, int varShift) {
        int shiftDelta = 0;
        switch (varShift) {
            case 4 :
                shiftDelta = -1 * (range.getLastRow() - range.getFirstRow() + 1);
                break;

            case 5 :
                shiftDelta = range.getLastRow() - range.getFirstRow() + 1;
                break;

            case 6 :
                shiftDelta = -1 * (range.getLastCol() - range.getFirstCol() + 1);
                break;

            case 7 :
                shiftDelta = range.getLastCol() - range.getFirstCol() + 1;
                break;
        }
        return shiftDelta;
    }

    /**
     * Returns the range from the region to the last indexed row or to column 255.
     */
    private FixedRange shiftedRange(RangeRef range, SheetModel model, int varShift) {
        FormulaIndex index = model.getFormulaIndex();
        FixedRange shiftedRange = null;
        if (isRowShift(varShift)) {
            // A row shift runs to the last indexed row. A column shift runs to column 255 (0xff).
            shiftedRange = new FixedRange(range.getFirstRow(), index.getMaxRow(),
                                          range.getFirstCol(), range.getLastCol());

        } else {
            shiftedRange = new FixedRange(range.getFirstRow(), range.getLastRow(), range.getFirstCol(),
                                          0xff);
        }
        return shiftedRange;
    }

    private FixedRange expandedRange(RangeRef region, SheetModel model, int varShift) {
        FixedRange range = null;
        int startRow = region.getFirstRow();
        int endRow = region.getLastRow();
        int startCol = region.getFirstCol();
        int endCol = region.getLastCol();
        if (isRowShift(varShift)) {
            int maxRow = model.getMaxRow();
            // A maximum of -1 keeps the region's own end. Example: region rows 10..12 with max row
            // 50 gives rows 10..50.
            range = new FixedRange(startRow, (maxRow == -1) ? endRow : maxRow,
                                   startCol, endCol);
        } else {
            int maxCol = model.getMaxCol();
            range = new FixedRange(startRow, endRow, startCol, (maxCol == -1) ? endCol : maxCol);
        }
        return range;
    }

    private boolean isRowShift(int varShift) {
        // Codes 4 and 5 shift rows. All other codes are treated as column shifts.
        return (varShift == 4 || varShift == 5);
    }

    /**
     * Shifts the references of the formulas that depend on the shifted range
     * and registers their dependencies again.
     */
    private void shiftFormulas(SheetModel model, RangeRef region, FixedRange shiftedRange,
            int shiftDelta, int varShift) {
        ArrayList formulaList = findFormulas(model, shiftedRange);
        ArrayList fullList = new ArrayList();
        for (int i = 0; i < formulaList.size(); i++) {
            Cell cell = (Cell)formulaList.get(i);
            if (cell instanceof NameRecord) {
                removeArray((NameRecord)cell);
            } else if (cell instanceof CalcElement) {
                removeChart((CalcElement)cell);
            } else {
                removeCell((DocFormula)cell);
            }

            // Same order as in moveCells: removal first, then the shift, then new registration
            // through recalcChain.
            cell.shiftReferences(model.getSheetIndex(),
                   new SheetInfo(region.getFirstRow(), region.getFirstCol(), region.getLastRow(), region.getLastCol()),
                   shiftDelta, isRowShift(varShift));
            fullList.add(cell);
        }
        recalcChain(fullList);
    }

    private void setFlags(ArrayList cells, boolean flag) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell)cells.get(i);
            if (cell != null) {
                cell.setMarked(flag);
            }
        }
    }

    private void clearFlags(ArrayList cells) {
        setFlags(cells, false);
    }

    private void runCalcChain(XtiCellList xtiList) {
        // The list's cursor is reset, so a full pass always starts from the first cell.
        xtiList.resetMark();
        while (xtiList.hasMore()) {
            Cell cell = xtiList.getCurrentCell();
            cell.calculate();
            xtiList.nextMark();
        }
    }

    /**
     * Adds, registers or removes the given reference of the cell in the formula
     * index of each referenced sheet.
     */
    private void applyReference(Cell cell, RangeRef ref, int mark, byte operation) {
        int sheetIndex = cell.getSheetIndex();
        SheetModel sheetModel = book.getSheet(sheetIndex);
        if (ref instanceof Ref3D) {
            Ref3D ref3D = (Ref3D)ref;
            ExternSheet xti = book.getExternSheets().get(ref3D.getXti());
            ExternalBook extBook = this.book.getExternalBooks().get(xti.getBookIndex());
            // References into external books and references through deleted XTI entries are not
            // indexed.
            if (extBook.isExternal() || xti.isDeleted()) {
                return;
            }

            // XTI index of the cell's own sheet, passed to the formula index of every referenced
            // sheet.
            int ownXti = this.book.getXtiIndex(sheetIndex, sheetIndex);
            // The reference is registered in the formula index of every sheet in the XTI span. The
            // loop stops at the first sheet that does not exist.
            for (int i = xti.getFirstSheet(); i <= xti.getLastSheet(); ++i) {
                SheetModel refModel = this.book.getSheet(i);
                if (refModel == null)
                    return;

                refModel.getFormulaIndex().updateRange(cell, ref, mark, ownXti, operation);
            }
        } else {
            // A plain reference is indexed in the cell's own sheet, with -1 in place of an XTI
            // index.
            sheetModel.getFormulaIndex().updateRange(cell, ref, mark, -1, operation);
        }
    }

    /**
     * The members list grows while it is iterated. Each formula adds the cells whose references
     * cover it, found in its row chain and in the root chain. Name records add their formulas.
     * Marks keep each cell to a single entry and are cleared at the end.
     */
    private ArrayList expandDependents(ArrayList members) {
        SheetCursor cursor = new SheetCursor(0, 0, 0);
        for (int i = 0; i < members.size(); i++) {
            Cell cell = (Cell)members.get(i);
            if (cell instanceof NameRecord) {
                NameRecord name = (NameRecord)cell;
                ArrayList formulas = name.getFormulas();
                for (int j = 0; j < formulas.size(); j++) {
                    Cell nameMember = (Cell)formulas.get(j);
                    if (!nameMember.isMarked()) {
                        nameMember.setMarked(true);
                        members.add(nameMember);
                    }
                }
            } else if (cell instanceof CalcElement) {
                cell.setMarked(true);
            } else {
                DocFormula formula = (DocFormula)cell;
                short sheetIndex = (short)formula.getSheetIndex();
                FormulaIndex index = book.getSheet(sheetIndex).getFormulaIndex();
                for (int line = 0; line <= 1; ++line) {
                    ArrayList lists = null;
                    CellChainMap chain = null;
                    if (line == 1) {
                        chain = index.getRootChain();
                    } else {
                        chain = index.getChain(formula.getRow());
                    }
                    if (chain != null) {
                        lists = chain.getEntries();
                        for (int listIdx = 0; listIdx < lists.size(); listIdx++) {
                            XtiCellList xtiList = (XtiCellList)lists.get(listIdx);
                            cursor.setSheet(formula.getSheetIndex());
                            cursor.setRow(formula.getRow());
                            cursor.setCol(formula.getCol());
                            collectAffected(cursor, members, sheetIndex, xtiList);
                        }
                    }
                }
            }
        }
        clearFlags(members);
        return members;
    }

    /**
     * Handles the registration of a change listener which will be notified when
     * a cell is recalculated.
     * @param listener The change listener for this handler.
     */
    public void addListener(ChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Handles the removal of the change listener for this handler.
     * @param listener The change listener to be removed.
     */
    public void removeListener(ChangeListener listener) {
        for (int i = 0; i < this.listeners.size(); ++i) {
            // Listeners are compared by identity, and only the first match is removed.
            if (this.listeners.get(i) == listener) {
                this.listeners.remove(i);
                break;
            }
        }
    }

    /**
     * Automatic mode sorts and evaluates now. Deferred mode marks the formulas dirty and queues
     * all the cells, charts and names included, with the tracker. Any other mode does nothing
     * here.
     */
    private void flushList(ArrayList targetDep) throws FormulaException {
        if (book.getSheetSettings().isAutoCalculation()) {
            calcList(targetDep);
            recalc.evaluate();
        } else if (book.getSheetSettings().isDeferred()) {
            for (int i = 0; i < targetDep.size(); i++) {
                Cell cell = (Cell)targetDep.get(i);
                if (cell instanceof DocFormula) {
                    ((DocFormula)cell).setDirty(true);
                }
            }
            recalc.addSecondaryAll(targetDep);
        }
    }

    /**
     * Sorts the given cells and their dependents topologically and
     * recalculates them in that order.
     * @param chain The cells to be recalculated.
     * @throws FormulaException Thrown if we there is a circularity in the
     * formula dependency.
     */
    void calcList(ArrayList chain) throws FormulaException {
        boolean hasChains;
        DocFormula result;

        // The chain state is read before sorting. A cycle found by topoSort raises an exception
        // only if the tracker had no chains beforehand and iteration is off.
        hasChains = recalc.hasChains();

        result = topoSort(chain);
        if (circular) {
            // A circularity is only an error if there were no chains before and no iteration
            circular = false;
            // Unlink the chain built so far, so that its cells are sorted again next time, and
            // calculate its cells that are not circular
            while (result != null && result != DocFormula.CHAIN_END) {
                DocFormula next = result.getNext();
                result.setNext(null);
                if (!result.isCircular()) {
                    notifyListeners(result);
                }
                result = next;
            }
            if (!hasChains && !book.getSheetSettings().isIterationEnabled()) {
                throw new FormulaException();
            }
        } else {
            // Without a cycle the whole chain is evaluated. After a cycle, the chain built so far
            // is walked above.
            clearChain(result);
        }
    }

    protected void notifyListeners(Cell cell) {
        // The cell is calculated before listeners are told of the change.
        cell.calculate();
        if (listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                ((ChangeListener)listeners.get(i)).cellChanged(cell);
            }
        }
    }

    /**
     * Charts collected during the sort are recalculated first. Then each chain cell is calculated
     * in topological order and its next link is cleared, so the next sort starts from unlinked
     * cells. The walk stops at the chain tail.
     */
    private void clearChain(DocFormula result) {
        DocFormula next;
        int i = 0;

        // Recalculate any charts in the pendingCharts list
        for (int j = 0; j < pendingCharts.size(); j++) {
            notifyListeners((Cell)pendingCharts.get(j));
            i++;
        }

        // A new list is assigned rather than the old one cleared, so every sort starts with no
        // pending charts.
        pendingCharts = new ArrayList();

        if ((result != null) && (result != DocFormula.CHAIN_END)) {
            while (true) {
                notifyListeners(result);

                i++;
                // Remove the expression from the topological list
                if (result.isChainTail()) {
                    result.setNext(null);
                    return;
                }
                next = result.getNext();
                result.setNext(null);
                result = next;
            }
        }
    }

    /**
     * Sorts the given cells and their dependents topologically and links them
     * into a chain.
     * @param list The cells whose dependents must be organized.
     * @return The head of the chain, or <code>null</code> if the list is empty.
     */
    private DocFormula topoSort(ArrayList list) {
        // Iterative depth-first topological sort. The top of the stack is peeked, not popped. The
        // first time a cell is seen it is marked visiting and its dependents are pushed above it.
        // The second time it is seen it is popped and linked in front of the result. Since the
        // chain is built head-first, every cell ends up ahead of the cells that depend on it. The
        // chain ends at DocFormula.CHAIN_END rather than null; null is returned only for an empty
        // list.
        Stack stack = null;

        if (list.size() == 0)
            return null;

        stack = new Stack();
        // collectStack appends the formulas of name records to the caller's list, so the list
        // passed in grows.
        collectStack(list, stack);

        //  topoSort variables
        DocFormula result = DocFormula.CHAIN_END;

        //  Iterative Topological Sorting Algorithm
        CellCursor cursor = new CellCursor(-1, -1);
        while (!stack.isEmpty()) {
            DocFormula current = (DocFormula)stack.get(stack.size() - 1);
            // A cell already linked into a chain is dropped here, so a cell pushed more than once
            // is linked only once.
            if (current.isInChain()) {
                stack.pop();
                continue;
            }

            if (!current.isVisiting() && !current.isCircular()) {
                current.setVisiting(true);
                int sheetIndex = current.getSheetIndex();
                SheetModel model = book.getSheet(sheetIndex);
                cursor.setRow(current.getRow());
                cursor.setCol(current.getCol());
                // Run through the dependents of this cell
                ArrayList dep = findFormulas(model, cursor);
                // A cell without dependents is linked at once. It must not reach the second-visit
                // branch below, or it would be pushed back into the loop.
                if (dep.size() == 0) {
                    current.setNext(result);
                    result = current;
                    current.setVisiting(false);
                    stack.pop();
                    continue;
                }
                // dep.size() is re-read on each pass, so the formulas appended for a name record
                // are processed in this same loop.
                for (int i = 0; i < dep.size(); i++) {
                    Cell child = (Cell)dep.get(i);
                    if (child instanceof NameRecord) {
                        NameRecord name = (NameRecord)child;
                        dep.addAll(name.getFormulas());
                    } else if (child instanceof CalcElement) {
                        // Charts are never sorted. clearChain recalculates them before the chain.
                        pendingCharts.add(child);
                    } else {
                        DocFormula childFormula = (DocFormula)child;
                        // If 'childFormula' is already being visited, we have a circularity
                        if (childFormula.isVisiting()) {
                            circular = true;
                            unlinkCell(childFormula);
                        } else {
                            stack.push(childFormula);
                        }
                    }
                }
                // Process the pushed dependents before this cell
                continue;
            }

            // All dependents are sorted, so link this cell in front of them
            current.setVisiting(false);
            stack.pop();
            // Circular cells are left out of the chain. The tracker evaluates them through the
            // group added in unlinkCell.
            if (current.isCircular()) {
                continue;
            }
            current.setNext(result);
            result = current;
        }

        return result;
    }

    private void unlinkCell(DocFormula cell) {
        // The members list grows while it is iterated, so the formulas of name records are visited
        // too.
        ArrayList members = collectDependents(cell);
        ArrayList circularCells = new ArrayList();
        for (int i = 0; i < members.size(); i++) {
            Cell link = (Cell)members.get(i);
            if (link instanceof NameRecord) {
                NameRecord name = (NameRecord)link;
                members.addAll(name.getFormulas());
            } else if (link instanceof DocFormula) {
                DocFormula entry = (DocFormula)link;
                entry.setCircular(true);
                circularCells.add(entry);
            }
        }
        recalc.addGroup(circularCells);
    }

    /**
     * Helper method that places all the formula cells in the given list onto the given
     * stack, collecting the charts and expanding the names.
     * @param list The list to process.
     * @param stack The stack to place items in.
     */
    private void collectStack(ArrayList list, Stack stack) {
        for (int i = 0; i < list.size(); i++) {
            Cell cell = (Cell)list.get(i);
            if (cell instanceof CalcElement) {
                pendingCharts.add(cell);
            } else if (cell instanceof NameRecord) {
                NameRecord name = (NameRecord)cell;
                list.addAll(name.getFormulas());
            } else {
                stack.push(cell);
            }
        }
    }

    /**
     * pos holds the indices, within the cell's getRanges() array, of the references recorded in
     * this list. Only those references are tested. The mark keeps a cell from being added twice
     * across lists and rows. The caller must clear the marks afterwards.
     */
    private void collectAffected(RangeRef src, ArrayList found, int sheetIndex, XtiCellList xtiList) {
        xtiList.resetMark();
        RangeRef ref = null;
        while (xtiList.hasMore()) {
            byte[] pos = xtiList.getCurrentMarks();
            boolean isAffected = false;
            Cell cell = xtiList.getCurrentCell();
            RangeRef refs[] = cell.getRanges();
            if (refs == null) {
                xtiList.nextMark();
                continue;
            }
            // Just check the reference positions recorded for this cell
            for (int i = 0; i < pos.length; i++) {
                // Indices at or beyond the current range array are skipped.
                if (refs.length > pos[i]) {
                    ref = refs[pos[i]];
                    if (ref instanceof Ref3D) {
                        // A 3D reference counts only if its sheet span includes the scanned sheet.
                        if (((Ref3D)ref).refersTo(sheetIndex, book)) {
                            if (src.intersects(ref)) {
                                isAffected = true;
                            }
                        }
                    } else {
                        if (src.intersects(ref)) {
                            isAffected = true;
                        }
                    }

                    if (isAffected) {
                        if (!cell.isMarked()) {
                            found.add(cell);
                            cell.setMarked(true);
                        }
                    }
                }
            }
            xtiList.nextMark();
        }
    }
}
