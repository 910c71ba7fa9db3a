/*
 * Keeps a set of cells that remembers insertion order. The identity map answers membership in
 * constant time and the list holds the order. Every change updates both, so they always hold the
 * same cells; e.g. adding a, then b, then a again gives [a, b].
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A set of cells kept in insertion order. Cells are compared by identity, so two formulas at the
 * same position are two members.
 */
class CellGroup {

    private ArrayList cells = new ArrayList();
    private IdentityHashMap members = new IdentityHashMap();

    /**
     * Adds the cell unless it is already a member.
     */
    void add(Cell cell) {
        // put returns the previous mapping, which is null only for a new cell, so a duplicate
        // changes neither the map nor the list.
        if (members.put(cell, Boolean.TRUE) == null) {
            cells.add(cell);
        }
    }

    void addAll(List list) {
        for (int i = 0; i < list.size(); i++) {
            add((Cell) list.get(i));
        }
    }

    void remove(Cell cell) {
        // A cell that is not a member is ignored; the list removal takes time linear in the group
        // size.
        if (members.remove(cell) != null) {
            // no Cell overrides equals, so this removes the same object
            cells.remove(cell);
        }
    }

    boolean contains(Cell cell) {
        return members.containsKey(cell);
    }

    /**
     * Returns a copy of the members in insertion order; callers may change it.
     */
    ArrayList toList() {
        return new ArrayList(cells);
    }
}
