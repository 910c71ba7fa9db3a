package com.tf.calc.doc.formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;

public class FormulaRefAdjusterTest {

    /**
     * Mixes a relative area with an absolute cell, so tests can show which parts move.
     */
    private static final String AREA = "=SUM(A1:B3)*$C$2";
    /**
     * Holds only references qualified by another sheet, for the sheet-index jobs.
     */
    private static final String SHEETS = "=Sheet2!A1+Sheet3!B2:C4";
    private static final String NAME = "=A1+MyName";

    private Workbook book;
    private FormulaCompiler compiler;
    private FormulaDecompiler decompiler;

    @Before
    public void setUp() throws Exception {
        book = new Workbook();
        for (int i = 1; i <= 4; i++) {
            book.addSheet("Sheet" + i);
        }
        compiler = new FormulaCompiler(book);
        decompiler = new FormulaDecompiler(book);
        // The name's formula is compiled with the same compiler, once all four sheets exist.
        book.addName("MyName", compiler.compile("=Sheet1!$A$1"), -1, (short) 0, true);
    }

    private byte[] compile(String formula) throws Exception {
        return compiler.compile(formula);
    }

    private String text(byte[] tokens) {
        return decompiler.decompile(tokens);
    }

    /** A formula whose tokens are written by hand, then 1 + A1; returns its bytes. */
    private byte[] handMade() {
        PtgBuffer out = new PtgBuffer(book, 64);
        // The first two bytes are left for the length, which is written once the end is known.
        out.skip(2);
        out.writeByte((byte) 0x29);                            // MemFunc over the next ref
        out.writeShort((short) 9);
        out.writeRef((byte) 0x24, 0, 0, true, true);
        out.writeRef((byte) 0x2C, 1, 1, true, true);           // RefN
        out.writeArea((byte) 0x2D, 1, 2, 1, 2, true, true, true, true);   // AreaN
        out.writeByte((byte) 0x39);                            // NameX
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeArea((byte) 0x2B, 0, 0, 0, 0, false, false, false, false);  // AreaErr
        out.writeByte((byte) 0x02);                            // Tbl
        // Two ints follow the Tbl byte; the walk must step over both of them.
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte((byte) 0x19);                            // Attr choose: count 1, two offsets
        out.writeByte((byte) 0x04);
        out.writeShort((short) 1);
        out.writeInt(0);
        out.writeByte((byte) 0x1E);
        out.writeShort((short) 1);
        // The final reference, which lastRef reads back to see whether each walk reached it in
        // step.
        out.writeRef((byte) 0x24, 0, 0, true, true);
        out.writeByte((byte) 0x03);
        // The length stored at position 0 counts only the bytes after itself, so it is end - 2.
        // The walk test rebuilds the end as readUShort() + 2.
        int end = out.getPosition();
        out.setPosition(0);
        out.writeShort((short) (end - 2));
        return out.toByteArray();
    }

    /** The bytes of the last A1 (row, col with bit 31) of handMade(). */
    private static int[] lastRef(byte[] tokens) {
        PtgBuffer in = new PtgBuffer(null, tokens);
        // The row and column ints of the last reference sit nine bytes from the end, followed by
        // one closing byte. The mask drops bit 31 from each int.
        in.setPosition(tokens.length - 9);
        return new int[] {in.readInt() & 0x7FFFFFFF, in.readInt() & 0x7FFFFFFF};
    }

    // ---- the jobs

    @Test
    public void sheetChangesKeepEach3dReferenceOnItsSheets() throws Exception {
        byte[] tokens = compile(SHEETS);
        // Inserting at index 1 raises every sheet index from 1 upward by one: Sheet2 becomes
        // Sheet3 and Sheet3 becomes Sheet4.
        FormulaRefAdjuster.insertRowRefs(book, tokens, 1);
        assertEquals("=Sheet3!A1+Sheet4!B2:C4", text(tokens));

        tokens = compile(SHEETS);
        // Moving sheet 1 to position 4 puts Sheet2 last (Sheet4) and moves Sheet3 down one index,
        // to Sheet2.
        FormulaRefAdjuster.moveRefsBetweenRows(book, tokens, 1, 4);
        assertEquals("=Sheet4!A1+Sheet2!B2:C4", text(tokens));
        // Moving index 3 back to 1 gives the original sheets again.
        FormulaRefAdjuster.moveRefsBetweenRows(book, tokens, 3, 1);
        assertEquals(SHEETS, text(tokens));

        tokens = compile(SHEETS);
        // Run one after the other, the two jobs move index 1 (Sheet2) to 3 and index 2 (Sheet3) to
        // 0.
        FormulaRefAdjuster.offsetRefsByCell(book, tokens, 1, 3);
        FormulaRefAdjuster.offsetAbsRefsByCell(book, tokens, 2, 0);
        assertEquals("=Sheet4!A1+Sheet1!B2:C4", text(tokens));
    }

