/*
 * Tracks formula cells that wait for recalculation in two groups, primary and secondary, and keeps
 * circular formula chains in a CalcGroupList. evaluate passes both groups to the FormulaRefHandler
 * and then steps through the chains. notifyDependents recalculates all of them, limited to the
 * active sheet. Only secondary is emptied after evaluate; primary and the chains keep their cells
 * until those cells are removed.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;
import com.tf.calc.doc.CalcElement;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.formula.FormulaException;
import com.tf.cvcalc.base.util.CellValue;
import com.tf.cvcalc.doc.SheetSettings;

import java.util.ArrayList;

public class FormulaTracker {

    private CellGroup primary = new CellGroup();
    private CellGroup secondary = new CellGroup();
    private CalcGroupList chains = new CalcGroupList();

    private Workbook workbook;
    private FormulaRefHandler handler;

    public FormulaTracker(Workbook workbook, FormulaRefHandler handler) {
        this.workbook = workbook;
        this.handler = handler;
    }

    public void addPrimary(Cell cell) {
        primary.add(cell);
    }

    public void addSecondary(Cell cell) {
        secondary.add(cell);
    }
    
    public void removePrimary(Cell cell) {
        primary.remove(cell);
    }

    public void removeSecondary(Cell cell) {
        secondary.remove(cell);
    }

    public void replaceFormula(DocFormula oldFormula, DocFormula newFormula) {
        // The new formula leaves the pending group and is added to every chain that holds the old
        // one. The old formula stays in those chains.
        secondary.remove(newFormula);
        chains.updateFormula(oldFormula, newFormula);
    }

    public void addPrimaryAll(ArrayList cellgroup) {
        primary.addAll(cellgroup);
    }

    public void addGroup(ArrayList cellgroup) {
        for (int i = 0; i < cellgroup.size(); i++) {
            // Cells that join a chain leave secondary, so evaluate does not pass them to calcList
            // a second time.
            secondary.remove((Cell) cellgroup.get(i));
        }
        chains.addGroup(cellgroup);
    }

    public void addSecondaryAll(ArrayList cellgroup) {
        secondary.addAll(cellgroup);
    }

    private ArrayList primaryList() {
        return primary.toList();
    }

    private ArrayList secondaryList() {
        return secondary.toList();
    }

    private ArrayList chainList() {
        return chains.collectAll();
    }

    public boolean hasChains() {
        return chains.hasGroups();
    }

    public boolean hasPending() {
        // Builds fresh lists from the groups on every call just to test their sizes.
        return (primaryList().size() > 0 || secondaryList().size() > 0 
        		|| hasChains());
    }

    public void removeFormula(DocFormula oldFormula) {
        // Removing a circular formula drops every chain that contains it and clears the circular
        // flag of each member. A formula that is neither circular nor marked for recalc is left
        // untouched.
        if (oldFormula.isCircular()) {
            chains.removeFormula(oldFormula);
        } else if (oldFormula.needsRecalc()) {
            primary.remove(oldFormula);
            secondary.remove(oldFormula);
        }
    }
    
    public void removeDependency(CalcElement elem) {
        secondary.remove(elem);
    }
    
    /**
     * Calculates the pending formula cells and the formula chains.
     */
	public void evaluate() throws FormulaException {
	    handler.calcList(primaryList());
        handler.calcList(secondaryList());
        evaluateChains();
        // Replacing the group empties secondary for the next round, while primary keeps its cells.
        secondary = new CellGroup();
	}
    
    private void evaluateChains() {
        ArrayList chainlist = chainList();
        SheetSettings settings = workbook.getSheetSettings();
        CellValue cellval = workbook.getActiveSheet().getActiveCellValue();

        if (cellval instanceof DocFormula) {
            DocFormula formula = (DocFormula) cellval;
            if (formula.isCircular()) { 
                // A circular formula in the active cell is reset to 0 before the chains are
                // iterated.
                formula.setValue(new Double(0));
            }
        }
        // chained cells are recalculated once per configured iteration
        if (settings.isIterationEnabled() && settings.isAutoCalculation()) {
            // With three chained cells and an iteration count of 100, this gives 300
            // notifications. Nothing runs unless iteration and automatic calculation are both on.
            for (int i=0; i < settings.getIterationCount(); i++) {
				for (int j=0; j < chainlist.size(); j++) {
				    handler.notifyListeners((Cell) chainlist.get(j));
				}
			}
        }
    }

    /**
     * Recalculates the pending and chained cells that belong to the workbook's active sheet.
     */
    public void notifyDependents() throws FormulaException {
        // The cells are sorted with their dependents and calculated once each; circular cells
        // are left to the chains. Cells on other sheets are skipped.
        ArrayList list = primaryList();
        // The three lists are joined without removing cells that appear in more than one of them.
        list.addAll(secondaryList());
        list.addAll(chainList());
        ArrayList active = new ArrayList();
        for (int i = 0; i < list.size(); i++) {			// should we only do the specified sheet?
            Cell cell = (Cell) list.get(i);
            if (cell.getSheetIndex() == workbook.getActiveSheetIndex()) {
                active.add(cell);
            }
        }
        handler.calcList(active);
	}
    
    
}
