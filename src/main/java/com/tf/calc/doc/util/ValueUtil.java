package com.tf.calc.doc.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.tf.calc.base.formula.MissingArgument;
import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.func.FormulaFunction;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * Reads cell values and converts the operands of the evaluator into the values functions take.
 *
 * The argument converters share one rule: an omitted argument gives the default when it may be
 * omitted (ARGUMENT_MISSING when it may not, ARGUMENT_INVALID when the default is that marker),
 * an error value throws its code, a reference gives its cell value and a blank cell counts as
 * 0, "" or FALSE.
 */
public class ValueUtil {

    /** A number as text: sign, digits with an optional point, optional exponent. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Returns the value of a cell, or null for a blank cell; a formula cell gives its result.
     */
    public static Object getCellValue(Workbook workbook, int sheet, int row, int col) {
        // A sheet index with no SheetModel yields null, which every converter treats like a blank
        // cell.
        SheetModel sheetModel = workbook.getSheet(sheet);
        if (sheetModel == null) {
            return null;
        }
        // The stored value passes through toCellValue so any Number kind arrives as Double.
        return toCellValue(workbook, sheetModel.getCell(row, col).getValue());
    }

    /**
     * Returns the value of a one-cell range, or the values of a larger one as rows of columns.
     */
    public static Object getRangeValue(Workbook workbook, int sheet, SheetInfo range) {
        // A one-cell range gives a bare value, not a 1x1 array; grid wraps such values back into a
        // 1x1 grid when a grid is needed.
        if (range.isSingleCell()) {
            return getCellValue(workbook, sheet, range.getFirstRow(), range.getFirstCol());
        }
        // Each slot is read separately at an offset from the first corner. For a two-by-two range
        // starting at B2, values[1][0] comes from the row below B2 in column B.
        Object[][] values = new Object[range.getRowCount()][range.getColCount()];
        for (int r = 0; r < values.length; r++) {
            for (int c = 0; c < values[r].length; c++) {
                values[r][c] = getCellValue(workbook, sheet, range.getFirstRow() + r, range.getFirstCol() + c);
            }
        }
        return values;
    }

    /**
     * Returns the value of a 3D reference on its first sheet.
     */
    public static Object getReferenceValue(Workbook workbook, Ref3DInfo ref) {
        // Only the first sheet is read here, whereas addValues walks every sheet of the reference.
        return getRangeValue(workbook, ref.getFirstSheet(), ref);
    }

    /**
     * Returns a stored value as the evaluator uses it: numbers as Double.
     */
    public static Object toCellValue(Workbook workbook, Object value) {
        // Integer 3 becomes Double 3.0, while Strings, Booleans, ErrorValues and null pass
        // unchanged. Without this, aggregateArguments and toAreaMapArguments, which test for
        // Double exactly, would skip integer cells.
        if (value instanceof Number && !(value instanceof Double)) {
            return new Double(((Number) value).doubleValue());
        }
        return value;
    }

    /**
     * Boxes a primitive grid so grid and addValues can treat it like any other Object[][]; each
     * row is sized by its own length.
     */
    public static Object[][] toObjectArray(double[][] values) {
        Object[][] result = new Object[values.length][];
        for (int r = 0; r < values.length; r++) {
            result[r] = new Object[values[r].length];
            for (int c = 0; c < values[r].length; c++) {
                result[r][c] = new Double(values[r][c]);
            }
        }
        return result;
    }