    @Test
    public void removingASheetMakesItsReferencesErrors() throws Exception {
        byte[] tokens = compile(SHEETS + "+A1");
        // Removing index 1 turns the Sheet2 reference into #REF!, while Sheet3 drops to Sheet2.
        // The unqualified A1 has no sheet index and stays as it is.
        FormulaRefAdjuster.removeRowRefs(book, tokens, 1);
        assertEquals("=#REF!A1+Sheet2!B2:C4+A1", text(tokens));
    }

    @Test
    public void copyMovesReferencesIntoTheMovedRange() throws Exception {
        // Source rows 0..2, cols 0..1 (A1:B3). Target rows 1..3, cols 2..3, so the cells move one
        // row down and two columns right.
        SheetInfo source = new SheetInfo(0, 0, 2, 1);
        SheetInfo target = new SheetInfo(1, 2, 3, 3);
        // A1:B3 follows its cells; $C$2 is overwritten by them.
        assertEquals("=SUM(C2:D4)*#REF!", text(FormulaRefAdjuster.adjustFormulaForCopy(book, compile(AREA), 0, 0, source, 0, target)));
        // A1 moved alone to (4,4) follows to E5. MyName keeps its name token.
        assertEquals("=E5+MyName", text(FormulaRefAdjuster.adjustFormulaForCopy(book, compile(NAME), 0, 0,
                new SheetInfo(0, 0, 0, 0), 0, new SheetInfo(4, 4, 4, 4))));
        // Sheet2!A1 moved to E5 of the same sheet.
        assertEquals("=Sheet2!E5+Sheet3!B2:C4", text(FormulaRefAdjuster.adjustFormulaForCopy(book, compile(SHEETS), 0, 1,
                new SheetInfo(0, 0, 0, 0), 1, new SheetInfo(4, 4, 4, 4))));
    }

    @Test
    public void insertingAndDeletingCellsShiftsReferences() throws Exception {
        byte[] tokens = compile(AREA);
        // Inserting two rows at row 2 across the sheet pushes A1:B3's end from row 2 to row 4.
        // $C$2 on row 1 is above the insert and keeps its place.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(2, 0, 2, 255), 2, true);
        assertEquals("=SUM(A1:B5)*$C$2", text(tokens));
        // Deleting rows 2..3 takes the area back to A1:B3.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(2, 0, 3, 255), -2, true);
        assertEquals(AREA, text(tokens));

        // Inserting one column at col 1 moves B3 to C3, and $C$2 to $D$2 as well: absolute
        // references shift too.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(0, 1, 65535, 1), 1, false);
        assertEquals("=SUM(A1:C3)*$D$2", text(tokens));
        // Deleting column D removes the cell $D$2 refers to, so it becomes #REF!. A1:C3 lies to
        // its left and is kept.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(0, 3, 65535, 3), -1, false);
        assertEquals("=SUM(A1:C3)*#REF!", text(tokens));
    }

    @Test
    public void offsetRelativeRefsMovesOnlyRelativeParts() throws Exception {
        byte[] tokens = compile(AREA);
        // Row +1, col +2 moves A1:B3 to C2:D4, while $C$2 keeps both of its absolute parts.
        FormulaRefAdjuster.offsetRelativeRefs(book, tokens, 1, 2);
        assertEquals("=SUM(C2:D4)*$C$2", text(tokens));
        tokens = compile(SHEETS);
        FormulaRefAdjuster.offsetRelativeRefs(book, tokens, 1, 2);
        // Relative parts of references on other sheets move the same way: A1 becomes C2, and B2:C4
        // becomes D3:E5.
        assertEquals("=Sheet2!C2+Sheet3!D3:E5", text(tokens));
    }

    @Test
    public void moveRangeTokensMovesAndTransposes() throws Exception {
        byte[] tokens = compile(AREA);
        // With 1, 2 the area goes two rows down and one column right, so A1:B3 becomes B3:C5. The
        // absolute $C$2 is left alone.
        FormulaRefAdjuster.moveRangeTokens(book, tokens, 0, 0, 1, 2, false);
        assertEquals("=SUM(B3:C5)*$C$2", text(tokens));
        tokens = compile("=B1+C1:D1");
        // Transposing with no offset swaps row and column: B1 (row 0, col 1) becomes A2, and C1:D1
        // becomes A3:A4.
        FormulaRefAdjuster.moveRangeTokens(book, tokens, 0, 0, 0, 0, true);
        assertEquals("=A2+A3:A4", text(tokens));
        // Moved past the last row, the area becomes an error as the cell does.
        tokens = compile("=A65535+SUM(A65535:A65536)");
        // Five rows down takes row 65535 past 65536, so both the cell and the area turn into
        // #REF!.
        FormulaRefAdjuster.moveRangeTokens(book, tokens, 0, 0, 0, 5, false);
        assertEquals("=#REF!+SUM(#REF!)", text(tokens));
    }

