package com.tf.calc.doc.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.BookPath;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * Token bytes back to formula text: what the compiler writes must come back as the same text.
 */
public class FormulaDecompilerTest {

    /**
     * Zero-based base cell: row 3 and column 2 is cell C4, and relative references are stored and
     * read against it.
     */
    private static final int ROW = 3;
    private static final int COL = 2;

    private Locale locale;
    private Workbook book;
    private FormulaCompiler compiler;
    private FormulaDecompiler decompiler;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // The book opened with no active document becomes the active one.
        AppContext.getInstance().setActiveDocument(null);
        book = new Workbook();
        book.addSheet("Sheet1");
        book.addSheet("My Sheet");
        compiler = new FormulaCompiler(book);
        // MyName is book-wide (-1) and is needed by the DONE_WHEN and spacing cases.
        book.addName("MyName", compiler.compile("=Sheet1!$A$1"), -1, (short) 0, true);
        decompiler = new FormulaDecompiler(book);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private byte[] compile(String text) throws FormulaException {
        return compiler.compile(text, ROW, COL, false, false, FormulaCompiler.MODE_DEFAULT);
    }

    /** Decompiles what the compiler makes of the text, from the base cell (ROW, COL). */
    private String roundTrip(String text) throws FormulaException {
        // false asks for A1 text; passing true gives R1C1 text, as the relative-references test
        // shows.
        return decompiler.decompile(compile(text), false, 0, ROW, COL);
    }

