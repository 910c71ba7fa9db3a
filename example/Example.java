import java.util.Locale;

import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.Cell;
import com.tf.calc.doc.ConstantValue;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.formula.FormulaCompiler;
import com.tf.calc.doc.formula.FormulaDecompiler;
import com.tf.calc.doc.formula.calculation.FormulaRefHandler;
import com.tf.calc.doc.util.ChangeListener;
import com.tf.calc.doc.util.ValueUtil;
import com.tf.cvcalc.doc.FixedRange;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * The formula engine in use: a workbook with two sheets and a defined name, whose formulas are
 * compiled, calculated, recalculated after changes and rewritten when a row is inserted.
 */
public class Example {

    /**
     * Set once at the start of main, before put or print run; both helpers read these fields, so
     * calling them earlier would dereference null.
     */
    static Workbook book;
    static FormulaCompiler compiler;
    static FormulaDecompiler decompiler;

    public static void main(String[] args) throws Exception {
        // The formula texts below use the separators of this locale (, between arguments, . in numbers).
        Locale.setDefault(Locale.US);
        book = new Workbook();
        compiler = book.getFormulaHandler().getOperands();
        decompiler = book.getFormulaHandler().getNames();
        SheetModel prices = book.addSheet("Prices");
        SheetModel summary = book.addSheet("Summary");
        prices.setCell(0, 0, new ConstantValue(Double.valueOf(10)));
        prices.setCell(1, 0, new ConstantValue(Double.valueOf(20)));
        prices.setCell(2, 0, new ConstantValue(Double.valueOf(30)));
        prices.setCell(0, 1, new ConstantValue(Double.valueOf(0.5)));
        // Sheet -1 with global set makes Rate workbook-wide. The $ signs keep it on B1 wherever it
        // is used, so B4 first gives 60 * 0.5 = 30.
        book.addName("Rate", compiler.compile("=Prices!$B$1"), -1, (short) 0, true);

        // The DocFormula objects are kept so the last loop can print them after the insertion. The
        // first results are A4 = 10+20+30 = 60, B4 = 30 and Summary!A1 = 90. Summary!A2 is "low"
        // because 90 is not above 100.
        DocFormula[] formulas = {
            put(prices, 3, 0, "=SUM(A1:A3)"),
            put(prices, 3, 1, "=A4*Rate"),
            put(summary, 0, 0, "=Prices!A4+Prices!B4"),
            put(summary, 1, 0, "=IF(A1>100,\"high\",\"low\")")
        };

        FormulaRefHandler handler = book.getRefHandler();
        ChangeListener listener = new ChangeListener() {
            public void cellChanged(Cell cell) {
                if (cell instanceof DocFormula) {
                    print("  recalculated ", (DocFormula) cell);
                }
            }
        };
        // Attached before calcAll so the first calculation is printed as well.
        handler.addListener(listener);
        handler.calcAll();
        handler.updateArray(book.getName(0));
        System.out.println("calcAll, flushPending:");
        handler.flushPending();

        System.out.println("Prices!A2 = 25:");
        // A2 becomes 25, so A4 = 65, B4 = 32.5 and Summary!A1 = 97.5, which is still "low".
        prices.setCell(1, 0, new ConstantValue(Double.valueOf(25)));
        handler.recalcRegion(prices, new FixedRange(1, 1, 0, 0));

        System.out.println("Prices!B1 (Rate) = 2:");
        // Rate becomes 2, so B4 = 65 * 2 = 130 and Summary!A1 = 195, which turns Summary!A2 to
        // "high".
        prices.setCell(0, 1, new ConstantValue(Double.valueOf(2)));
        handler.recalcRegion(prices, new FixedRange(0, 0, 1, 1));

        System.out.println("Row inserted above Prices!A2:");
        // Detached so the shifting steps print nothing; the loop below shows the outcome instead.
        handler.removeListener(listener);
        FixedRange row = new FixedRange(1, 1, 0, SheetInfo.MAX_COL);
        // The handler gets the same range, sheet and count on both sides of insertRows, once
        // before the grid moves and once after.
        handler.updateShifted(row, prices, 5);
        // Rows from index 1 move down by one. The Prices formulas' row goes from 3 to 4, so they
        // print as A5 and B5.
        prices.insertRows(1, 1);
        handler.shiftAfter(row, prices, 5, false);
        for (int i = 0; i < formulas.length; i++) {
            print("  ", formulas[i]);
        }
    }

    static DocFormula put(SheetModel sheet, int row, int col, String text) throws Exception {
        // Compiled for the formula's own row and column before the cell object is created.
        DocFormula formula = new DocFormula(sheet, row, col, compiler.compile(text, row, col, false, false, 0));
        // Marked dirty so needsRecalc reports it as waiting until its first calculate.
        formula.setDirty(true);
        // The grid holds this same object, so later calculations update the instance returned here
        // and kept in formulas.
        sheet.setCell(row, col, formula);
        return formula;
    }

    static void print(String prefix, DocFormula formula) {
        Ref3DInfo cell = new Ref3DInfo(formula.getSheetIndex(), formula.getRow(), formula.getCol());
        // Both parts are marked relative, so the address prints without $ signs, such as A4.
        cell.setFirstRowRelative(true);
        cell.setFirstColumnRelative(true);
        String value;
        // toText may throw FunctionException; in that case the raw value's string form is printed.
        try {
            value = ValueUtil.toText(false, formula.getValue());
        } catch (FunctionException e) {
            value = String.valueOf(formula.getValue());
        }
        System.out.println(prefix + new String(cell.toChars(book, false, 0, 0)) + " "
                + decompiler.decompileCell(formula) + " = " + value);
    }
}