    @Test
    public void cropFormulaToRangeCutsReferencesToTheRange() throws Exception {
        byte[] tokens = compile("=B2+A1:C3+Z9+B2:B9");
        FormulaRefAdjuster.cropFormulaToRange(book, tokens, 0, new SheetInfo(0, 0, 3, 3));
        // Z9 lies wholly outside rows 0..3 and cols 0..3, and is kept as written.
        assertEquals("=A1+A1:D4+Z9+B1:B9", text(tokens));
    }

    @Test
    public void skipTokenWalksToTheTokenEnd() throws Exception {
        for (byte[] tokens : new byte[][] {compile("=A1+MyName+SUM(B1:B3)+LEN(\"abc\")+Sheet2!A1"), handMade()}) {
            PtgBuffer in = new PtgBuffer(book, tokens);
            // end includes the two length bytes. Each skipToken call must leave the buffer on the
            // next token byte, so finishing exactly on end shows no operand was over- or
            // under-read.
            int end = in.readUShort() + 2;
            while (in.getPosition() < end) {
                FormulaRefAdjuster.skipToken(in, in.readByte());
            }
            assertEquals(end, in.getPosition());
        }
    }

    // ---- 3D references that become errors, and tokens the walks and copies step over

    @Test
    public void threeDErrorsKeepTheWalkInStep() throws Exception {
        byte[] tokens = compile("=Sheet2!A1+SUM(Sheet2!A1:B2)+B5");
        // Deleting rows 0..1 upward on sheet 1 turns its cell and area references into errors that
        // keep their sheet. B5 has no sheet qualifier and is not touched.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 1, new SheetInfo(0, 0, 1, 255), -2, true);
        assertEquals("=Sheet2!#REF!+SUM(Sheet2!#REF!)+B5", text(tokens));
        // The error tokens are copied whole.
        assertArrayEquals(tokens, FormulaRefAdjuster.adjustFormulaForCopy(book, tokens, 0, 0,
                new SheetInfo(9, 9, 9, 9), 0, new SheetInfo(8, 8, 8, 8)));

        tokens = compile("=Sheet2!A1+SUM(Sheet3!B2:C4)+B6");
        // Five rows up takes Sheet2!A1 and Sheet3!B2:C4 above row 1, so both become errors on
        // their sheets, while B6 lands on B1.
        FormulaRefAdjuster.offsetRelativeRefs(book, tokens, -5, 0);
        assertEquals("=Sheet2!#REF!+SUM(Sheet3!#REF!)+B1", text(tokens));
        tokens = compile("=Sheet2!A1+SUM(Sheet3!B2:C4)+B6");
        // A move of -5 rows gives the same result as the offset above.
        FormulaRefAdjuster.moveRangeTokens(book, tokens, 0, 0, 0, -5, false);
        assertEquals("=Sheet2!#REF!+SUM(Sheet3!#REF!)+B1", text(tokens));
    }

    @Test
    public void walksAndCopiesStepOverEveryOperand() throws Exception {
        byte[] tokens = handMade();
        byte[] copy = FormulaRefAdjuster.adjustFormulaForCopy(book, tokens, 0, 0, new SheetInfo(0, 0, 0, 0), 0, new SheetInfo(4, 4, 4, 4));
        // The copy keeps the stream's length, and its final A1 moves with the source cell (0,0) to
        // (4,4).
        assertEquals(tokens.length, copy.length);
        assertArrayEquals(new int[] {4, 4}, lastRef(copy));
        // Offsetting by row 1, col 2 brings the final A1 to (1,2), which needs every earlier
        // operand skipped correctly.
        FormulaRefAdjuster.offsetRelativeRefs(book, tokens, 1, 2);
        assertArrayEquals(new int[] {1, 2}, lastRef(tokens));
        // Inserting one row at row 0 pushes it on to row 2.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(0, 0, 0, 255), 1, true);
        assertArrayEquals(new int[] {2, 2}, lastRef(tokens));
    }

