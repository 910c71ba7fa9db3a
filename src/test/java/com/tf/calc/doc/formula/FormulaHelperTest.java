/*
 * Tests FormulaHelper's static analyses of token bytes on a book with two sheets and the name
 * MyName. These cover walking references with a visitor, collecting ranges and splitting them by
 * sheet, encoding a RangeList back into tokens, reading the leading function name, and classifying
 * formulas. Bytes come either from the book's compiler or from tokens(), which writes raw tokens
 * behind the two-byte length prefix. Raw tokens let the tests build RefN tokens, xti values past
 * the extern-sheet table and shared-formula bodies. The default locale is forced to US for each
 * test and restored afterwards.
 */
package com.tf.calc.doc.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.RangeVisitor;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;

/**
 * Analysis of token bytes made by the compiler: references, sheets, names, shared formulas and
 * formula kinds, on a book with Sheet1, Sheet2 and MyName = Sheet1!$B$2:$C$3.
 */
public class FormulaHelperTest {

    private Locale locale;
    private Workbook book;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        book = new Workbook();
        book.addSheet("Sheet1");
        book.addSheet("Sheet2");
        book.addName("MyName", compile("=Sheet1!$B$2:$C$3"), -1, (short) 0, true);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private byte[] compile(String text) throws FormulaException {
        return book.getFormulaHandler().getOperands().compile(text);
    }

    /** Token bytes with the length prefix: each int is one byte, or 4 bytes when wrapped in i(). */
    static byte[] tokens(Workbook book, long[] parts) {
        PtgBuffer buf = new PtgBuffer(book, 64);
        // The first two bytes are reserved for the length, which is written once the body is
        // known.
        buf.skip(2);
        for (int i = 0; i < parts.length; i++) {
            // A value outside 0..0xFF is written as four bytes: abs(2) is 0x100000002, and the int
            // cast keeps 2; rel(-1) is 0x8000FFFF.
            if (parts[i] > 0xFF || parts[i] < 0) {
                buf.writeInt((int) parts[i]);
            } else {
                buf.writeByte((byte) parts[i]);
            }
        }
        int length = buf.getPosition();
        buf.setPosition(0);
        // The prefix counts only the bytes after it, so a 7-byte body gives length 9 and a prefix
        // of 7.
        buf.writeShort((short) (length - 2));
        byte[] bytes = new byte[length];
        // Only the written part of the 64-byte buffer is copied.
        System.arraycopy(buf.getBytes(), 0, bytes, 0, length);
        return bytes;
    }

    /** A relative part of RefN/AreaN: bit 31 and the offset in the low 16 bits. */
    static long rel(int offset) {
        // The mask keeps the two's-complement low 16 bits, so -1 becomes 0xFFFF.
        return 0x80000000L | (offset & 0xFFFF);
    }

    /** An absolute part (written as 4 bytes). */
    static long abs(int value) {
        // Bit 32 only makes tokens() choose the four-byte form; the int cast drops it.
        return 0x100000000L | value;
    }

