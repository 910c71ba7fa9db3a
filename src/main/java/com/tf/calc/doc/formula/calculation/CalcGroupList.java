package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.DocFormula;

import java.util.ArrayList;

/**
 * Internal class used by FormulaTracker to store the formula chains.
 */
public class CalcGroupList {

    /**
     * Only groups[0..count) are live; later slots are null.
     */
    private CellGroup[] groups = new CellGroup[3];
    private int count = 0;

    /**
     * Package private constructor.
     */
    CalcGroupList() {
    }

    /**
     * Adds the specified list as a formula group to the list.
     */
    void addGroup(ArrayList chain) {
        ensureCapacity();
        groups[count] = new CellGroup();
        groups[count].addAll(chain);
        count++;
    }
    
    /**
     * Updates the old formula with the passed new one.
     */
    void updateFormula(DocFormula oldFormula, DocFormula newFormula) {
        // The new formula is added beside the old one; the old formula stays in the group.
        for (int i = 0; i < count; i++) {
            if (groups[i].contains(oldFormula)) {
                groups[i].add(newFormula);
            }
        }
    }

    /**
     * Returns the number of chained calc groups.
     */
    int getCount() {
        return count;
    }

    /**
     * Returns all cells in all groups.
     */
    ArrayList collectAll() {
        // Groups are concatenated in order, and duplicates are kept.
        ArrayList allCells = new ArrayList();
        for (int i = 0; i < count; i++) {
            allCells.addAll(groups[i].toList());
        }
        return allCells;
    }
    
    /**
     * Returns true if any group has been added, false otherwise.
     */
    boolean hasGroups() {
        return (count > 0);
    }

    /**
     * Remove the formula from the group list.
     */
    void removeFormula(DocFormula oldFormula) {
        // Removing one member dissolves its whole group: every member loses its circular flag.
        // Members must be DocFormula for the cast.
        for (int i = 0; i < count; i++) {
            if (groups[i].contains(oldFormula)) {
                ArrayList list = groups[i].toList();
                for (int j = 0; j < list.size(); j++) {
                    ((DocFormula) list.get(j)).setCircular(false);
                }
                // The array shrinks to exactly count - 1 slots.
                CellGroup[] newGroup = new CellGroup[count - 1];
                System.arraycopy(groups, 0, newGroup, 0, i);
                System.arraycopy(groups, i + 1, newGroup, i, count - i - 1);
                groups = newGroup;
                count--;
                i--;
            }
        }
    }

    /**
     * Grows the group array when it cannot hold another group.
     */
    private void ensureCapacity() {
        // The array grows by 3 before the last free slot is used, e.g. length 3 with count 2
        // becomes length 6.
        if (groups.length <= count + 1) {
            CellGroup[] newGroups = new CellGroup[groups.length + 3];
            System.arraycopy(groups, 0, newGroups, 0, count);
            groups = newGroups;
        }
    }
}