    private void assertRoundTrips(String[] texts) throws FormulaException {
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], roundTrip(texts[i]));
        }
    }

    /**
     * Only the low eight bits are kept, so 0xFF becomes the byte -1.
     */
    private static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Reused by bytesCutShortGiveNull as formulas whose every shortened copy must fail.
     */
    private static final String[] DONE_WHEN = {
        "=1+2*3", "=-A1%", "=SUM($A$1:B2,'My Sheet'!C3)", "=IF(A1>0,\"a\"\"b\",#N/A)",
        "={1,2;3,\"x\"}", "='Sheet1:My Sheet'!A1", "=MyName*2", "=( 1 + 2 )",
    };

    @Test
    public void compiledFormulasComeBackAsTheSameText() throws FormulaException {
        assertRoundTrips(DONE_WHEN);
        assertEquals("=SUM(A1)", decompiler.decompile(compile("=SUM(A1)")));
        // The shorter overloads give the same text as the full form for this formula.
        assertEquals("=SUM(A1)", decompiler.decompileAt(compile("=SUM(A1)"), 1));
    }

    @Test
    public void operatorsConstantsAndReferences() throws FormulaException {
        assertRoundTrips(new String[] {
            "=1-(2-3)", "=2^3^2", "=\"a\"&\"\"", "=TRUE", "=#REF!", "=A:C", "=1:5", "=$A1:B$2",
            "=(A1,B1)", "=SUM(A1:B2 A2:B3)", "={1,-2.5;TRUE,#DIV/0!}", "=Sheet1!A1:B2",
        });
    }

    @Test
    public void functionsWithFixedVariableAndUserDefinedArguments() throws FormulaException {
        // Index 13 is written under its alternate name in Korean only; XYZ and PI are not in the
        // table; GCD is an add-in function.
        assertRoundTrips(new String[] {
            "=DOLLAR(1)", "=GCD(4,6)+1", "=AVERAGE(1,2)", "=IF(TRUE,,1)", "=XYZ(1,2)", "=PI()", "=ABS(1)",
        });
        Locale.setDefault(Locale.KOREA);
        // The locale change lasts only until tearDown restores the saved default.
        assertEquals("=WON(1)", roundTrip("=DOLLAR(1)"));
    }

    @Test
    public void nameOfAQuotedSheetKeepsItsQuotes() throws FormulaException {
        book.addName("Local", compile("=Sheet1!$B$1"), 1, (short) 0, false);
        assertRoundTrips(new String[] {"='My Sheet'!Local"});
    }

    @Test
    public void numbersAreTheShortestTextOfTheSameDouble() throws FormulaException {
        // 0.30000000000000004 keeps all its digits because 0.3 parses to a different double.
        assertRoundTrips(new String[] {
            "=0.1", "=1.5", "=100000", "=0.30000000000000004", "=1E+30", "=1.5E-11", "=0.0000000001",
            "={1E+21,-0.001}",
        });
    }

    @Test
    public void spacesStayWithTheTokenAfterThem() throws FormulaException {
        // A space before a reference, function, name or constant is kept in front of it and is
        // not carried on to the next token; the space before ')' of one function stays there. The
        // space of an intersection is the operator itself.
        assertRoundTrips(new String[] {
            "=A1 B1", "=A1  B1", "= A1+1", "=1+ SUM(1)", "=SUM(1 )+SUM(2)", "=1+ MyName", "= PI()+1", "=1+ TRUE",
            "=1+ #N/A", "=1+ 1.5", "= {1}+1", "=SUM( 1, 2 )", "= (1)+1",
        });
    }

    /** A name of another book whose path is a plain file name keeps the book in front of it. */
    @Test
    public void nameOfABookWithAPlainPath() {
        ExternalBook other = new ExternalBook();
        other.setPath(new BookPath("Other.xls", 2, 0));
        int xti = book.getExternSheets().add(new ExternSheet(book.getExternalBooks().add(other), 0, 0));
        // As in the other hand-built arrays, the first two bytes hold the length of the tokens
        // after them: 5 here.
        assertEquals("='Other.xls'!MyName", decompiler.decompile(bytes(new int[] {5, 0, 0x39, xti, 0, 0, 0})));
    }

    @Test
    public void relativeReferencesAreShownFromTheBaseCell() throws FormulaException {
        byte[] tokens = compile("=SUM($A$1:B2,'My Sheet'!C3)");
        String copy = decompiler.decompile(tokens, true, 0, ROW, COL);
        // From (3, 2), B2 is row 1 and column 1, giving R[-2]C[-1]; C3 is row 2 and column 2,
        // giving R[-1]C; and $A$1 becomes R1C1.
        assertEquals("=SUM(R1C1:R[-2]C[-1],'My Sheet'!R[-1]C)", copy);
        // Compiling the R1C1 text again must give the same bytes; Arrays.toString makes any
        // difference readable.
        assertEquals(Arrays.toString(tokens), Arrays.toString(compile(copy)));

        // RefN: row offset -1, column offset +1 from (3, 2).
        byte[] refN = bytes(new int[] {9, 0, 0x4C, 0xFF, 0xFF, 0, 0x80, 1, 0, 0, 0x80});
        // Row 3 - 1 = 2 and column 2 + 1 = 3 (zero-based) give D3.
        assertEquals("=D3", decompiler.decompile(refN, false, 0, ROW, COL));
        assertEquals("=R[-1]C[1]", decompiler.decompile(refN, true, 0, ROW, COL));
        // AreaN: rows -1 and +2 relative, columns B and F absolute.
        byte[] areaN = bytes(new int[] {17, 0, 0x4D, 0xFF, 0xFF, 0, 0x80, 2, 0, 0, 0x80,
            1, 0, 0, 0, 5, 0, 0, 0});
        // Rows 3 - 1 = 2 and 3 + 2 = 5 (zero-based) print as 3 and 6 without '$' because they are
        // relative; the absolute columns keep their '$'.
        assertEquals("=$B3:$F6", decompiler.decompile(areaN, false, 0, ROW, COL));
        assertEquals("=R[-1]C2:R[2]C6", decompiler.decompile(areaN, true, 0, ROW, COL));
    }

    @Test
    public void anchorsReadTheSharedOrArrayFormulaOfTheSheet() throws FormulaException {
        SheetModel sheet = book.getSheet(1);
        sheet.getSharedFormulas().add(new SharedFormula(new SheetInfo(4, 1, 6, 1), compile("=A1*2")));
        sheet.getArrayFormulas().add(new SharedFormula(new SheetInfo(8, 0, 9, 1), compile("={1,2}+1")));

        assertEquals("=A1*2", decompiler.decompileAt(FormulaCompiler.createReference(book, 4, 1), 1));
        DocFormula cell = new DocFormula(sheet, 8, 0, FormulaCompiler.createReference(book, 8, 0));
        assertEquals("={1,2}+1", decompiler.decompileCell(cell));
    }

    @Test
    public void bytesCutShortGiveNull() throws FormulaException {
        String[] texts = new String[DONE_WHEN.length + 1];
        System.arraycopy(DONE_WHEN, 0, texts, 0, DONE_WHEN.length);
        // The last value's padding is skipped, not read.
        texts[DONE_WHEN.length] = "={TRUE,#N/A}";
        for (int i = 0; i < texts.length; i++) {
            byte[] tokens = compile(texts[i]);
            // Every length from 0 up to one byte short of the whole array must give null.
            for (int n = 0; n < tokens.length; n++) {
                assertNull(texts[i] + " cut to " + n, decompiler.decompile(Arrays.copyOf(tokens, n), false, 0, ROW, COL));
            }
        }
        // A function index that is not in the table.
        assertNull(decompiler.decompile(bytes(new int[] {6, 0, 0x1E, 1, 0, 0x41, 0xFE, 0x7F})));
    }
}
