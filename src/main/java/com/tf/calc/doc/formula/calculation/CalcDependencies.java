/*
 * Collects what a formula depends on: range references, name records and volatile, external and
 * array flags. merge folds another instance into this one so that results from parts of a formula
 * can be combined. The lists are appended as they are, duplicates included, and the flags are
 * OR-ed, so a flag set on either side stays set.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.NameRecord;
import com.tf.cvcalc.doc.RangeRef;

import java.util.ArrayList;

/**
 * Collects range and name dependencies together with volatile, external and array flags.
 */
public class CalcDependencies {

    private boolean hasVolatile = false;
    private boolean hasExternal = false;
    private boolean hasArray = false;

    ArrayList ranges = new ArrayList();
    ArrayList names = new ArrayList();

    public void addRange(RangeRef ref) {
        ranges.add(ref);
    }

    public void addName(NameRecord rec) {
        names.add(rec);
    }

    public void merge(CalcDependencies dep) {
        ranges.addAll(dep.getRanges());
        names.addAll(dep.getNames());
        hasVolatile |= dep.isVolatile();
        hasExternal |= dep.isExternal();
        hasArray |= dep.isArray();
    }

    public ArrayList getRanges() {
        return ranges;
    }

    public ArrayList getNames() {
        return names;
    }

    public RangeRef[] toRangeArray() {
        // Returns null, not an empty array, when no range has been added, so callers have to check
        // for null.
        int size = ranges.size();
        if (size > 0) {
            RangeRef[] result = new RangeRef[size];
            for (int i=0; i < size; i++) {
                result[i] = (RangeRef) ranges.get(i);
            }
            return result;
        }

        return null;
    }
    
    public boolean hasNames() {
        return names.size() != 0;
    }

    public boolean isVolatile() {
        return hasVolatile;
    }

    public void setVolatile(boolean isVolatile) {
        // Unlike merge, which can only turn flags on, the setters overwrite a flag and can clear
        // it.
        hasVolatile = isVolatile;
    }

    public boolean isExternal() {
        return hasExternal;
    }

    public void setExternal(boolean isExternal) {
        hasExternal = isExternal;
    }

    public boolean isArray() {
        return hasArray;
    }

    public void setArray(boolean isArray) {
        hasArray = isArray;
    }
}
