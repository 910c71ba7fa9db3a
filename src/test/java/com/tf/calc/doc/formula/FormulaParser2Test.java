/*
 * Exercises the workbook's formula handler on a two-sheet book that has one defined name. Formulas
 * are compiled through the handler's operands, then parsed into dependency sets, grouped into
 * per-sheet range lists, encoded back as reference formulas, or shifted by a cell offset. setUp
 * sets the default locale to US before anything is compiled, and tearDown restores it, so the
 * tests do not depend on the host locale. Two text helpers flatten range results into one compact
 * string, so each assertion compares a single line.
 */
package com.tf.calc.doc.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.formula.calculation.CalcDependencies;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.RangeRef;
import com.tf.cvcalc.doc.Ref3D;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * The workbook's formula handler: dependencies, ranges per sheet, reference formulas and
 * relative tokens, on a book with Sheet1, Sheet2 and MyName = Sheet1!$B$2:$C$3.
 */
public class FormulaParser2Test {

    /**
     * Default locale from before the test, saved so tearDown can put it back.
     */
    private Locale locale;
    private Workbook book;
    private FormulaParser2 handler;

    @Before
    public void setUp() throws Exception {
        // The old default must be read before it is overwritten, and US must be in place before
        // the first compile in this method.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        book = new Workbook();
        book.addSheet("Sheet1");
        book.addSheet("Sheet2");
        handler = book.getFormulaHandler();
        // The name is added only after both sheets exist, because its formula names Sheet1. Later
        // tests rely on it covering rows 1..2 and columns 1..2 (zero-based).
        book.addName("MyName", compile("=Sheet1!$B$2:$C$3"), -1, (short) 0, true);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Compiles through the handler's own operand compiler, so sheet names and MyName resolve
     * against this book.
     */
    private byte[] compile(String text) throws FormulaException {
        return handler.getOperands().compile(text);
    }

    /**
     * Parses as if the formula sat on Sheet1 at (row, col). The DocFormula carries that position,
     * and relative tokens such as shared-formula bodies are resolved from it.
     */
    private CalcDependencies parse(byte[] bytes, int row, int col) {
        return handler.parseFormula(bytes, new DocFormula(book.getSheet(0), row, col, bytes));
    }

    /**
     * Writes each range as firstRow,firstCol:lastRow,lastCol plus a space, prefixed by 3D for a
     * Ref3D. For example, Sheet2!C3 gives "3D2,2:2,2 ".
     */
    private static String text(List ranges) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ranges.size(); i++) {
            RangeRef ref = (RangeRef) ranges.get(i);
            buf.append(ref instanceof Ref3D ? "3D" : "").append(ref.getFirstRow()).append(',').append(ref.getFirstCol())
                    .append(':').append(ref.getLastRow()).append(',').append(ref.getLastCol()).append(' ');
        }
        return buf.toString();
    }

    /**
     * Writes each list's sheet index and a colon, then every range as toChars(false, 0, 0) renders
     * it, each followed by a space.
     */
    private static String text(RangeList[] lists) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < lists.length; i++) {
            buf.append(lists[i].getSheetIndex()).append(':');
            for (int j = 0; j < lists[i].size(); j++) {
                buf.append(lists[i].get(j).toChars(false, 0, 0)).append(' ');
            }
        }
        return buf.toString();
    }

    @Test
    public void parseFormulaCollectsRangesNamesAndFlags() throws Exception {
        CalcDependencies deps = parse(compile("=SUM(A1:B2,Sheet2!C3)"), 0, 0);
        // A1:B2 gives 0,0:1,1, and the reference qualified by another sheet comes back as a Ref3D.
        assertEquals("0,0:1,1 3D2,2:2,2 ", text(deps.getRanges()));
        deps = parse(compile("=MyName+A1"), 0, 0);
        // MyName counts as a name dependency and not as a range, so only A1 remains among the
        // ranges.
        assertEquals(1, deps.getNames().size());
        assertEquals("0,0:0,0 ", text(deps.getRanges()));
        // A span of sheets is one range, which the formula index registers on each of its sheets.
        assertEquals("3D0,0:0,0 3D0,0:1,1 ", text(parse(compile("=SUM(Sheet1:Sheet2!A1,Sheet1:Sheet2!A1:B2)"), 0, 0).getRanges()));
        // deps still holds the MyName+A1 result here; of these formulas, only the INDIRECT one is
        // flagged volatile.
        assertFalse(deps.isVolatile());
        assertTrue(parse(compile("=INDIRECT(\"A1\")"), 0, 0).isVolatile());
        // A name index that is not there gives an empty set rather than null (its stack trace is
        // kept off the console).
        PrintStream err = System.err;
        // The error stream is swapped for a discarding one; the finally block restores it even
        // when the assertion fails.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            // The token array built from these values stands for a name index the book does not
            // have, since it holds only MyName. Parsing it still yields a range list of size zero.
            assertEquals(0, parse(FormulaHelperTest.tokens(book, new long[] { 0x23, 9, 0 }), 0, 0).getRanges().size());
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void parseFormulaTakesSharedRelativeReferencesFromTheCell() throws Exception {
        // Shared body: the cell above, and the two cells above in the column to the left.
        book.getSheet(0).getSharedFormulas().add(new SharedFormula(new SheetInfo(2, 1, 4, 1),
                FormulaHelperTest.tokens(book, new long[] { 0x2C, FormulaHelperTest.rel(-1), FormulaHelperTest.rel(0),
                        0x2D, FormulaHelperTest.rel(-2), FormulaHelperTest.rel(-1), FormulaHelperTest.rel(-1),
                        FormulaHelperTest.rel(-1), 0x03 })));
        // The cell holds only a reference to the anchor (2,1). The body registered for rows 2..4
        // of column 1 is then resolved relative to whichever cell is parsed.
        byte[] cell = FormulaCompiler.createReference(book, 2, 1);
        // At (4,1), the RefN gives row 4-1 = 3 in column 1. The AreaN gives rows 4-2..4-1 = 2..3
        // in column 1-1 = 0.
        assertEquals("3,1:3,1 2,0:3,0 ", text(parse(cell, 4, 1).getRanges()));
        // At (3,1), every relative part moves up one row: row 2 for the cell, and rows 1..2 for
        // the area.
        assertEquals("2,1:2,1 1,0:2,0 ", text(parse(cell, 3, 1).getRanges()));
    }

    /** A cell of an array formula depends on the formula's ranges, so it is recalculated. */
    @Test
    public void parseFormulaReadsAnArrayFormulaFromItsAnchor() throws Exception {
        // The array formula covers rows 0..2 of column 2. The parsed cell (1,2) holds only a
        // reference to the anchor (0,2), and gets the array formula's A1:A3 as its range.
        book.getSheet(0).getArrayFormulas().add(new SharedFormula(new SheetInfo(0, 2, 2, 2), handler.getOperands().compile("=A1:A3*10", true)));
        assertEquals("0,0:2,0 ", text(parse(FormulaCompiler.createReference(book, 0, 2), 1, 2).getRanges()));
    }

    @Test
    public void collectCellValuesGroupsBySheet() throws Exception {
        // Ranges are grouped by sheet index. A1:B2 goes under the formula's sheet 0 and C3 under
        // sheet 1, each in the absolute form shown.
        assertEquals("0:$A$1:$B$2 1:$C$3 ", text(handler.collectCellValues(compile("=SUM(A1:B2,Sheet2!C3)"), 0)));
        // MyName stays on Sheet1 when the formula is on Sheet2.
        assertEquals("0:$B$2:$C$3 1:$A$1 ", text(handler.collectCellValues(compile("=MyName+A1"), 1)));
    }

    @Test
    public void encodeRefsWritesANameOrReferences() throws Exception {
        RangeList list = new RangeList();
        list.addArea(1, 1, 2, 2);
        // The list is B2:C3 (rows 1..2, cols 1..2), which is exactly MyName's area, so the
        // encoding uses the name.
        byte[] bytes = handler.encodeRefs(list);
        assertEquals("=SUM(MyName)", handler.getNames().decompile(bytes, false, 0, 0, 0));
        // isErrorFormula holds for encoded reference formulas, whether they use the name or raw
        // references, and not for an ordinary formula.
        assertTrue(handler.isErrorFormula(bytes));
        // Adding C5 (row 4, col 2) means the list no longer equals the name's area, so the
        // references are written out one by one.
        list.addCell(4, 2);
        bytes = handler.encodeRefs(list);
        assertEquals("=SUM($B$2:$C$3,$C$5)", handler.getNames().decompile(bytes, false, 0, 0, 0));
        assertTrue(handler.isErrorFormula(bytes));
        assertFalse(handler.isErrorFormula(compile("=A1+1")));
    }

    @Test
    public void isSpecialRefFormulaMeansSubtotal() throws Exception {
        // The SUBTOTAL form is reported as a special reference formula; the same range under SUM
        // is not.
        assertTrue(handler.isSpecialRefFormula(compile("=SUBTOTAL(9,A1:A5)")));
        assertFalse(handler.isSpecialRefFormula(compile("=SUM(A1:A5)")));
    }

    @Test
    public void offsetReferencesShiftsOnlyRelativeParts() throws Exception {
        // RefN one column left (8 and 16 bits); AreaN $A$1 to one row up in this column.
        byte[] bytes = FormulaHelperTest.tokens(book, new long[] { 0x2C, FormulaHelperTest.rel(0), 0x800000FFL,
                0x2D, FormulaHelperTest.abs(0), FormulaHelperTest.rel(-1), FormulaHelperTest.abs(0),
                FormulaHelperTest.rel(0), 0x03, 0x2C, FormulaHelperTest.rel(0), FormulaHelperTest.rel(-1), 0x03 });
        // Offset to row 3, col 1. The RefN's column -1 becomes col 0 at row 3, which is A4. The
        // area's end row -1 becomes row 2 in col 1, which is B3. The absolute $A$1 keeps its
        // place.
        bytes = handler.offsetReferences(bytes, 3, 1);
        assertEquals("=A4+$A$1:B3+A4", handler.getNames().decompile(bytes, false, 0, 0, 0));
    }

    @Test
    public void formulaParserKeepsTheSheetsCellsAndAreas() throws Exception {
        byte[] bytes = compile("=SUM(A1:B2)+Sheet1!C3+Sheet2!D4");
        // Only references on the given sheet are kept. For sheet 1 that is Sheet2!D4; for sheet 0
        // it is the unqualified A1:B2 and the Sheet1!C3.
        assertEquals("1:A1:B2 D4 ", text(new RangeList[] { FormulaParser.parse(book, bytes, 1) }));
        assertEquals("0:A1:B2 C3 ", text(new RangeList[] { FormulaParser.parse(book, bytes, 0) }));
        // RefN tokens are taken from (shiftRow, shiftCol), each on its own.
        bytes = FormulaHelperTest.tokens(book, new long[] { 0x2C, FormulaHelperTest.abs(2), FormulaHelperTest.rel(0),
                0x2C, FormulaHelperTest.rel(-1), FormulaHelperTest.rel(0), 0x03 });
        // With shift (3,1), the absolute row 2 plus the relative column 0 gives B$3. Relative row
        // -1 and column 0 give row 2 in col 1, which is B3.
        assertEquals("0:B$3 B3 ", text(new RangeList[] { FormulaParser.parse(book, bytes, 0, 3, 1) }));
    }
}