    private static String text(RangeList list) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            buf.append(i == 0 ? "" : ",").append(list.get(i).toChars(false, 0, 0));
        }
        return buf.toString();
    }

    private String walk(byte[] bytes, int sheet, int row, int col) {
        final StringBuffer buf = new StringBuffer();
        boolean done = FormulaHelper.walkReferences(book, bytes, sheet, row, col, new RangeVisitor() {
            public boolean accept(SheetInfo range) {
                buf.append(range.toChars(false, 0, 0)).append(',');
                // Returning true lets the walk go on to the next range; the text starts with
                // walkReferences' own result.
                return true;
            }
        });
        return done + ":" + buf;
    }

    @Test
    public void walkReferencesFollowsNamesOnTheSheetOnly() throws Exception {
        byte[] bytes = compile("=MyName+A1");
        // MyName expands to its own range before A1 is visited.
        assertEquals("true:$B$2:$C$3,A1,", walk(bytes, 0, 0, 0));
        // MyName lies on Sheet1, so walking the formula on Sheet2 fails at the name.
        assertEquals("false:", walk(bytes, 1, 0, 0));
    }

    @Test
    public void parseRangesKeepsTheSheetsRanges() throws Exception {
        // Only sheet 0's ranges are kept, so Sheet2!C3 is dropped; on sheet 1 the Sheet1 name is
        // dropped and A1 stays.
        assertEquals("A1:B2", text(FormulaHelper.parseRanges(book, compile("=SUM(A1:B2,Sheet2!C3)"), 0)));
        assertEquals("A1", text(FormulaHelper.parseRanges(book, compile("=MyName+A1"), 1)));
    }

    @Test
    public void splitRangesBySheetGroupsBySheet() throws Exception {
        // One list is made per sheet used, each carrying its sheet index.
        RangeList[] lists = FormulaHelper.splitRangesBySheet(book, compile("=SUM(A1:B2,Sheet2!C3)"), 0);
        assertEquals(2, lists.length);
        assertEquals(0, lists[0].getSheetIndex());
        assertEquals("$A$1:$B$2", text(lists[0]));
        assertEquals(1, lists[1].getSheetIndex());
        assertEquals("$C$3", text(lists[1]));
    }

    @Test
    public void encodeRangesWritesANameOrReferences() throws Exception {
        RangeList list = new RangeList();
        // Rows and columns 1..2 are B2:C3, exactly MyName's range, so the encoding refers to the
        // name inside SUM.
        list.addArea(1, 1, 2, 2);
        byte[] bytes = FormulaHelper.encodeRanges(book, list);
        assertEquals("=SUM(MyName)", book.getFormulaHandler().getNames().decompile(bytes, false, 0, 0, 0));
        assertTrue(FormulaHelper.isPlainRef(book, bytes));
        // C5 (row 4, column 2) no longer matches the name, so both ranges are written out, still
        // as a plain reference.
        list.addCell(4, 2);
        bytes = FormulaHelper.encodeRanges(book, list);
        assertEquals("$B$2:$C$3,$C$5", text(FormulaHelper.parseRanges(book, bytes, 0)));
        assertTrue(FormulaHelper.isPlainRef(book, bytes));
        assertFalse(FormulaHelper.isPlainRef(book, compile("=A1+1")));
    }

    @Test
    public void getFunctionNameReadsAttributesAndFunctions() throws Exception {
        RangeList list = new RangeList();
        // A1:A5 is encoded as SUM over the range.
        list.addArea(0, 0, 4, 0);
        assertEquals("SUM", FormulaHelper.getFunctionName(book, FormulaHelper.encodeRanges(book, list)));
        assertEquals("IF", FormulaHelper.getFunctionName(book, compile("=IF(A1,1,2)")));
        assertEquals("CHOOSE", FormulaHelper.getFunctionName(book, compile("=CHOOSE(1,A1,B1)")));
    }

    @Test
    public void isSpecialRefMeansSubtotal() throws Exception {
        assertTrue(FormulaHelper.isSpecialRef(book, compile("=SUBTOTAL(9,A1:A5)")));
        assertFalse(FormulaHelper.isSpecialRef(book, compile("=SUM(A1:A5)")));
    }

    @Test
    public void singleAreaPointsAtTheSharedFormulasAnchor() throws Exception {
        // The point takes the column as x and the row as y: (4, 3).
        byte[] bytes = FormulaCompiler.createReference(book, 3, 4);
        assertTrue(FormulaHelper.isSingleArea(book, bytes));
        Point point = new Point();
        assertTrue(FormulaHelper.readSinglePoint(book, point, bytes));
        assertEquals(new Point(4, 3), point);
    }

    @Test
    public void classifyFormula() throws Exception {
        assertEquals(FormulaHelper.ZERO, FormulaHelper.classifyFormula(book, compile("=Sheet2!A1:B2")));
        assertEquals(FormulaHelper.ONE, FormulaHelper.classifyFormula(book, compile("=5")));
        assertEquals(FormulaHelper.ONE, FormulaHelper.classifyFormula(book, compile("=\"abc\"")));
        // Text that spells a function name is kept apart from other text.
        assertEquals(FormulaHelper.TWO, FormulaHelper.classifyFormula(book, compile("=\"SUM\"")));
        assertEquals(FormulaHelper.THREE, FormulaHelper.classifyFormula(book, compile("={1,2}")));
        assertEquals(FormulaHelper.NONE, FormulaHelper.classifyFormula(book, compile("=SUM(A1)")));
        assertEquals(FormulaHelper.NONE, FormulaHelper.classifyFormula(book, compile("=A1+5")));
    }

    @Test
    public void containsExternalRefPassesOverAnXtiPastTheTable() throws Exception {
        // 3D cell and 3D area tokens whose xti is one past the last extern-sheet entry.
        int xti = book.getExternSheets().size();
        assertFalse(FormulaHelper.containsExternalRef(book, tokens(book, new long[] { 0x3A, xti, 0, abs(0), abs(0) })));
        assertFalse(FormulaHelper.containsExternalRef(book, tokens(book, new long[] { 0x3B, xti, 0, abs(0), abs(0), abs(0), abs(0) })));
    }

    @Test
    public void relativeReferencesAreTakenFromTheBaseCell() throws Exception {
        // RefN B$3 (absolute row 2, column offset 0), then RefN one row up, from base (3, 1).
        byte[] bytes = tokens(book, new long[] { 0x2C, abs(2), rel(0), 0x2C, rel(-1), rel(0), 0x03 });
        // From base (3, 1), absolute row 2 stays as row 3 with '$', and one row up from row 3 is
        // B3; column offset 0 keeps column B.
        assertEquals("true:B$3,B3,", walk(bytes, 0, 3, 1));
        assertEquals("B$3,B3", text(FormulaHelper.parseRanges(book, bytes, 0, 3, 1)));
    }

    @Test
    public void sharedFormulaIsReadFromTheCell() throws Exception {
        // The shared range is rows 2 to 4 in column 1, that is B3:B5, and its body reads one row
        // up.
        book.getSheet(0).getSharedFormulas().add(new SharedFormula(new SheetInfo(2, 1, 4, 1),
                tokens(book, new long[] { 0x2C, rel(-1), rel(0) })));
        byte[] cell = FormulaCompiler.createReference(book, 2, 1);
        assertEquals("true:B3,", walk(cell, 0, 3, 1));
        // The anchor reference is the same, but the base row decides the result: row 3 gives B3
        // and row 4 gives B4.
        assertEquals("B4", text(FormulaHelper.parseRanges(book, cell, 0, 4, 1)));
    }
}
