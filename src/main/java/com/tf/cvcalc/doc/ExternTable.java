/*
 * Keeps the workbook's extern-sheet entries in a list whose positions are the xti values that
 * references carry. The shown code only adds entries and never removes them, so an index, once
 * handed out, keeps pointing at the same entry. add reuses an equal entry. refreshSheet,
 * removeSheet and moveSheets rewrite only entries of book 0, the workbook itself, and keep their
 * spans in step with the sheet order.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;

/**
 * The extern-sheet (xti) table of a workbook. Entries of book 0 point at the workbook's own
 * sheets and follow them when sheets are removed or moved.
 */
public class ExternTable {

    private ArrayList entries = new ArrayList();

    public ExternSheet get(int index) {
        return (ExternSheet) entries.get(index);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Adds the entry unless an equal one (same book, first and last sheet) is there.
     *
     * @return the index of the entry
     */
    public int add(ExternSheet entry) {
        for (int i = 0; i < entries.size(); i++) {
            ExternSheet e = get(i);
            // The deleted flag is not compared, so a deleted entry with the same span is handed
            // back again.
            if (e.getBookIndex() == entry.getBookIndex() && e.getFirstSheet() == entry.getFirstSheet()
                    && e.getLastSheet() == entry.getLastSheet()) {
                return i;
            }
        }
        entries.add(entry);
        return entries.size() - 1;
    }

    /**
     * The sheet at the index is there again: entries that span it are valid again.
     */
    public void refreshSheet(int sheet) {
        for (int i = 0; i < entries.size(); i++) {
            ExternSheet e = get(i);
            if (e.getBookIndex() == 0 && e.getFirstSheet() <= sheet && sheet <= e.getLastSheet()) {
                e.setDeleted(false);
            }
        }
    }

    /**
     * The sheet at the index was removed: an entry of that sheet alone is deleted, spans
     * around it shrink and later sheets move down by one.
     */
    public void removeSheet(int sheet) {
        for (int i = 0; i < entries.size(); i++) {
            ExternSheet e = get(i);
            if (e.getBookIndex() != 0) {
                continue;
            }
            // Example, removing sheet 2: 2..2 is marked deleted, 0..1 stays, 1..3 shrinks to 1..2,
            // 2..4 becomes 2..3 and 4..5 moves to 3..4.
            if (e.getFirstSheet() == sheet && e.getLastSheet() == sheet) {
                e.setDeleted(true);
            } else {
                int first = e.getFirstSheet() > sheet ? e.getFirstSheet() - 1 : e.getFirstSheet();
                int last = e.getLastSheet() >= sheet ? e.getLastSheet() - 1 : e.getLastSheet();
                e.setSheets(first, last);
            }
        }
    }

    /**
     * The sheet at index from moved to index to: the sheets in between move by one the other
     * way.
     */
    public void moveSheets(int from, int to) {
        for (int i = 0; i < entries.size(); i++) {
            ExternSheet e = get(i);
            if (e.getBookIndex() == 0) {
                // Example: span 0..2 when sheet 2 moves to 0 gets ends 1 and 0, which are stored
                // as 0..1.
                int first = movedIndex(e.getFirstSheet(), from, to);
                int last = movedIndex(e.getLastSheet(), from, to);
                // an end sheet moved past the other end: the span runs between the same two sheets
                e.setSheets(Math.min(first, last), Math.max(first, last));
            }
        }
    }

    /**
     * Maps one sheet index to its new place. Example with from 1 and to 3: sheet 1 goes to 3,
     * sheets 2 and 3 go down to 1 and 2, and sheets 0 and 4 stay where they are.
     */
    private static int movedIndex(int sheet, int from, int to) {
        if (sheet == from) {
            return to;
        } else if (from < to && from < sheet && sheet <= to) {
            return sheet - 1;
        } else if (to < from && to <= sheet && sheet < from) {
            return sheet + 1;
        }
        return sheet;
    }
}