    /**
     * Returns a value as a number: a blank is 0, a logical 1 or 0, text must read as a number.
     */
    public static double toDouble(boolean calcOption, boolean flag, Object value) throws FunctionException {
        // A blank counts as 0 before any type test, so an empty cell never raises an error here.
        if (value == null) {
            return 0;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return booleanToNumber(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            // Text is trimmed and must match NUMBER in full, so " 1.5e3 " gives 1500.0. Text such
            // as "1,000" or "abc" fails the match, skips the return and reaches the
            // ARGUMENT_INVALID throw at the end.
            String text = ((String) value).trim();
            if (NUMBER.matcher(text).matches()) {
                return Double.parseDouble(text);
            }
        } else if (value instanceof ErrorValue) {
            // A stored error aborts the conversion with its own code rather than ARGUMENT_INVALID.
            throw new FunctionException(((ErrorValue) value).getCode());
        }
        // Reached by non-numeric text and by any other operand type, such as an unconverted range.
        throw FormulaFunction.ARGUMENT_INVALID;
    }

    /**
     * Returns a value as text: a blank is "", numbers have 15 digits and no trailing zeros,
     * logicals are TRUE/FALSE.
     */
    public static String toText(boolean flag, Object value) throws FunctionException {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            // Text is returned as it stands, without trimming.
            return (String) value;
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                // NaN and infinities cannot go through BigDecimal, so they use Java's own
                // spelling.
                return Double.toString(d);
            }
            // 15 significant digits, as 1.23456789012346E+17 from 1e15 on
            BigDecimal b = new BigDecimal(d).round(new MathContext(15)).stripTrailingZeros();
            if (Math.abs(d) >= 1e15) {
                // The exponent is the number of digits before the point minus one. For
                // 123456789012345678, rounding and stripping give 123456789012346 with scale -3,
                // so exp is 15 + 3 - 1 = 17, and the result is 1.23456789012346E+17.
                int exp = b.precision() - b.scale() - 1;
                return b.movePointLeft(exp).toPlainString() + "E+" + exp;
            }
            // Below 1e15 the value is written in full with no exponent, so very small fractions
            // come out as long decimal strings.
            return b.toPlainString();
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        } else if (value instanceof ErrorValue) {
            throw new FunctionException(((ErrorValue) value).getCode());
        }
        throw FormulaFunction.ARGUMENT_INVALID;
    }

    public static double booleanToNumber(boolean b) {
        return b ? 1.0 : 0.0;
    }

    /** Format 0: any single value; an error is passed on as a value. */
    public static Object toSingleArgument(Workbook workbook, int sheet, int row, int col, Object arg, boolean optional, Object def, SheetInfo range) throws FunctionException {
        // An omitted argument returns the default before any cell is read.
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        try {
            // Intersection is on, so a one-column range picks the cell in the caller's row. Any
            // FunctionException, including ARGUMENT_INVALID for a range that cannot be reduced, is
            // caught and returned as an ErrorValue instead of being thrown.
            return singleValue(workbook, sheet, row, col, arg, true);
        } catch (FunctionException e) {
            return new ErrorValue(e.getErrorCode());
        }
    }

    /** Format 1: a number. */
    public static Object toDoubleArgument(Workbook workbook, int sheet, int row, int col, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // With intersection on, a one-column range such as A1:A10 yields the cell in the row
        // passed in, or ARGUMENT_INVALID when that row lies outside the range.
        return new Double(number(workbook, sheet, row, col, arg, true));
    }

    /** Format 2: a whole number of at least 0, rounded down. */
    public static Object toPositiveIntWithReference(Workbook workbook, int sheet, int row, int col, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // Flooring comes before the sign test, so 2.9 gives 2 but -0.5 gives -1 and is rejected.
        double d = Math.floor(number(workbook, sheet, row, col, arg, true));
        if (d < 0) {
            throw FormulaFunction.ARGUMENT_INVALID;
        }
        return new Integer((int) d);
    }

    /** Format 3: a whole number, rounded down. */
    public static Object toIntArgument(Workbook workbook, int sheet, int row, int col, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // This rounds down, unlike format 23, which truncates: -2.5 gives -3 here and -2 there.
        return new Integer((int) Math.floor(number(workbook, sheet, row, col, arg, true)));
    }

    /** Format 5: the argument as given. */
    public static Object toObjectArgument(Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        return arg;
    }

    /** Format 6: the remaining arguments, single values given directly, as whole numbers. */
    public static int[] aggregateDefaultInts(Object[] args, int from, int to, FormulaFunction func) throws FunctionException {
        int[] result = new int[to - from + 1];
        for (int i = from; i <= to; i++) {
            if (!(args[i] instanceof MissingArgument)) {
                result[i - from] = (int) toDouble(false, false, args[i]);
            }
        }
        return result;
    }

    /** Format 7: a logical; a number is TRUE unless 0, text must be TRUE or FALSE. */
    public static Object toBooleanArgument(Workbook workbook, int sheet, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // Intersection is off, so any multi-cell range is ARGUMENT_INVALID.
        Object value = singleValue(workbook, sheet, 0, 0, arg, false);
        if (value instanceof Boolean) {
            return value;
        } else if (value instanceof String) {
            // Text is matched ignoring case but not trimmed, so "true" is accepted and " TRUE" is
            // rejected.
            if ("TRUE".equalsIgnoreCase((String) value)) {
                return Boolean.TRUE;
            } else if ("FALSE".equalsIgnoreCase((String) value)) {
                return Boolean.FALSE;
            }
            throw FormulaFunction.ARGUMENT_INVALID;
        }
        return Boolean.valueOf(toDouble(false, false, value) != 0);
    }

    /**
     * Format 9: two ranges or arrays of one size as x and y numbers; pairs that are not both
     * numbers are left out.
     */
    public static double[][] toAreaMapArguments(Workbook workbook, int sheet, Object arg1, Object arg2, boolean optional, Object def) throws FunctionException {
        // A scalar operand becomes a 1x1 grid, so a single number can pair with a single number.
        Object[][] x = grid(workbook, sheet, arg1);
        Object[][] y = grid(workbook, sheet, arg2);
        // Only the row count and the first row's width are compared.
        if (x.length != y.length || x[0].length != y[0].length) {
            throw new FunctionException((byte) 6);
        }
        List xs = new ArrayList();
        List ys = new ArrayList();
        for (int r = 0; r < x.length; r++) {
            for (int c = 0; c < x[r].length; c++) {
                // Errors are checked before the type filter, so an error in either grid stops the
                // whole call even where the other cell is blank. At one position, x's error code
                // wins.
                if (x[r][c] instanceof ErrorValue) {
                    throw new FunctionException(((ErrorValue) x[r][c]).getCode());
                }
                if (y[r][c] instanceof ErrorValue) {
                    throw new FunctionException(((ErrorValue) y[r][c]).getCode());
                }
                // A pair is kept only when both cells are Double, which keeps xs and ys aligned.
                // With x = {1, "a", 3} and y = {4, 5, 6}, the result is xs = {1, 3} and ys = {4,
                // 6}.
                if (x[r][c] instanceof Double && y[r][c] instanceof Double) {
                    xs.add(x[r][c]);
                    ys.add(y[r][c]);
                }
            }
        }
        return new double[][] {toDoubles(xs), toDoubles(ys)};
    }

    /**
     * Formats 10 and 11: the numbers of the remaining arguments. With sumStyle only numbers in
     * references and arrays count; without it text there counts as 0 and logicals as 1 or 0.
     * An error stops with its code.
     */
    public static double[] aggregateArguments(Workbook workbook, int sheet, Object[] args, int from, int to, boolean sumStyle, FormulaFunction func) throws FunctionException {
        List numbers = new ArrayList();
        for (int i = from; i <= to; i++) {
            Object arg = args[i];
            // Arrays count as references here through isReference, so their text and logicals
            // follow the reference rules.
            if (isReference(arg)) {
                List values = new ArrayList();
                addValues(workbook, sheet, arg, values);
                for (int j = 0; j < values.size(); j++) {
                    Object value = values.get(j);
                    if (value instanceof Double || value instanceof ErrorValue) {
                        numbers.add(new Double(toDouble(false, false, value)));
                    } else if (!sumStyle && value != null) {
                        // Blanks are skipped in both modes. Without sumStyle, a logical becomes 1
                        // or 0 and any other value, such as text, becomes 0.
                        numbers.add(new Double((value instanceof Boolean) ? toDouble(false, false, value) : 0));
                    }
                }
            } else if (arg != null && !(arg instanceof MissingArgument)) {
                if (!sumStyle && arg instanceof String && !NUMBER.matcher(((String) arg).trim()).matches()) {
                    numbers.add(new Double(0));
                } else {
                    numbers.add(new Double(toDouble(false, false, arg)));
                }
            }
        }
        return toDoubles(numbers);
    }

    /** Format 12: as format 10, each number greater than 0. */
    public static double[] aggregatePositiveDoubles(Workbook workbook, int sheet, Object[] args, int from, int to, FormulaFunction func) throws FunctionException {
        // The test is strict, so a 0 anywhere fails with code 5. Empty input passes and returns an
        // empty array.
        double[] numbers = aggregateArguments(workbook, sheet, args, from, to, true, func);
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] <= 0) {
                throw new FunctionException((byte) 5);
            }
        }
        return numbers;
    }

    /** Format 13: as format 10, as whole numbers of at least 0. */
    public static int[] aggregatePositiveInts(Workbook workbook, int sheet, Object[] args, int from, int to, FormulaFunction func) throws FunctionException {
        // The sign test runs after truncation, so -0.5 becomes 0 and is accepted, while -1.2
        // becomes -1 and fails with code 5.
        int[] numbers = aggregateInts(workbook, sheet, args, from, to, func);
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] < 0) {
                throw new FunctionException((byte) 5);
            }
        }
        return numbers;
    }

    /** Format 17: as format 10, as whole numbers. */
    public static int[] aggregateInts(Workbook workbook, int sheet, Object[] args, int from, int to, FormulaFunction func) throws FunctionException {
        double[] numbers = aggregateArguments(workbook, sheet, args, from, to, true, func);
        int[] result = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // The cast truncates toward zero (2.9 gives 2, -2.9 gives -2). Values beyond the int
            // range clamp to Integer.MAX_VALUE or MIN_VALUE under Java's narrowing rule.
            result[i] = (int) numbers[i];
        }
        return result;
    }

    /** Format 18: the remaining arguments, each a single value, as numbers. */
    public static double[] aggregateSingleDoubles(Workbook workbook, int sheet, Object[] args, int from, int to, FormulaFunction func) throws FunctionException {
        // The slots run from to to inclusive, and an omitted argument leaves 0 in its slot.
        double[] result = new double[to - from + 1];
        for (int i = from; i <= to; i++) {
            if (!(args[i] instanceof MissingArgument)) {
                // Intersection is off, so a multi-cell range fails with ARGUMENT_INVALID rather
                // than picking a cell.
                result[i - from] = number(workbook, sheet, 0, 0, args[i], false);
            }
        }
        return result;
    }

    /** Format 15: text. */
    public static Object toStringArgument(Workbook workbook, int sheet, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // Numbers come out in toText's 15-digit form, and the text is not trimmed, unlike format
        // 22.
        return toText(false, singleValue(workbook, sheet, 0, 0, arg, false));
    }

    /** Format 16: a whole number, truncated, from a single cell. */
    public static Object toDefaultIntArgument(Workbook workbook, int sheet, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // The cast truncates toward 0, and intersection is off, so only single cells or scalars
        // are accepted.
        return new Integer((int) number(workbook, sheet, 0, 0, arg, false));
    }

    /** Format 19: a whole number, truncated; it may always be omitted. */
    public static Object toIntAsDefaultArgument(Workbook workbook, int sheet, int row, int col, Object arg, Object def, SheetInfo range) throws FunctionException {
        // The optional flag is fixed to true, so an omitted argument always yields def, or
        // ARGUMENT_INVALID when def is that marker.
        return toTruncatedIntArgument(workbook, sheet, row, col, arg, true, def, range);
    }

    /** Format 22: the text of a reference, read from a cell when given one. */
    public static Object toStringReference(Workbook workbook, int sheet, Object arg) throws FunctionException {
        // No omitted-argument check is made here. The text is trimmed so surrounding spaces do not
        // reach toReference.
        return toText(false, singleValue(workbook, sheet, 0, 0, arg, false)).trim();
    }

    /**
     * The reference a text names, such as B2, A1:C3 or 'My sheet'!A1, or in R1C1 style (a1 false)
     * R2C1 or R[1]C relative to (row, col); #REF! when the text names none.
     */
    public static Object toReference(Workbook workbook, String text, boolean a1, int row, int col) throws FunctionException {
        int refSheet = -1;
        // The last '!' marks the end of the sheet name, so a quoted name that itself contains '!'
        // still splits correctly.
        int bang = text.lastIndexOf('!');
        if (bang >= 0) {
            String name = text.substring(0, bang);
            if (name.length() > 1 && name.startsWith("'") && name.endsWith("'")) {
                // Outer quotes are removed and doubled quotes collapsed, so 'It''s'!A1 names sheet
                // It's with reference text A1. The length test keeps a lone quote from being
                // stripped to nothing.
                name = name.substring(1, name.length() - 1).replace("''", "'");
            }
            refSheet = workbook.getSheetIndex(name);
            if (refSheet < 0) {
                // An unknown sheet name throws code 3 before any parsing.
                throw new FunctionException((byte) 3);
            }
            text = text.substring(bang + 1);
        }
        SheetInfo range = new SheetInfo();
        try {
            int colon = text.indexOf(':');
            if (!a1) {
                // R1C1 text goes to the parser whole, colon included; only A1 text is split into
                // two corners here.
                SheetInfo.parseR1C1(range, row, col, text);
            } else if (colon >= 0) {
                SheetInfo.parse(range, row, col, text.substring(0, colon), text.substring(colon + 1), false);
            } else {
                SheetInfo.parse(range, row, col, text, false);
            }
        } catch (RuntimeException e) {
            // Any runtime failure inside the parsers is reported as code 3, the same code as an
            // unknown sheet.
            throw new FunctionException((byte) 3);
        }
        if (refSheet < 0) {
            // Without a sheet prefix, a plain SheetInfo is returned and callers read it on their
            // own sheet.
            return range;
        }
        // With a prefix, the parsed corners are rebuilt into a Ref3DInfo on the named sheet.
        return new Ref3DInfo(refSheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /** Format 23: a whole number, truncated toward 0. */
    public static Object toTruncatedIntArgument(Workbook workbook, int sheet, int row, int col, Object arg, boolean optional, Object def, SheetInfo range) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // The cast truncates toward 0: 2.9 gives 2 and -2.9 gives -2.
        return new Integer((int) number(workbook, sheet, row, col, arg, true));
    }

    /** Format 24: a whole number of at least 1, truncated. */
    public static Object toPositiveIntArgument(Workbook workbook, int sheet, int row, int col, Object arg, boolean optional, Object def, SheetInfo range) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // Truncation happens before the bound check, so 1.9 is accepted as 1 and 0.9 becomes 0 and
        // is rejected.
        int i = (int) number(workbook, sheet, row, col, arg, true);
        if (i < 1) {
            throw FormulaFunction.ARGUMENT_INVALID;
        }
        return new Integer(i);
    }

    /** Format 25: a reference, given directly or through a name. */
    public static Object toNameCellArgument(Workbook workbook, int sheet, Object arg, boolean optional, Object def) throws FunctionException {
        if (arg instanceof MissingArgument) {
            return defaultValue(optional, def);
        }
        // Only a list of exactly one area is unwrapped; a list of several areas falls through to
        // ARGUMENT_INVALID.
        if (arg instanceof RangeList && ((RangeList) arg).size() == 1) {
            return ((RangeList) arg).get(0);
        }
        if (arg instanceof SheetInfo) {
            return arg;
        }
        if (arg instanceof ErrorValue) {
            throw new FunctionException(((ErrorValue) arg).getCode());
        }
        throw FormulaFunction.ARGUMENT_INVALID;
    }

    /** The default of an omitted argument. */
    private static Object defaultValue(boolean optional, Object def) throws FunctionException {
        // Requiredness is checked first, so an omitted required argument reports ARGUMENT_MISSING
        // even when def is the invalid marker. The marker itself is recognised by identity.
        if (!optional) {
            throw FormulaFunction.ARGUMENT_MISSING;
        }
        if (def == FormulaFunction.ARGUMENT_INVALID) {
            throw FormulaFunction.ARGUMENT_INVALID;
        }
        return def;
    }

    private static boolean isReference(Object arg) {
        // Arrays count as references so that aggregation flattens them element by element instead
        // of converting them as one value.
        return arg instanceof SheetInfo || arg instanceof RangeList || arg instanceof Object[][] || arg instanceof double[][];
    }

    /**
     * The single value of an operand. A range of several cells gives, with intersect, the cell
     * in the row or column of (row, col) when the range is one column or one row wide that
     * covers it; otherwise #VALUE!.
     */
    private static Object singleValue(Workbook workbook, int sheet, int row, int col, Object arg, boolean intersect) throws FunctionException {
        if (arg instanceof RangeList) {
            RangeList list = (RangeList) arg;
            // Several areas cannot give one value. A single area is read on the list's sheet,
            // which replaces the caller's sheet.
            if (list.size() != 1) {
                throw FormulaFunction.ARGUMENT_INVALID;
            }
            sheet = list.getSheetIndex();
            arg = list.get(0);
        }
        if (arg instanceof SheetInfo) {
            SheetInfo range = (SheetInfo) arg;
            // Ref3DInfo extends SheetInfo, so a 3D reference enters this branch and only its first
            // sheet is used.
            if (arg instanceof Ref3DInfo) {
                sheet = ((Ref3DInfo) arg).getFirstSheet();
            }
            if (range.isSingleCell()) {
                return getCellValue(workbook, sheet, range.getFirstRow(), range.getFirstCol());
            }
            // Implicit intersection: A1:A10 queried for row 4 reads column A at row 4. The
            // one-column case is tried before the one-row case, and a range matching neither
            // throws.
            if (intersect && range.getColCount() == 1 && range.containsRow(row)) {
                return getCellValue(workbook, sheet, row, range.getFirstCol());
            }
            if (intersect && range.getRowCount() == 1 && range.containsCol(col)) {
                return getCellValue(workbook, sheet, range.getFirstRow(), col);
            }
            throw FormulaFunction.ARGUMENT_INVALID;
        }
        if (arg instanceof Object[][]) {
            // Only the top-left element is taken, with no size check, and it is normalised like a
            // stored cell value.
            return toCellValue(workbook, ((Object[][]) arg)[0][0]);
        }
        if (arg instanceof double[][]) {
            return new Double(((double[][]) arg)[0][0]);
        }
        return arg;
    }

    /** The number of a single-value operand. */
    private static double number(Workbook workbook, int sheet, int row, int col, Object arg, boolean intersect) throws FunctionException {
        return toDouble(false, false, singleValue(workbook, sheet, row, col, arg, intersect));
    }

    /** The values of an operand as rows of columns. */
    public static Object[][] grid(Workbook workbook, int sheet, Object arg) throws FunctionException {
        // A single-area list is unwrapped onto its own sheet. A list of several areas is left as
        // is and is rejected below.
        if (arg instanceof RangeList && ((RangeList) arg).size() == 1) {
            sheet = ((RangeList) arg).getSheetIndex();
            arg = ((RangeList) arg).get(0);
        }
        if (arg instanceof SheetInfo) {
            if (arg instanceof Ref3DInfo) {
                sheet = ((Ref3DInfo) arg).getFirstSheet();
            }
            // getRangeValue gives a bare value for one cell, which the final line wraps into 1x1.
            arg = getRangeValue(workbook, sheet, (SheetInfo) arg);
        } else if (arg instanceof double[][]) {
            arg = toObjectArray((double[][]) arg);
        } else if (arg instanceof RangeList || arg instanceof MissingArgument) {
            throw FormulaFunction.ARGUMENT_INVALID;
        }
        if (arg instanceof Object[][]) {
            // A caller's Object[][] is returned itself, not copied, so changes to the result reach
            // the operand.
            return (Object[][]) arg;
        }
        // Any remaining scalar is wrapped, so 5 becomes {{5}} and a blank cell becomes {{null}}.
        return new Object[][] {{arg}};
    }

    /** Adds the values of a reference (every sheet of a 3D one), a list or an array. */
    public static void addValues(Workbook workbook, int sheet, Object arg, List values) {
        // Values are appended row by row, left to right. Lists contribute their areas in order,
        // each read on the list's sheet.
        if (arg instanceof RangeList) {
            RangeList list = (RangeList) arg;
            for (int i = 0; i < list.size(); i++) {
                addValues(workbook, list.getSheetIndex(), list.get(i), values);
            }
            return;
        }
        // This test must precede the SheetInfo test, because Ref3DInfo is a SheetInfo. In the
        // other order, a 3D reference would be read only on the caller's sheet.
        if (arg instanceof Ref3DInfo) {
            Ref3DInfo ref = (Ref3DInfo) arg;
            for (int s = ref.getFirstSheet(); s <= ref.getLastSheet(); s++) {
                // The same rectangle is read on each sheet from first to last. Its value, a bare
                // scalar or an Object[][], is added recursively.
                addValues(workbook, s, getRangeValue(workbook, s, ref), values);
            }
            return;
        }
        if (arg instanceof SheetInfo) {
            arg = getRangeValue(workbook, sheet, (SheetInfo) arg);
        } else if (arg instanceof double[][]) {
            arg = toObjectArray((double[][]) arg);
        }
        if (arg instanceof Object[][]) {
            Object[][] array = (Object[][]) arg;
            for (int r = 0; r < array.length; r++) {
                for (int c = 0; c < array[r].length; c++) {
                    values.add(array[r][c]);
                }
            }
        } else {
            // Scalars and blank cells (null) are added as single entries, and callers decide
            // whether null counts.
            values.add(arg);
        }
    }

    private static double[] toDoubles(List numbers) {
        double[] result = new double[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            // The cast needs every element to be a Double; every caller in this class adds only
            // Doubles.
            result[i] = ((Double) numbers.get(i)).doubleValue();
        }
        return result;
    }
}
