package com.tf.calc.doc.formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tf.calc.doc.ConstantValue;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.Messages;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.RangeRef;
import com.tf.cvcalc.doc.RangeVisitor;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * Formula text to token bytes (the byte table of shared/notes/format.md).
 */
public class FormulaCompilerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Locale locale;
    private Workbook book;
    private FormulaCompiler compiler;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // The locale is set before the compiler is built; the German test likewise builds a new
        // compiler after switching.
        Locale.setDefault(Locale.US);
        book = new Workbook();
        book.addSheet("Sheet1");
        book.addSheet("Sheet2");
        AppContext.getInstance().setActiveDocument(book);
        compiler = new FormulaCompiler(book);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte, %02X formats negative values as their unsigned byte, so -4 prints as FC
            // rather than a sign or a wider number; only the first pair has no leading space.
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return text.toString();
    }

    private String compile(String formula) throws FormulaException {
        return hex(compiler.compile(formula));
    }

    private FormulaException failure(String formula) {
        try {
            compiler.compile(formula);
        } catch (FormulaException e) {
            return e;
        }
        // fail throws AssertionError with the formula as its message, so the return after it is
        // never reached when compiling succeeds.
        fail(formula);
        return null;
    }

    @Test
    public void compilesOperatorsAndConstants() throws Exception {
        assertEquals("07 00 1E 01 00 1E 02 00 03", compile("=1+2"));
        // the space before an operator is written once, right before it
        assertEquals("0B 00 1E 01 00 1E 02 00 19 40 00 01 03", compile("=1 +2"));
        assertEquals("0C 00 17 04 61 00 62 00 1D 01 08 1C 07 08", compile("=\"ab\"&TRUE&#DIV/0!"));
        assertEquals("0D 00 1F 00 00 00 00 00 00 04 40 1E 02 00 07", compile("=2.5^2"));
        assertEquals("08 00 60 01 01 00 00 00 00 00 01 01 00 01 00 00 00 00 00 00 F0 3F 02 02 61 00"
                + " 04 01 00 00 00 00 00 00 00 10 2A 00 00 00 00 00 00 00", compile("={1,\"a\";TRUE,#N/A}"));
    }

    @Test
    public void compilesReferencesAndAreas() throws Exception {
        assertEquals("09 00 44 00 00 00 80 00 00 00 80", compile("=A1"));
        // an area takes the class of its place: value at the top (45), reference in SUM (25)
        assertEquals("11 00 45 02 00 00 00 03 00 00 80 01 00 00 00 02 00 00 80", compile("=$B$3:C4"));
        assertEquals("11 00 25 00 00 00 80 02 00 00 80 00 00 00 00 FF 00 00 00", compile("=1:3"));
        assertEquals("11 00 45 00 00 00 00 FF FF 00 00 00 00 00 80 01 00 00 80", compile("=A:B"));
    }

    @Test
    public void compilesSheetReferences() throws Exception {
        assertEquals("0B 00 5A 00 00 00 00 00 80 00 00 00 80", compile("=Sheet2!A1"));
        assertEquals("13 00 5B 01 00 00 00 00 80 01 00 00 80 00 00 00 80 01 00 00 80", compile("=Sheet1:Sheet2!A1:B2"));
        // both ends sheet-qualified (the cell text is the node's name)
        assertEquals("1B 00 3A 00 00 00 00 00 80 00 00 00 80 3A 00 00 01 00 00 80 01 00 00 80 11 42 01 04 00",
                compile("=SUM(Sheet2!A1:Sheet2!B2)"));
        // A range whose ends name different sheets fails, while the same-sheet form just above
        // compiles.
        assertEquals(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"),
                failure("=SUM(Sheet1!A1:Sheet2!B2)").getMessage());
        // after a sheet, an operand that is no reference fails; it is not written as a bare operand
        assertEquals(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"), failure("=Sheet2!1").getMessage());
        // a quote in the sheet name, written twice
        book.addSheet("It's");
        // The new sheet is the book's third, after Sheet1 and Sheet2.
        assertEquals("0B 00 5A 03 00 00 00 00 80 00 00 00 80", compile("='It''s'!A1"));
    }

    @Test
    public void rangeOfAnOperandThatIsNoAddressIsWrittenAsOperator() throws Exception {
        // INDEX yields a reference, not an address, so the expected bytes end with 11, the id
        // PtgTypes.isReferenceOperator accepts, rather than forming one area.
        assertEquals("25 00 25 00 00 00 80 01 00 00 80 00 00 00 80 01 00 00 80 1E 01 00 1E 01 00 42 03 1D 00"
                + " 44 02 00 00 80 02 00 00 80 11", compile("=INDEX(A1:B2,1,1):C3"));
    }

    @Test
    public void sheetOfThisBookDoesNotKeepTheXtiOfAnotherBook() throws Exception {
        HSSFWorkbook other = new HSSFWorkbook();
        other.createSheet("Sheet1");
        FileOutputStream out = new FileOutputStream(new File(folder.newFolder("d"), "Other.xls"));
        other.write(out);
        out.close();
        book.getProperties().setProperty("String Path", new File(folder.getRoot(), "Book1.xls").getPath());
        // Order matters: the external compile runs first, so any entry it creates already exists
        // when =Sheet2!A1 is compiled.
        compile("='d\\[Other.xls]Sheet1'!A1");
        assertEquals("0B 00 5A 01 00 00 00 00 80 00 00 00 80", compile("=Sheet2!A1"));
    }

    @Test
    public void compilesNames() throws Exception {
        // By default an unknown name is written without being defined, so its index stays -1.
        assertEquals("03 00 43 00 00", compile("=Rate"));
        assertEquals(-1, book.getNameIndex("Rate"));
        // MODE_ALT defines the name at index 0; afterwards the default mode finds it and writes
        // the same bytes.
        assertEquals("03 00 43 01 00", hex(compiler.compile("=Rate", FormulaCompiler.MODE_ALT)));
        assertEquals(0, book.getNameIndex("Rate"));
        assertEquals("03 00 43 01 00", compile("=Rate"));
        // a name of another sheet: NameX through this book's own entry
        book.getSheet(1).setCell(0, 0, new ConstantValue(new Double(7)));
        // Tax is defined as Sheet2!$A$1, which holds 7, so Sheet2!Tax*2 evaluates to 14.
        book.addName("Tax", compiler.compile("=Sheet2!$A$1"), 1, (short) 0, false);
        byte[] tokens = compiler.compile("=Sheet2!Tax*2");
        assertEquals("09 00 59 01 00 01 00 1E 02 00 05", hex(tokens));
        assertEquals(new Double(14), book.getFormulaHandler().getFunctions().evaluate(tokens));
    }

    /** Typed on the second sheet: a MODE_ALT name is found again there; Sheet2:Sheet1 is Sheet1:Sheet2. */
    @Test
    public void namesAndSheetRangesFromAnotherSheet() throws Exception {
        book.setActiveSheetIndex(1);
        // Defines Tax through MODE_ALT from the second sheet, so the next compile must find that
        // definition rather than add another one.
        compiler.compile("=Tax+1", FormulaCompiler.MODE_ALT);
        assertEquals("03 00 43 01 00", hex(compiler.compile("=Tax", FormulaCompiler.MODE_ALT)));
        // a name of the sheet comes before the global one
        book.addName("Tax", null, 1, (short) 0, false);
        assertEquals("03 00 43 02 00", hex(compiler.compile("=Tax", FormulaCompiler.MODE_ALT)));
        // The ends of a sheet range are ordered, so both spellings give identical bytes.
        assertEquals(compile("=SUM(Sheet1:Sheet2!A1)"), compile("=SUM(Sheet2:Sheet1!A1)"));
    }

    @Test
    public void compilesFunctions() throws Exception {
        assertEquals("06 00 1E 01 00 41 18 00", compile("=ABS(1)"));
        assertEquals("0A 00 1E 01 00 1E 02 00 42 02 04 00", compile("=SUM(1,2)"));
        // ^ binds tighter than * inside an argument too
        assertEquals("0F 00 1E 02 00 1E 03 00 1E 02 00 07 05 42 01 04 00", compile("=SUM(2*3^2)"));
        // the alternate name of function 13
        assertEquals("07 00 1E 01 00 42 01 0D 00", compile("=WON(1)"));
        // unknown: a name, then the count with the name and index 0xFF
        assertEquals("0A 00 23 01 00 1E 01 00 42 02 FF 00", compile("=FOO(1)"));
        // ... also inside a known function
        assertEquals("0E 00 23 01 00 1E 01 00 22 02 FF 00 42 01 04 00", compile("=SUM(FOO(1))"));
        // add-in: NameX through an add-in book, then the same
        assertEquals("0F 00 39 00 00 01 00 1E 04 00 1E 06 00 42 03 FF 00", compile("=GCD(4,6)"));
        // the format index of the formatted function (SUM keeps it)
        compiler.compile("=SUM(DATE(2020,1,1))");
        assertEquals(14, compiler.getLength());
    }

    @Test
    public void compilesFromABaseCell() throws Exception {
        // R[1]C[-1] from C3 is B4 (relative), R2C3 is $C$2; the ends are sorted
        assertEquals("11 00 45 01 00 00 00 03 00 00 80 01 00 00 80 02 00 00 00",
                hex(compiler.compile("=R[1]C[-1]:R2C3", 2, 2, false, false, FormulaCompiler.MODE_DEFAULT)));
        // plain references as 3D references on the active sheet
        book.setActiveSheetIndex(1);
        // The extra true argument writes the plain B3 as a 3D reference to the active second
        // sheet.
        assertEquals("0B 00 5A 00 00 02 00 00 00 01 00 00 00",
                hex(compiler.compile("=B3", 0, 0, false, false, FormulaCompiler.MODE_DEFAULT, true)));
        // As the shared-formula test uses it, createReference builds the token that points a cell
        // at the shared formula anchored at the given row and column.
        assertArrayEquals(new byte[] {9, 0, 1, 3, 0, 0, 0, 4, 0, 0, 0}, FormulaCompiler.createReference(book, 3, 4));
    }

    @Test
    public void sharedFormulaIsReadFromEachCellOfItsRange() throws Exception {
        SheetModel sheet = book.getSheet(0);
        for (int row = 0; row < 6; row++) {
            // Column A holds 1 to 6 in rows 0 to 5.
            sheet.setCell(row, 0, new ConstantValue(new Double(row + 1)));
        }
        // B5: A1 is 4 rows up and 1 column left (FC FF, FF); $A$1 stays absolute
        byte[] shared = compiler.compile("=A1*2+SUM($A$1:A3)", 4, 1, true, false, FormulaCompiler.MODE_DEFAULT);
        assertEquals("23 00 4C FC FF 00 80 FF 00 00 80 1E 02 00 05 2D 00 00 00 00 FE FF 00 80"
                + " 00 00 00 00 FF 00 00 80 42 01 04 00 03", hex(shared));
        // The shared formula covers rows 4 to 6 of column B, anchored at the base cell used to
        // compile it.
        sheet.getSharedFormulas().add(new SharedFormula(new SheetInfo(4, 1, 6, 1), shared));
        FormulaParser2 handler = book.getFormulaHandler();
        String[] texts = { "=A1*2+SUM($A$1:A3)", "=A2*2+SUM($A$1:A4)", "=A3*2+SUM($A$1:A5)" };
        // Row 4: A1*2+SUM(A1:A3)=2+6=8; row 5: 2*2+SUM(A1:A4)=4+10=14; row 6:
        // 3*2+SUM(A1:A5)=6+15=21.
        double[] values = { 8, 14, 21 };
        for (int row = 4; row <= 6; row++) {
            DocFormula cell = new DocFormula(sheet, row, 1, FormulaCompiler.createReference(book, 4, 1));
            assertEquals(texts[row - 4], handler.getNames().decompileCell(cell));
            cell.calculate();
            assertEquals(new Double(values[row - 4]), cell.getValue());
            List ranges = handler.parseFormula(cell.getFormulaTokens(), cell).getRanges();
            // The first range is the moving A cell, 0-based row-4 (A1 at row 4); the second ends
            // at row-2 (A3 at row 4).
            assertEquals(row - 4, ((RangeRef) ranges.get(0)).getFirstRow());
            assertEquals(row - 2, ((RangeRef) ranges.get(1)).getLastRow());
        }
        // =A1 from C4: offsets up and left read back as A1
        byte[] up = compiler.compile("=A1", 3, 2, true, false, FormulaCompiler.MODE_DEFAULT);
        assertEquals("=A1", handler.getNames().decompile(up, false, 0, 3, 2));
        final StringBuffer walked = new StringBuffer();
        FormulaHelper.walkReferences(book, up, 0, 3, 2, new RangeVisitor() {
            public boolean accept(SheetInfo range) {
                walked.append(range.toChars(false, 0, 0));
                return true;
            }
        });
        assertEquals("A1", walked.toString());
        // A formula of one reference evaluates to the range itself, a SheetInfo, not a cell value.
        Object ref = handler.getFunctions().evaluateAt(up, 0, 3, 2, null, false);
        assertEquals("A1", new String(((SheetInfo) ref).toChars(false, 0, 0)));
    }

    @Test
    public void badTextGivesMessageAndSpan() {
        FormulaException e = failure("=SUM(1");
        assertEquals(Messages.getString("ID_MSG_FORMULA_MISSING_PARENTHESIS"), e.getMessage());
        // In =SUM(1 the span runs from index 5, the 1, to 6, the end of the text.
        assertEquals("5..6", e.getBeginIndex() + ".." + e.getEndIndex());
        e = failure("=1+");
        // The exception carries the tokens compiled before the failure: the constant 1 as written
        // for =1+2, with no operator after it.
        assertEquals("03 00 1E 01 00", hex(e.getBytes()));
        e = failure("=\"abc");
        assertEquals(Messages.getString("ID_MSG_FORMULA_CONTAINS_ERROR"), e.getMessage());
        // The span starts at index 1, the opening quote.
        assertEquals("1..4", e.getBeginIndex() + ".." + e.getEndIndex());
    }

    @Test
    public void separatorsOfTheMachineLocale() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        compiler = new FormulaCompiler(book);
        // With a German locale the comma is the decimal mark, so this is 1.5*2.
        assertEquals("0D 00 1F 00 00 00 00 00 00 F8 3F 1E 02 00 05", compile("=1,5*2"));
        // The semicolon separates arguments here and yields the same bytes as =SUM(1,2) under US.
        assertEquals("0A 00 1E 01 00 1E 02 00 42 02 04 00", compile("=SUM(1;2)"));
        assertEquals("08 00 60 01 00 00 00 00 00 00 01 00 00 01 00 00 00 00 00 00 F0 3F 01 00 00 00 00 00 00 00 40",
                compile("={1;2}"));
        // References separated by the German semicolon fail with the same message as an
        // unterminated string.
        assertEquals(Messages.getString("ID_MSG_FORMULA_CONTAINS_ERROR"), failure("=SUM(A1;B1)").getMessage());
    }
}
