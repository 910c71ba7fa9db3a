package com.tf.calc.doc.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tf.calc.doc.ConstantValue;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.Messages;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.FixedRange;
import com.tf.cvcalc.doc.RangeVisitor;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * References to another workbook file, made with POI beside the active document.
 */
public class ExternalBookTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so each test writes
     * its own Prices.xls.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Workbook book;

    @Before
    public void setUp() throws Exception {
        HSSFWorkbook prices = new HSSFWorkbook();
        Sheet sheet = prices.createSheet("Sheet1");
        // Sheet1 gets A1=2 and A2=3, and A3 holds text; the tests below expect SUM over A1:A3 to
        // give 5, with the text left out.
        sheet.createRow(0).createCell(0).setCellValue(2);
        sheet.createRow(1).createCell(0).setCellValue(3);
        sheet.createRow(2).createCell(0).setCellValue("x");
        // A sheet name with an apostrophe, so the quoting test has a value (7) to read.
        prices.createSheet("O'Brien").createRow(0).createCell(0).setCellValue(7);
        FileOutputStream out = new FileOutputStream(new File(folder.newFolder("data"), "Prices.xls"));
        prices.write(out);
        out.close();

        book = new Workbook();
        book.addSheet("Sheet1");
        // Book1.xls is never written; the path only gives the directory that relative book paths
        // are resolved against.
        book.getProperties().setProperty("String Path", new File(folder.getRoot(), "Book1.xls").getPath());
        AppContext.getInstance().setActiveDocument(book);
    }

    @Test
    public void referenceCompilesEvaluatesAndDecompiles() throws Exception {
        String text = "='data\\[Prices.xls]Sheet1'!A1*10";
        byte[] tokens = new FormulaCompiler(book).compile(text);
        // A1 of the other book is 2, times 10 gives 20.
        assertEquals(new Double(20), book.getFormulaHandler().getFunctions().evaluate(tokens));
        assertEquals(text, book.getFormulaHandler().getNames().decompile(tokens));
        assertTrue(FormulaHelper.containsExternalRef(book, tokens));
        // this book's 3D references and plain ones are stepped over
        assertFalse(FormulaHelper.containsExternalRef(book,
                new FormulaCompiler(book).compile("=Sheet1!C3+SUM(Sheet1!A1:B2)+A1")));
    }

    /** The handler leaves a reference into another book out of its chains: this book's A1 does not reach it. */
    @Test
    public void handlerLeavesOtherBooksOutOfItsChains() throws Exception {
        SheetModel sheet = book.getSheet(0);
        DocFormula own = formula(sheet, 4, 0, "=Sheet1!A1*10");
        DocFormula other = formula(sheet, 4, 1, "='data\\[Prices.xls]Sheet1'!A1*10");
        sheet.setCell(0, 0, new ConstantValue(new Double(3)));
        // Only A1 is recalculated: the own formula becomes 3*10=30, while the external one is
        // never calculated and keeps a null value.
        book.getRefHandler().recalcRegion(sheet, new FixedRange(0, 0, 0, 0));
        assertEquals(new Double(30), own.getValue());
        assertNull(other.getValue());
    }

    private DocFormula formula(SheetModel sheet, int row, int col, String text) throws Exception {
        DocFormula formula = new DocFormula(sheet, row, col, new FormulaCompiler(book).compile(text));
        sheet.setCell(row, col, formula);
        // Registers the formula with the handler, so recalcRegion can reach it.
        book.getRefHandler().updateCell(formula);
        return formula;
    }

    @Test
    public void areaIsSummed() throws Exception {
        byte[] tokens = new FormulaCompiler(book).compile("=SUM('data\\[Prices.xls]Sheet1'!A1:A3)");
        assertEquals(new Double(5), book.getFormulaHandler().getFunctions().evaluate(tokens));
    }

    @Test
    public void valuesOfTheBook() throws Exception {
        FormulaCompiler compiler = new FormulaCompiler(book);
        assertEquals("x", book.getFormulaHandler().getFunctions().evaluate(compiler.compile("='data\\[Prices.xls]Sheet1'!A3")));
        byte[] tokens = compiler.compile("='data\\[Prices.xls]Sheet1'!A1");
        // a book that cannot be read any more gives #REF!
        new File(folder.getRoot(), "data/Prices.xls").delete();
        assertEquals(3, ((ErrorValue) book.getFormulaHandler().getFunctions().evaluate(tokens)).getCode());
    }

    /** A quote doubled in the sheet name, a blank cell in arithmetic, a path from the root shown as typed. */
    @Test
    public void sheetNamesBlanksAndAbsolutePaths() throws Exception {
        FormulaCompiler compiler = new FormulaCompiler(book);
        FormulaEvaluator evaluator = book.getFormulaHandler().getFunctions();
        String quoted = "='data\\[Prices.xls]O''Brien'!A1";
        assertEquals(new Double(7), evaluator.evaluate(compiler.compile(quoted)));
        assertEquals(quoted, book.getFormulaHandler().getNames().decompile(compiler.compile(quoted)));
        // A missing sheet in a readable book gives the same error code as an unreadable book.
        assertEquals(3, ((ErrorValue) evaluator.evaluate(compiler.compile("='data\\[Prices.xls]Nope'!A1"))).getCode());
        // A4 of Sheet1 is empty and counts as zero, so 0+1=1.
        assertEquals(new Double(1), evaluator.evaluate(compiler.compile("='data\\[Prices.xls]Sheet1'!A4+1")));
        File root = folder.getRoot().getAbsoluteFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        // The loop above finds the root the same way PathUtil.getRootPath does. Cutting the root
        // off and using '\' separators gives the text a path that starts at the root: for
        // /tmp/junit1 the root is / and the text becomes
        // =SUM('\tmp\junit1\data\[Prices.xls]Sheet1'!A1:A2).
        String dir = folder.getRoot().getAbsolutePath().substring(root.getPath().length()).replace(File.separatorChar, '\\');
        String text = "=SUM('\\" + dir + "\\data\\[Prices.xls]Sheet1'!A1:A2)";
        assertEquals(text, book.getFormulaHandler().getNames().decompile(compiler.compile(text)));
    }

    /** The ranges a formula touches on this book's sheets leave the other book's cells out. */
    @Test
    public void analysisLeavesOtherBooksOut() throws Exception {
        byte[] tokens = new FormulaCompiler(book).compile("='data\\[Prices.xls]Sheet1'!A1+SUM('data\\[Prices.xls]Sheet1'!A1:A2)+B1");
        // The formula names an external cell, an external area and B1; each analysis below finds
        // one range, B1, so neither external part is counted.
        assertEquals(1, FormulaParser.parse(book, tokens, 0).size());
        assertEquals(1, FormulaHelper.parseRanges(book, tokens, 0).size());
        assertEquals(1, FormulaHelper.splitRangesBySheet(book, tokens, 0)[0].size());
        assertEquals(1, book.getFormulaHandler().collectCellValues(tokens, 0)[0].size());
        assertFalse(FormulaHelper.walkReferences(book, tokens, 0, new RangeVisitor() {
            public boolean accept(SheetInfo range) {
                return true;
            }
        }));
    }

    @Test
    public void bookIsAddedOnce() throws Exception {
        FormulaCompiler compiler = new FormulaCompiler(book);
        compiler.compile("='data\\[Prices.xls]Sheet1'!A1");
        // Both compiles name the same file, which is added once.
        compiler.compile("='data\\[Prices.xls]Sheet1'!A2");
        // book 0 is the workbook itself
        assertEquals(2, book.getExternalBooks().size());
    }

    @Test
    public void missingFileGivesLinkError() {
        try {
            // A missing file is caught at compile time, not first at evaluation.
            new FormulaCompiler(book).compile("='data\\[Missing.xls]Sheet1'!A1");
            fail();
        } catch (FormulaException e) {
            assertEquals(Messages.getString("ID_MSG_CONTAINS_CANNOT_UPDATED_LINK"), e.getMessage());
        }
    }
}
