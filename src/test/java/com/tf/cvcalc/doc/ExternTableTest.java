/*
 * Builds a four-sheet workbook with four extern entries, then checks that removing or moving
 * sheets through the ref handler rewrites each entry's first and last sheet, flags an emptied span
 * deleted, and leaves the other book's entry alone.
 */
package com.tf.cvcalc.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.Workbook;

/**
 * The extern-sheet entries of a workbook follow its sheets when sheets are removed or moved.
 */
public class ExternTableTest {

    private Workbook book;
    private ExternTable table;

    @Before
    public void setUp() {
        book = new Workbook();
        for (int i = 0; i < 4; i++) {
            book.addSheet("Sheet" + (i + 1));
        }
        table = book.getExternSheets();
        // Each entry reads as (first argument, first sheet, last sheet); the last entry differs
        // only in its first argument.
        table.add(new ExternSheet(0, 1, 1));
        table.add(new ExternSheet(0, 0, 2));
        table.add(new ExternSheet(0, 3, 3));
        table.add(new ExternSheet(1, 1, 1));
    }

    @Test
    public void removedSheet() {
        book.getRefHandler().removeSheet(1);
        assertTrue(table.get(0).isDeleted());
        // Span 0..2 loses sheet 1 and shrinks to 0..1, while entry 0, spanning only sheet 1, is
        // flagged deleted.
        assertSheets(1, 0, 1);
        assertSheets(2, 2, 2);
        // entries of other books stay
        assertSheets(3, 1, 1);
        book.getRefHandler().recalcSheet(1);
        assertEquals(false, table.get(0).isDeleted());
    }

    @Test
    public void movedSheets() {
        // the sheet at 3 moves to 0: the sheets from 0 to 2 move up by one
        book.getRefHandler().refreshRange(3, 0);
        assertSheets(0, 2, 2);
        assertSheets(1, 1, 3);
        assertSheets(2, 0, 0);
        // the first sheet of a span moved past its last: the span runs between the same sheets
        book.getRefHandler().refreshRange(1, 3);
        // Sheet 1 goes to 3 and sheets 2 and 3 shift down, so span 1..3 becomes 3..2 and is stored
        // as 2..3.
        assertSheets(1, 2, 3);
    }

    private void assertSheets(int entry, int first, int last) {
        assertEquals(first, table.get(entry).getFirstSheet());
        assertEquals(last, table.get(entry).getLastSheet());
    }
}
