/*
 * Runs FormulaEvaluator on formulas compiled against Sheet1, where A1 is 2, A2 is 3 and A3 is "x",
 * and where the book-wide name Two refers to $A$1. eval compiles the text and evaluates it on
 * sheet 0. Other tests hand-build token bytes, register shared formulas, evaluate array formulas
 * over a range, or calculate DocFormula cells. Errors are compared by ErrorValue code: 1 comes
 * from 1/0, 2 from arithmetic on text, 3 from a bad INDIRECT, 4 from unknown or looping names, and
 * 5 from an undefined power.
 */
package com.tf.calc.doc.formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.ConstantValue;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;

public class FormulaEvaluatorTest {

    private Workbook book;
    private FormulaCompiler compiler;
    private FormulaEvaluator evaluator;

    @Before
    public void setUp() throws Exception {
        book = new Workbook();
        SheetModel sheet = book.addSheet("Sheet1");
        // setCell takes a zero-based row, then a column, so these fill A1, A2 and A3.
        sheet.setCell(0, 0, new ConstantValue(new Double(2)));
        sheet.setCell(1, 0, new ConstantValue(new Double(3)));
        sheet.setCell(2, 0, new ConstantValue("x"));
        compiler = new FormulaCompiler(book);
        book.addName("Two", compiler.compile("=Sheet1!$A$1"), -1, (short) 0, true);
        // The evaluator comes from the book's own formula handler, so it sees this book's sheets
        // and names.
        evaluator = book.getFormulaHandler().getFunctions();
    }

    private Object eval(String formula) throws Exception {
        return evaluator.evaluateAt(compiler.compile(formula), 0);
    }

    private void assertError(int code, Object value) {
        // The message shows the value that came back when it was not an error.
        assertTrue(String.valueOf(value), value instanceof ErrorValue);
        assertEquals(code, ((ErrorValue) value).getCode());
    }

    /** Issue 5's "Done when": compiled formulas give their values. */
    @Test
    public void evaluatesCompiledFormulas() throws Exception {
        assertEquals(7.0, eval("=1+2*3"));
        // A1^A2 is 2^3 = 8; SUM over A1:A3 gives 5 because the text in A3 is passed over inside a
        // range.
        assertEquals(8.0, eval("=A1^A2"));
        assertEquals(5.0, eval("=SUM(A1:A3)"));
        assertEquals(2.5, eval("=AVERAGE(A1:A2)"));
        // A1 > 2 is false for 2, so the third argument is chosen.
        assertEquals("small", eval("=IF(A1>2,\"big\",\"small\")"));
        assertEquals(20.0, eval("=CHOOSE(2,10,20)"));
        assertEquals("a2", eval("=\"a\"&A1"));
        // "x" + 1 gives code 2, while B1, which was never set, counts as blank below.
        assertError(2, eval("=A3+1"));
        assertError(1, eval("=1/0"));
        assertEquals(4.0, eval("=Two*Two"));
        assertEquals(Boolean.TRUE, eval("=ISBLANK(B1)"));
        assertEquals(5.0, eval("=SUM(Sheet1!A1:A2)"));
        assertError(4, eval("=NoSuchName"));

        RangeList list = evaluator.evaluateRef(compiler.compile("=A1:B2"), 0);
        // One area comes back, spanning zero-based rows 0 to 1 and columns 0 to 1.
        assertEquals(1, list.size());
        SheetInfo range = list.get(0);
        assertEquals(0, range.getFirstRow());
        assertEquals(1, range.getLastRow());
        assertEquals(0, range.getFirstCol());
        assertEquals(1, range.getLastCol());
    }

    /** The choose attribute holds a count, then count+1 jump offsets (the slip read an offset). */
    @Test
    public void skipsChooseAttributeTable() {
        byte[] tokens = {31, 0, 0x1e, 2, 0, 0x19, 4, 2, 0, 8, 0, 15, 0, 22, 0,
                0x1e, 10, 0, 0x19, 8, 7, 0, 0x1e, 20, 0, 0x19, 8, 0, 0, 0x42, 3, 100, 0};
        // The array holds 33 entries: the two-byte length prefix and the 31 bytes it counts.
        assertEquals(20.0, evaluator.evaluateAt(tokens, 0));
    }

    /** An unknown name index gives one #NAME? operand, so IF's other branch still wins. */
    @Test
    public void unknownNameIsOneOperand() throws Exception {
        assertEquals(5.0, eval("=IF(TRUE,5,NoSuchName)"));
    }

    /** A shared formula calls its function once for its cell, not over a grid. */
    @Test
    public void sharedFormulaGivesScalar() {
        // ABS of the cell one column to the left (RefN), shared over B1:B2
        byte[] shared = {12, 0, 0x4c, 0, 0, 0, (byte) 0x80, (byte) 0xff, 0, 0, (byte) 0x80, 0x41, 24, 0};
        book.getSheet(0).getSharedFormulas().add(new SharedFormula(new SheetInfo(0, 1, 1, 1), shared));
        byte[] anchor = FormulaCompiler.createReference(book, 0, 1);
        // Evaluated for B2 (row 1, column 1) of the shared range B1:B2, the reference one column
        // to the left reads A2 = 3.
        assertEquals(3.0, evaluator.evaluateAt(anchor, 0, 1, 1, null, false));
    }