    @Test
    public void deletedCellsLeaveAreasBesideThemAlone() throws Exception {
        // E3:F4 deleted, cells below move up: A3:B4 beside them keeps its place.
        byte[] tokens = compile("=SUM(A3:B4)+SUM(E3:E4)+E5");
        // Deleting rows 2..3 and cols 4..5 upward: E3:E4 lies inside and is lost, and E5 below
        // moves up two rows to E3.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(2, 4, 3, 5), -2, true);
        assertEquals("=SUM(A3:B4)+SUM(#REF!)+E3", text(tokens));
        // C5:D6 deleted, cells to the right move left: C1:D2 above them keeps its place.
        tokens = compile("=SUM(C1:D2)+SUM(C5:D5)+E5");
        // The same rule by columns: C5:D5 is lost, and E5 to the right moves two columns left to
        // C5.
        FormulaRefAdjuster.applyRangeShift(book, tokens, 0, 0, new SheetInfo(4, 2, 5, 3), -2, false);
        assertEquals("=SUM(C1:D2)+SUM(#REF!)+C5", text(tokens));
    }

    @Test
    public void offsetAreasStayInsideTheSheet() throws Exception {
        byte[] tokens = compile("=SUM(A1:B2)+SUM(A65535:B65536)");
        // Row +2, col -1: A1:B2 has its first column cut to A, giving A3:A4. A65535:B65536 runs
        // past the last row and becomes #REF!.
        FormulaRefAdjuster.offsetRelativeRefs(book, tokens, 2, -1);
        assertEquals("=SUM(A3:A4)+SUM(#REF!)", text(tokens));
        tokens = compile("=SUM(IU1:IV2)");
        // IV is the last column, so IU1:IV2 moved one column right is cut to IV1:IV2 instead of
        // lost.
        FormulaRefAdjuster.offsetRelativeRefs(book, tokens, 0, 1);
        assertEquals("=SUM(IV1:IV2)", text(tokens));
    }

    @Test
    public void movingAnEndSheetKeepsTheSpanBetweenItsEnds() throws Exception {
        // Sheet1 moved to the end: Sheet3 is now the first end (index 1), Sheet1 the last (3).
        byte[] tokens = compile("=SUM(Sheet1:Sheet3!A1)");
        FormulaRefAdjuster.moveRefsBetweenRows(book, tokens, 0, 4);
        assertEquals("=SUM(Sheet2:Sheet4!A1)", text(tokens));
        // Moving index 3 back to 0 restores the span.
        FormulaRefAdjuster.moveRefsBetweenRows(book, tokens, 3, 0);
        assertEquals("=SUM(Sheet1:Sheet3!A1)", text(tokens));
    }

    /** Sheet1!A1:A3 moved to Sheet2!D1:D3, for a moved cell and for formulas that stay. */
    @Test
    public void moveToAnotherSheet() throws Exception {
        SheetInfo source = new SheetInfo(0, 0, 2, 0);
        SheetInfo target = new SheetInfo(0, 3, 2, 3);
        // With true: A1:A2 inside the source follows to Sheet2!D1:D2, and the unqualified A1
        // becomes D1. The Sheet1:Sheet3 span is left as written.
        assertEquals("=SUM(Sheet2!D1:D2)+D1+SUM(Sheet1:Sheet3!A1:A2)", text(FormulaRefAdjuster.adjustFormulaForCopyFull(book,
                compile("=SUM(Sheet1!A1:A2)+A1+SUM(Sheet1:Sheet3!A1:A2)"), 1, 0, source, 1, target, true)));
        // With false: Sheet1!A1:A2 still follows to Sheet2!D1:D2, and D1, where the moved cells
        // land, becomes #REF!. A1 and the Sheet2:Sheet3 span are left unchanged.
        assertEquals("=SUM(Sheet2!D1:D2)+#REF!+A1+SUM(Sheet2:Sheet3!D1:D2)", text(FormulaRefAdjuster.adjustFormulaForCopyFull(book,
                compile("=SUM(Sheet1!A1:A2)+D1+A1+SUM(Sheet2:Sheet3!D1:D2)"), 1, 0, source, 1, target, false)));
    }

    @Test
    public void copyMovesTheExpAnchorByTheRangeOffset() throws Exception {
        // The reference to the anchor (2,3) lies inside source rows 0..5, cols 0..5. The target
        // starts at (1,2), so the anchor moves by (+1,+2) to (3,5).
        byte[] copy = FormulaRefAdjuster.adjustFormulaForCopy(book, FormulaCompiler.createReference(book, 2, 3), 0, 0,
                new SheetInfo(0, 0, 5, 5), 0, new SheetInfo(1, 2, 6, 7));
        assertArrayEquals(FormulaCompiler.createReference(book, 3, 5), copy);
    }
}
