/*
 * Collects the blocks of one reference list on one sheet and applies the intersection operator to
 * them. The list keeps duplicates and overlaps. add and addAll store the given SheetInfo objects
 * themselves, so these stay shared with the caller. intersect and intersectAll replace the list
 * with new objects built by RangeOps.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;

/**
 * The ranges of a reference list (A1:B2,C3) on one sheet, in the order they were added.
 */
public class RangeList {

    private int sheetIndex;
    private ArrayList ranges = new ArrayList();

    /**
     * sheetIndex stays 0 until setSheetIndex is called.
     */
    public RangeList() {
    }

    public RangeList(int sheetIndex, SheetInfo range) {
        this.sheetIndex = sheetIndex;
        add(range);
    }

    public RangeList(int sheetIndex, SheetInfo[] ranges) {
        this.sheetIndex = sheetIndex;
        for (int i = 0; i < ranges.length; i++) {
            add(ranges[i]);
        }
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public void add(SheetInfo range) {
        ranges.add(range);
    }

    public void addCell(int row, int col) {
        add(new SheetInfo(row, col, row, col));
    }

    /**
     * Adds the area; the arguments are in SheetInfo's order (firstRow, firstCol, lastRow, lastCol).
     */
    public void addArea(int firstRow, int firstCol, int lastRow, int lastCol) {
        add(new SheetInfo(firstRow, firstCol, lastRow, lastCol));
    }

    public void addAll(RangeList list) {
        ranges.addAll(list.ranges);
    }

    public SheetInfo get(int index) {
        return (SheetInfo) ranges.get(index);
    }

    public int size() {
        return ranges.size();
    }

    public SheetInfo[] getAreas() {
        return (SheetInfo[]) ranges.toArray(new SheetInfo[ranges.size()]);
    }

    /**
     * Keeps of each range only its overlap with the given one (the ' ' operator); ranges that do
     * not meet it are dropped.
     */
    public void intersect(SheetInfo range) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < ranges.size(); i++) {
            SheetInfo r = get(i);
            // Example: A1:C3 meets B2:D4, so B2:C3 is kept, while E5 would be dropped.
            if (r.intersects(range)) {
                result.add(RangeOps.intersection(r, range));
            }
        }
        ranges = result;
    }

    /**
     * Keeps the overlaps of the ranges with every range of the other list.
     */
    public void intersectAll(RangeList list) {
        ArrayList result = new ArrayList();
        // Results are grouped by the other list's ranges, in that list's order, and an empty other
        // list empties this one. Example: {A1:B2, C3} with {A1:C3} gives {A1:B2, C3}.
        for (int j = 0; j < list.size(); j++) {
            RangeList part = new RangeList();
            part.ranges.addAll(ranges);
            part.intersect(list.get(j));
            result.addAll(part.ranges);
        }
        ranges = result;
    }
}