    @Test
    public void undefinedPowerIsNumError() throws Exception {
        // The cube root of -8 is not taken as -2; the power gives code 5.
        assertError(5, eval("=(-8)^(1/3)"));
    }

    /** One argument at a time: omitted arguments take defaults, format 0 passes errors. */
    @Test
    public void convertsArguments() throws Exception {
        assertEquals(0.0, eval("=IF(FALSE,1,)"));
        assertEquals("a", eval("=LEFT(\"abc\",)"));
        assertEquals(Boolean.TRUE, eval("=ISERROR(1/0)"));
        assertEquals("ell", eval("=MID(\"hello\",2,3)"));
        // The omitted third argument of IF gives 0, and the omitted count of LEFT takes one
        // character.
        assertEquals(2.35, eval("=ROUND(2.345,2)"));
        // The digits -0.5 act as 0; as -1 the result would be 20.
        assertEquals(15.0, eval("=ROUND(15,-0.5)"));
    }

    /** An add-in function is called through its external name and FuncVar 0xFF. */
    @Test
    public void callsAddInFunction() throws Exception {
        assertEquals(6.0, eval("=GCD(12,18)"));
        assertError(4, eval("=NoSuchFunction(1)"));
    }

    @Test
    public void arrayFormulaLiftsFunction() throws Exception {
        byte[] tokens = compiler.compile("=ABS(-A1:A2)", true);
        // Base cell B1, range B1:B2, true for array mode: each grid row takes its own cell, giving
        // ABS(-2) = 2 and ABS(-3) = 3.
        Object[][] grid = (Object[][]) evaluator.evaluateAt(tokens, 0, 0, 1, new SheetInfo(0, 1, 1, 1), true);
        assertArrayEquals(new Object[][] {{2.0}, {3.0}}, grid);
        // a value parameter after the first is read per cell too
        tokens = compiler.compile("=LEFT(\"abc\",A1:A2)", true);
        grid = (Object[][]) evaluator.evaluateAt(tokens, 0, 0, 1, new SheetInfo(0, 1, 1, 1), true);
        // The counts 2 and 3 from A1 and A2 give "ab" and "abc".
        assertArrayEquals(new Object[][] {{"ab"}, {"abc"}}, grid);
    }

    @Test
    public void functionsGiveReferences() throws Exception {
        // INDEX gives the reference A2, and +0 turns it into its value 3; with 0 as both row and
        // column it gives the whole range, so SUM is 2 + 3.
        assertEquals(3.0, eval("=INDEX(A1:A3,2)+0"));
        assertEquals(4.0, eval("=INDIRECT(\"Sheet1!A2\")+1"));
        assertError(3, eval("=INDIRECT(\"zz\")"));
        // ROW is one-based: zero-based row 2 gives 3.
        assertEquals(3.0, eval("=ROW(A3)"));
        assertEquals(5.0, eval("=SUM(INDEX(A1:A2,0,0))"));
    }

    /** MIN and MAX, INDIRECT's R1C1 style, COUNT's one argument, a cell holding a range list. */
    @Test
    public void tableFunctionsAndRangeListCells() throws Exception {
        assertEquals(2.0, eval("=MIN(A1:A3)"));
        assertEquals(3.0, eval("=MAX(A1:A3,1)"));
        // With FALSE, INDIRECT reads R1C1 text, so "A1" is rejected and "R2C1" reaches A2.
        assertError(3, eval("=INDIRECT(\"A1\",FALSE)"));
        assertEquals(3.0, eval("=INDIRECT(\"R2C1\",FALSE)+0"));
        try {
            // COUNT with no argument is refused when compiling, not when evaluating.
            compiler.compile("=COUNT()");
            fail();
        } catch (FormulaException e) {
        }
        DocFormula cell = new DocFormula(book.getSheet(0), 5, 1, compiler.compile("=A1:A2 A2:A3"));
        cell.calculate();
        // The intersection of A1:A2 and A2:A3 is A2, whose value is 3.
        assertEquals(3.0, cell.getValue());
        cell = new DocFormula(book.getSheet(0), 5, 1, compiler.compile("=(A1,A2)"));
        cell.calculate();
        // A union of two cells has no single value for a cell, giving code 2.
        assertError(2, cell.getValue());
    }

