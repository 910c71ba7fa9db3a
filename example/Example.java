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
import com.tf.calc.base.func.FunctionException;
import com.tf.cvcalc.doc.FixedRange;
import com.tf.cvcalc.doc.Ref3DInfo;

/**
 * The formula engine in use: a workbook with two sheets, a defined name and formulas that are
 * compiled, recalculated, recalculated again after a change and rewritten after a row insert.
 */
public class Example {

    static Workbook book = new Workbook();
    static FormulaCompiler compiler = book.getFormulaHandler().getOperands();
    static FormulaDecompiler decompiler = book.getFormulaHandler().getNames();
    static DocFormula[] formulas = new DocFormula[4];

    public static void main(String[] args) throws Exception {
        SheetModel prices = book.addSheet("Prices");
        SheetModel summary = book.addSheet("Summary");
        prices.setCell(0, 0, new ConstantValue(Double.valueOf(10)));
        prices.setCell(1, 0, new ConstantValue(Double.valueOf(20)));
        prices.setCell(2, 0, new ConstantValue(Double.valueOf(30)));
        prices.setCell(0, 1, new ConstantValue(Double.valueOf(0.5)));
        book.addName("Rate", compiler.compile("=Prices!$B$1"), -1, (short) 0, true);

        formulas[0] = put(prices, 3, 0, "=SUM(A1:A3)");
        formulas[1] = put(prices, 3, 1, "=A4*Rate");
        formulas[2] = put(summary, 0, 0, "=Prices!A4+Prices!B4");
        formulas[3] = put(summary, 1, 0, "=IF(A1>50,\"high\",\"low\")");

        FormulaRefHandler handler = book.getRefHandler();
        handler.addListener(new ChangeListener() {
            public void cellChanged(Cell cell) {
                print("  recalculated ", (DocFormula) cell);
            }
        });
        handler.calcAll();
//        handler.updateArray(book.getName(0));
        System.out.println("After calcAll and flushPending:");
        handler.flushPending();

        System.out.println("Prices!A2 = 25:");
        prices.setCell(1, 0, new ConstantValue(Double.valueOf(25)));
        handler.recalcRegion(prices, new FixedRange(1, 1, 0, 0));

        System.out.println("Prices!B1 = 2:");
        prices.setCell(0, 1, new ConstantValue(Double.valueOf(2)));
        handler.recalcRegion(prices, new FixedRange(0, 0, 1, 1));

        System.out.println("Row inserted above Prices!A2:");
        FixedRange row = new FixedRange(1, 1, 0, 255);
        handler.updateShifted(row, prices, 5);
        handler.shiftAfter(row, prices, 5, false);
        for (int i = 0; i < formulas.length; i++) {
            print("  ", formulas[i]);
        }
    }

    static DocFormula put(SheetModel sheet, int row, int col, String text) throws Exception {
        DocFormula formula = new DocFormula(sheet, row, col, compiler.compile(text, row, col, false, false, 0));
        formula.setDirty(true);
        sheet.setCell(row, col, formula);
        return formula;
    }

    static String text(Object value) {
        try {
            return ValueUtil.toText(false, value);
        } catch (FunctionException e) {
            return String.valueOf(value);
        }
    }

    static void print(String prefix, DocFormula formula) {
        String cell = new String(new Ref3DInfo(formula.getSheetIndex(), formula.getRow(), formula.getCol()).toChars(book, false, 0, 0));
        System.out.println(prefix + cell + " " + decompiler.decompileCell(formula) + " = " + text(formula.getValue()));
    }
}