    /** Formats that fold the arguments: text and errors in SUM, the collectors, ints, two mapped areas. */
    @Test
    public void collectsAllArguments() throws Exception {
        // Text passed straight to SUM gives code 2, unlike text met inside a range.
        assertError(2, eval("=SUM(A1,\"x\")"));
        assertError(1, eval("=SUM(A1,1/0)"));
        assertEquals(3.0, eval("=COUNTA(A1:A3)"));
        assertEquals(5.0, eval("=SUBTOTAL(9,A1:A3)"));
        // Two numbers in the range plus the 5 make 3.
        assertEquals(3.0, eval("=COUNT(A1:A3,5)"));
        assertEquals(4.0, eval("=GEOMEAN(2,8)"));
        assertEquals(10.0, eval("=COMBIN(5,2)"));
        // (1-3)^2 + (2-4)^2 = 8.
        assertEquals(8.0, eval("=SUMXMY2({1,2},{3,4})"));
        // direct logicals and numbers as text count; COUNTA counts errors; SUBTOTAL passes them on
        assertEquals(3.0, eval("=COUNT(\"3\",TRUE,\"x\",1)"));
        book.getSheet(0).setCell(3, 0, new ConstantValue(new ErrorValue((byte) 1)));
        assertEquals(4.0, eval("=COUNTA(A1:A4)"));
        assertError(1, eval("=SUBTOTAL(9,A1:A4)"));
    }

    /** Date serials keep 1900-02-29; the text of DOLLAR. */
    @Test
    public void computesFormattedValues() throws Exception {
        // 1900-01-01 is serial 1, and 1900-02-29 is kept as serial 60.
        assertEquals(1.0, eval("=DATE(1900,1,1)"));
        assertEquals(45322.0, eval("=DATE(2024,1,31)"));
        assertEquals(60.0, eval("=DATE(1900,2,29)"));
        assertEquals(0.5, eval("=TIME(12,0,0)"));
        // A1 is 2 hours, that is 2/24 of a day.
        assertEquals(2 / 24.0, eval("=TIME(A1,0,0)"));
        // A negative amount is shown in parentheses, with one decimal place.
        assertEquals("($1,234.6)", eval("=DOLLAR(-1234.567,1)"));
    }

    /** Text compares ignoring case, a blank is 0 against a number, numbers as text keep 15 digits. */
    @Test
    public void comparesAndJoinsLikeASpreadsheet() throws Exception {
        assertEquals(Boolean.TRUE, eval("=\"a\"=\"A\""));
        // The blank B1 counts as 0, and 0 < -5 is false.
        assertEquals(Boolean.FALSE, eval("=B1<-5"));
        // 0.1 + 0.2 joins as "0.3" because only 15 significant digits are written.
        assertEquals("0.3", eval("=SUM(0.1,0.2)&\"\""));
        assertEquals("1E+20", eval("=1E20&\"\""));
    }

    /** Operator errors are operands, the range operator keeps its operand's error, arrays broadcast fully. */
    @Test
    public void operatorsOnErrorsAndArrays() throws Exception {
        assertError(3, eval("=SUM(A1:INDIRECT(\"zz\"))"));
        // A one-row and a one-column array broadcast to 2x2: 11 + 12 + 21 + 22 = 66.
        assertEquals(66.0, eval("=SUM({1,2}+{10;20})"));
        // The branch that is not taken is not evaluated, so the array in it causes no error.
        assertEquals(5.0, eval("=IF(FALSE,A1:A2+1,5)"));
        // ISERROR(SUM(A4)) written with the sum attribute, A4 holding #DIV/0!
        book.getSheet(0).setCell(3, 0, new ConstantValue(new ErrorValue((byte) 1)));
        byte[] tokens = {16, 0, 0x24, 3, 0, 0, 0, 0, 0, 0, 0, 0x19, 0x10, 0, 0, 0x41, 3, 0};
        // The 18 entries are the two-byte length prefix and the 16 bytes it counts.
        assertEquals(Boolean.TRUE, evaluator.evaluateAt(tokens, 0));
        // names that refer to each other
        book.addName("NA", null, -1, (short) 0, true);
        book.addName("NB", compiler.compile("=NA+1"), -1, (short) 0, true);
        book.getName(book.getNameIndex("NA")).setNameTokens(compiler.compile("=NB+1"));
        assertError(4, eval("=NA"));
    }

    /** A name of another sheet (NameX) is one operand: #NAME? when it has no value, or refers back to itself. */
    @Test
    public void namesOfAnotherSheet() throws Exception {
        book.addSheet("Sheet2");
        // a function index that is not in the table
        book.addName("Odd", new byte[] {6, 0, 0x1E, 1, 0, 0x41, (byte) 0xFE, 0x7F}, 1, (short) 0, false);
        assertError(4, eval("=Sheet2!Odd*2"));
        book.addName("LoopA", null, 1, (short) 0, false);
        book.addName("LoopB", compiler.compile("=Sheet2!LoopA+1"), 1, (short) 0, false);
        // LoopA and LoopB on Sheet2 now refer to each other.
        book.getName(book.getNameIndex("LoopA")).setNameTokens(compiler.compile("=Sheet2!LoopB+1"));
        assertError(4, eval("=Sheet2!LoopA"));
    }
}
