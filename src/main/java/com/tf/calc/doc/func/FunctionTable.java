/*
 * Builds a fixed set of worksheet functions once, when the class is loaded, as anonymous
 * FormulaFunction subclasses. Each is registered in two lookups: an array by standard index and a
 * map by upper-case name. Each evaluate gets its arguments already converted according to the
 * format codes it declares, so its casts depend on those codes matching. The shared helpers sum,
 * average, extreme, numbers and round compute the common parts. The static methods at the end
 * answer lookups by index or by name, and the alternate name maps to function 13.
 */
package com.tf.calc.doc.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.util.ValueUtil;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * The function table: the functions by standard index and by name.
 *
 * Argument format codes are those FormulaEvaluator.prepareArguments converts; parameter and
 * return types are 0 = reference, 1 = value, 2 = array.
 */
public class FunctionTable {

    /** The second name of function 13, the currency text function, written under Korean. */
    private static final String ALTERNATE_NAME = "WON";

    /**
     * Sized one past the largest registered standard index, 344 for SUBTOTAL; registering a higher
     * index would make add throw.
     */
    private static final FormulaFunction[] BY_INDEX = new FormulaFunction[345];
    /**
     * Keyed by upper-case name; registering a second function under the same name replaces the
     * first.
     */
    private static final Map<String, FormulaFunction> BY_NAME = new HashMap<String, FormulaFunction>();

    private static final Object NO_DEFAULT = FormulaFunction.ARGUMENT_INVALID;
    /**
     * Its only entry repeats, so every argument of a function using it is a reference parameter.
     */
    private static final int[] REF = {0};
    /** One entry per parameter: array formulas size their result by the entries that are 1. */
    private static final int[] VAL = {1, 1, 1};

    static {
        // evaluate reads only args[0], as one double array, so format 10 must deliver the numbers
        // of all arguments together in that array.
        add(new FormulaFunction("SUM", 4, 1, 30, new int[] {10}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                return new Double(sum((double[]) args[0]));
            }
        });
        add(new FormulaFunction("AVERAGE", 5, 1, 30, new int[] {10}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                return new Double(average((double[]) args[0]));
            }
        });
        // The collectors hand over the values of each argument, one row per argument.
        add(new FormulaFunction("COUNTA", 169, 1, 30, new int[] {27}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                int count = 0;
                // Whatever the rows hold counts, whatever its type, so text, logicals and errors
                // all add one each.
                for (Object[] values : (Object[][]) args[0]) {
                    count += values.length;
                }
                return new Double(count);
            }
        });
        add(new FormulaFunction("MIN", 6, 1, 30, new int[] {10}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                return new Double(extreme((double[]) args[0], false));
            }
        });
        add(new FormulaFunction("MAX", 7, 1, 30, new int[] {10}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                return new Double(extreme((double[]) args[0], true));
            }
        });
        add(new FormulaFunction("COUNT", 0, 1, 30, new int[] {27}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                // Only Double entries of the rows are kept, so text and logicals add nothing to
                // the count.
                return new Double(numbers((Object[][]) args[0], 0).length);
            }
        });
        add(new FormulaFunction("SUBTOTAL", 344, 2, 30, new int[] {26}, new int[] {1, 0}, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                Object[][] values = (Object[][]) args[0];
                // Row 0 holds the function number argument, and it must hold exactly one value;
                // e.g. a two-cell range given there is rejected.
                if (values[0].length != 1) {
                    throw ARGUMENT_INVALID;
                }
                // 101..111 are the same functions, skipping hidden rows, which this model has not.
                int kind = (int) ValueUtil.toDouble(false, false, values[0][0]) % 100;
                // An error among the values is the result, but for the two counts.
                int all = 0;
                // all counts every value from row 1 on, whatever its type; kind 3 returns this
                // count.
                for (int i = 1; i < values.length; i++) {
                    all += values[i].length;
                    for (int j = 0; j < values[i].length; j++) {
                        if (values[i][j] instanceof ErrorValue && kind != 2 && kind != 3) {
                            throw new FunctionException(((ErrorValue) values[i][j]).getCode());
                        }
                    }
                }
                double[] numbers = numbers(values, 1);
                int n = numbers.length;
                double sum = sum(numbers);
                double squares = 0;
                for (int i = 0; i < n; i++) {
                    // Sum of squared deviations from the mean. E.g. numbers 2 and 4 give mean 3
                    // and squares 2, so kind 10 yields 2, kind 11 yields 1, kind 7 yields about
                    // 1.414 and kind 8 yields 1.
                    squares += (numbers[i] - sum / n) * (numbers[i] - sum / n);
                }
                switch (kind) {
                case 1:
                    return new Double(average(numbers));
                case 2:
                    return new Double(n);
                case 3:
                    return new Double(all);
                case 4:
                case 5:
                    return new Double(extreme(numbers, kind == 4));
                case 6:
                    // A product over no numbers is 0 here, not 1.
                    double product = n == 0 ? 0 : 1;
                    for (int i = 0; i < n; i++) {
                        product *= numbers[i];
                    }
                    return new Double(product);
                case 7:
                case 10:
                    // The same code that average throws for no values.
                    if (n < 2) throw new FunctionException((byte) 1);
                    return new Double(kind == 7 ? Math.sqrt(squares / (n - 1)) : squares / (n - 1));
                case 8:
                case 11:
                    if (n < 1) throw new FunctionException((byte) 1);
                    return new Double(kind == 8 ? Math.sqrt(squares / n) : squares / n);
                case 9:
                    return new Double(sum);
                default:
                    throw ARGUMENT_INVALID;
                }
            }
        });
        // Both branches are evaluated before the call, so they are taken as given.
        add(new FormulaFunction("IF", 1, 2, 3, new int[] {7, 4, 4}, new int[] {1, 0, 0}, 0, new Object[] {NO_DEFAULT, new Double(0), new Double(0)}) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                // args[0] must already be a Boolean; a two-argument call whose condition is false
                // gives FALSE.
                if (((Boolean) args[0]).booleanValue()) {
                    return args[1];
                }
                return (args.length > 2) ? args[2] : Boolean.FALSE;
            }
        });
        add(new FormulaFunction("CHOOSE", 100, 2, 30, new int[] {3, 4}, new int[] {1, 0}, 0, new Object[] {NO_DEFAULT, new Double(0)}) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                int choice = ((Integer) args[0]).intValue();
                // args[0] is the index and the rest are the choices, so valid indexes run from 1
                // to args.length - 1; e.g. CHOOSE(2, "a", "b") has three args and returns args[2],
                // "b".
                if (choice < 1 || choice >= args.length) {
                    throw ARGUMENT_INVALID;
                }
                return args[choice];
            }
        });
        add(new FormulaFunction("ABS", 24, 1, 1, new int[] {1}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                return new Double(Math.abs(((Double) args[0]).doubleValue()));
            }
        });
        add(new FormulaFunction("ROUND", 27, 2, 2, new int[] {1, 23}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                // For example, a negative digit count rounds to tens or hundreds: 1250 with -2
                // gives 1300.
                return new Double(round(((Double) args[0]).doubleValue(), ((Integer) args[1]).intValue()).doubleValue());
            }
        });
        add(new FormulaFunction("LEN", 32, 1, 1, new int[] {15}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                return new Double(((String) args[0]).length());
            }
        });
        add(new FormulaFunction("LEFT", 115, 1, 2, new int[] {15, 2}, VAL, 1, new Object[] {NO_DEFAULT, new Integer(1)}) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                String text = (String) args[0];
                // The count defaults to 1, and a count past the end takes the whole text; e.g.
                // LEFT("abc", 10) is "abc".
                int count = (args.length > 1) ? ((Integer) args[1]).intValue() : 1;
                return text.substring(0, Math.min(count, text.length()));
            }
        });
        add(new FormulaFunction("MID", 31, 3, 3, new int[] {15, 24, 23}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                String text = (String) args[0];
                // Turns the 1-based position into a string index.
                int start = ((Integer) args[1]).intValue() - 1;
                int count = ((Integer) args[2]).intValue();
                if (count < 0) {
                    throw ARGUMENT_INVALID;
                }
                if (start >= text.length()) {
                    return "";
                }
                // The long sum keeps a huge count from overflowing int; e.g. position 1 with count
                // Integer.MAX_VALUE is clipped to the text length.
                return text.substring(start, (int) Math.min((long) start + count, text.length()));
            }
        });
        add(new FormulaFunction("DOLLAR", 13, 1, 2, new int[] {1, 16}, VAL, 1, new Object[] {NO_DEFAULT, new Integer(2)}) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                int decimals = (args.length > 1) ? ((Integer) args[1]).intValue() : 2;
                BigDecimal value = round(((Double) args[0]).doubleValue(), decimals);
                // Two decimals build "$#,##0.00". Zero or negative decimals leave "$#,##0", and
                // the rounding has already cleared those digits; e.g. 1234.5 with -2 shows
                // "$1,200".
                StringBuffer pattern = new StringBuffer("$#,##0");
                for (int i = 0; i < decimals; i++) {
                    pattern.append(i == 0 ? ".0" : "0");
                }
                String positive = pattern.toString();
                // The second pattern puts negatives in parentheses without a minus sign, and the
                // US symbols fix the comma and period whatever the default locale is.
                return new DecimalFormat(positive + ";(" + positive + ")", new DecimalFormatSymbols(Locale.US)).format(value);
            }
        });
        add(new FormulaFunction("ISERROR", 3, 1, 1, new int[] {0}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                return Boolean.valueOf(args[0] instanceof ErrorValue);
            }
        });
        // The argument comes unconverted: a reference is looked at, a value read from an array
        // formula's cell is blank when null.
        add(new FormulaFunction("ISBLANK", 129, 1, 1, new int[] {5}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                Object arg = args[0];
                if (arg instanceof SheetInfo) {
                    SheetInfo range = (SheetInfo) arg;
                    // Only the top-left cell of the reference is tested: on the first sheet of a
                    // 3D reference, otherwise on the formula's own sheet.
                    int refSheet = (arg instanceof Ref3DInfo) ? ((Ref3DInfo) arg).getFirstSheet() : sheet;
                    arg = ValueUtil.getCellValue(workbook, refSheet, range.getFirstRow(), range.getFirstCol());
                }
                return Boolean.valueOf(arg == null);
            }
        });
        add(new FormulaFunction("INDEX", 29, 2, 4, new int[] {20, 19}, new int[] {0, 1}, 0, new Object[] {NO_DEFAULT, new Integer(0), new Integer(0), new Integer(1)}) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                Object array = args[0];
                int r = ((Integer) args[1]).intValue();
                int c = (args.length > 2) ? ((Integer) args[2]).intValue() : 0;
                if (array instanceof SheetInfo) {
                    SheetInfo range = (SheetInfo) array;
                    int rows = range.getRowCount();
                    int cols = range.getColCount();
                    // A single row takes its one number as the column.
                    if (args.length == 2 && rows == 1) {
                        c = r;
                        r = 1;
                    }
                    // An index of 0 picks a whole row or column; e.g. on a 3-row, 2-column range,
                    // r 2 with c 0 gives row 2 across both columns.
                    if (r < 0 || r > rows || c < 0 || c > cols) {
                        throw new FunctionException((byte) 3);
                    }
                    int r1 = (r == 0) ? range.getFirstRow() : range.getFirstRow() + r - 1;
                    int r2 = (r == 0) ? range.getLastRow() : r1;
                    int c1 = (c == 0) ? range.getFirstCol() : range.getFirstCol() + c - 1;
                    int c2 = (c == 0) ? range.getLastCol() : c1;
                    // A 3D reference keeps its sheet span and external sheet index. The result
                    // here is a reference, not a value.
                    if (array instanceof Ref3DInfo) {
                        Ref3DInfo ref = (Ref3DInfo) array;
                        Ref3DInfo cell = new Ref3DInfo(ref.getFirstSheet(), r1, c1, r2, c2);
                        cell.setLastSheet(ref.getLastSheet());
                        cell.setExternSheetIndex(ref.getExternSheetIndex());
                        return cell;
                    }
                    return new SheetInfo(r1, c1, r2, c2);
                }
                if (array instanceof double[][]) {
                    array = ValueUtil.toObjectArray((double[][]) array);
                }
                if (array instanceof Object[][]) {
                    Object[][] values = (Object[][]) array;
                    if (args.length == 2 && values.length == 1) {
                        c = r;
                        r = 1;
                    }
                    // An array needs a row of at least 1, and column 0 is allowed only for a
                    // single-column array, where it reads column 1.
                    if (r < 1 || r > values.length || c < 0 || c > values[0].length || (c == 0 && values[0].length > 1)) {
                        throw new FunctionException((byte) 3);
                    }
                    return values[r - 1][(c == 0) ? 0 : c - 1];
                }
                // A single value acts as a 1-by-1 array, so only rows and columns 0 or 1 pass.
                if (r > 1 || c > 1) {
                    throw new FunctionException((byte) 3);
                }
                return array;
            }
        });
        add(new FormulaFunction("ROW", 8, 0, 1, new int[] {25}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                if (args.length == 0) {
                    // row is 0-based here and the result is 1-based, so a formula in the first row
                    // gives 1.
                    return new Double(row + 1);
                }
                return new Double(((SheetInfo) args[0]).getFirstRow() + 1);
            }
        });
        // Serial numbers count days from 1900-01-01 as 1 and keep the 1900-02-29 the format
        // has always had.
        add(new FormattedFunction("DATE", 65, 3, 3, new int[] {18}, VAL, 1, null, 14) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                double[] values = (double[]) args[0];
                int year = (int) values[0];
                // Years below 1900 count from 1900; e.g. 99 gives 1999 and 0 gives 1900.
                if (year < 1900) {
                    year += 1900;
                }
                Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                date.clear();
                date.set(year, 0, 1);
                // Months outside 1 to 12 roll into other years; e.g. month 14 of 2000 is February
                // 2001, and month 0 is the previous December.
                date.add(Calendar.MONTH, (int) values[1] - 1);
                // Whole days since day 0 in UTC, so no daylight-saving hour disturbs the division.
                long days = (date.getTimeInMillis() - Date1899.MILLIS) / 86400000L;
                // Before 1900-03-01 the plain count is one above the serial number. E.g.
                // 1900-01-01 is 2 days after day 0 and becomes 1, while 1900-03-01 is 61 and stays
                // 61. Because the day is added after this step, February 29 of 1900 lands on 60.
                if (days < 61) {
                    days--;
                }
                // For example, DATE(1900, 1, 61) gives 1 + 60 = 61, which is March 1.
                days += (int) values[2] - 1;
                if (days < 0 || year > 9999) {
                    throw new FunctionException((byte) 5);
                }
                return new Double(days);
            }
        });
        add(new FormattedFunction("TIME", 66, 3, 3, new int[] {18}, VAL, 1, null, 18) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                double[] values = (double[]) args[0];
                // Each part is truncated before the parts are added, and the total wraps at one
                // day. E.g. 25:00:00 is 90000 seconds, which wraps to 3600, about 0.0417; 12:00:00
                // gives 0.5.
                long seconds = (long) values[0] * 3600L + (long) values[1] * 60L + (long) values[2];
                if (seconds < 0) {
                    throw new FunctionException((byte) 5);
                }
                return new Double((seconds % 86400) / 86400.0);
            }
        });
        // The reference text comes from the argument conversion; the second argument tells its
        // style: A1 when TRUE or left out, R1C1 (relative to this cell) when FALSE.
        add(new FormulaFunction("INDIRECT", 148, 1, 2, new int[] {22, 7}, VAL, 0, new Object[] {NO_DEFAULT, Boolean.TRUE}) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                boolean a1 = args.length < 2 || ((Boolean) args[1]).booleanValue();
                return ValueUtil.toReference(workbook, (String) args[0], a1, row, col);
            }

            // The cells the text names can change without any argument of this call changing.
            public boolean isVolatile() {
                return true;
            }
        });
        // Returns an array: the rows of its argument's values as columns.
        add(new FormulaFunction("TRANSPOSE", 83, 1, 1, new int[] {4}, new int[] {2}, 2, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                Object[][] values = ValueUtil.grid(workbook, sheet, args[0]);
                // Sized by the first row's length, so the grid needs at least one row and every
                // row of that length; e.g. a 2-by-3 grid becomes 3-by-2.
                Object[][] result = new Object[values[0].length][values.length];
                for (int i = 0; i < values.length; i++) {
                    for (int j = 0; j < values[i].length; j++) {
                        result[j][i] = values[i][j];
                    }
                }
                return result;
            }
        });
        add(new FormulaFunction("SUMXMY2", 303, 2, 2, new int[] {9}, new int[] {2}, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                double[] x = (double[]) args[0];
                double[] y = (double[]) args[1];
                double sum = 0;
                // Values are paired by position over x's length, so y must be at least as long as
                // x.
                for (int i = 0; i < x.length; i++) {
                    sum += (x[i] - y[i]) * (x[i] - y[i]);
                }
                return new Double(sum);
            }
        });
        add(new FormulaFunction("GEOMEAN", 319, 1, 30, new int[] {12}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                double[] values = (double[]) args[0];
                if (values.length == 0) {
                    throw new FunctionException((byte) 5);
                }
                double logs = 0;
                for (int i = 0; i < values.length; i++) {
                    // Averaging logarithms avoids an overflowing product; e.g. 2 and 8 give (ln 2
                    // + ln 8) / 2 = ln 4, so the result is 4.
                    logs += Math.log(values[i]);
                }
                return new Double(Math.exp(logs / values.length));
            }
        });
        add(new FormulaFunction("COMBIN", 276, 2, 2, new int[] {17}, VAL, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) throws FunctionException {
                int[] values = (int[]) args[0];
                int n = values[0];
                int k = values[1];
                if (n < 0 || k < 0 || k > n) {
                    throw new FunctionException((byte) 5);
                }
                double result = 1;
                // Multiplies and divides in turn over the smaller of k and n - k; e.g. n 5 and k 2
                // give 5 / 1 = 5, then 5 * 4 / 2 = 10. rint then drops any floating-point drift.
                for (int i = 1; i <= Math.min(k, n - k); i++) {
                    result = result * (n - i + 1) / i;
                }
                return new Double(Math.rint(result));
            }
        });
        // An add-in function: it has no standard index and is called through an external name.
        add(new FormulaFunction("GCD", -1, 1, 30, new int[] {13}, REF, 1, null) {
            public Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col) {
                int[] values = (int[]) args[0];
                // Starting from 0 works because the loop gives gcd(0, b) = b; e.g. 12 and 18 give
                // 12, then 6.
                int gcd = 0;
                for (int i = 0; i < values.length; i++) {
                    int a = gcd;
                    int b = values[i];
                    while (b != 0) {
                        int t = a % b;
                        a = b;
                        b = t;
                    }
                    gcd = a;
                }
                return new Double(gcd);
            }
        });
    }

    /** 1899-12-30, day 0 of the serial numbers after 1900-02-28. */
    private static class Date1899 {
        /**
         * Computed when DATE first reads it, in UTC like the dates it is subtracted from.
         */
        static final long MILLIS;
        static {
            Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            date.clear();
            date.set(1899, 11, 30);
            MILLIS = date.getTimeInMillis();
        }
    }

    private static void add(FormulaFunction func) {
        // Add-in functions, with index -1, are reachable only by name.
        if (func.getIndex() >= 0) {
            BY_INDEX[func.getIndex()] = func;
        }
        BY_NAME.put(func.getName(), func);
    }

    /** The largest (max) or smallest of the values, 0 for none. */
    private static double extreme(double[] values, boolean max) {
        // Seeded with the first value, so all-negative values work; an empty array gives 0, e.g.
        // MAX over no numbers is 0.
        double m = values.length == 0 ? 0 : values[0];
        for (int i = 1; i < values.length; i++) {
            m = max ? Math.max(m, values[i]) : Math.min(m, values[i]);
        }
        return m;
    }

    private static double sum(double[] values) {
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return sum;
    }

    /** #DIV/0! for no values. */
    private static double average(double[] values) throws FunctionException {
        if (values.length == 0) {
            throw new FunctionException((byte) 1);
        }
        return sum(values) / values.length;
    }

    /** The numbers among the values of the collected arguments from the one at from on. */
    private static double[] numbers(Object[][] args, int from) {
        List<Double> numbers = new ArrayList<Double>();
        for (int i = from; i < args.length; i++) {
            for (int j = 0; j < args[i].length; j++) {
                // Only Double entries are taken; text, logicals and errors are skipped.
                if (args[i][j] instanceof Double) {
                    numbers.add((Double) args[i][j]);
                }
            }
        }
        double[] result = new double[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = numbers.get(i).doubleValue();
        }
        return result;
    }

    /** Rounds half away from zero; negative digits round left of the decimal point. */
    private static BigDecimal round(double value, int digits) {
        // Double.toString gives the shortest decimal text, so 2.675 rounds up to 2.68 instead of
        // rounding its slightly lower binary value down.
        return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP);
    }

    /**
     * Returns the function of a standard index, or null.
     *
     * @param index
     */
    public static FormulaFunction getFunction(int index) {
        // An index out of range gives null instead of throwing.
        if (index < 0 || index >= BY_INDEX.length) {
            return null;
        }
        return BY_INDEX[index];
    }

    /**
     * Returns the function of a name, in any case; the alternate name gives function 13.
     *
     * @param name
     */
    public static FormulaFunction getFunction(String name) {
        // The alternate name is tested first, ignoring case, so it never reaches the map.
        if (isAnalysisFunction(name)) {
            return BY_INDEX[13];
        }
        // Upper-casing with the English locale makes the lookup the same under every default
        // locale.
        return BY_NAME.get(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Returns the standard index of a function name, or -1 for an unknown name, an add-in
     * function or the alternate name.
     *
     * @param name
     */
    public static int getFunctionIndex(String name) {
        FormulaFunction func = BY_NAME.get(name.toUpperCase(Locale.ENGLISH));
        return (func == null) ? -1 : func.getIndex();
    }

    /**
     * Tells whether the name is the alternate name, which stands for function 13.
     *
     * @param name
     */
    public static boolean isAnalysisFunction(String name) {
        return ALTERNATE_NAME.equalsIgnoreCase(name);
    }

    /**
     * Tells whether a function has this standard index.
     *
     * @param index
     */
    public static boolean isDefined(int index) {
        return getFunction(index) != null;
    }

    /**
     * Returns the name of a standard index, or null.
     *
     * @param index
     */
    public static String getName(int index) {
        FormulaFunction func = getFunction(index);
        return (func == null) ? null : func.getName();
    }

    /** The name function 13 is written with: the alternate name where the default locale's language is Korean. */
    public static String getAlternateName() {
        // Under any other language this is the registered name of index 13, DOLLAR.
        return Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage()) ? ALTERNATE_NAME : getName(13);
    }

    /**
     * Returns the argument count of a fixed-argument function index, or -1 if there is none.
     *
     * @param index
     */
    public static int getDefaultArgCount(int index) {
        FormulaFunction func = getFunction(index);
        // This is minArgs for any function, so a function with a variable count gives its minimum;
        // e.g. SUM gives 1.
        return (func == null) ? -1 : func.getMinArgs();
    }

    /** The names of all functions. */
    public static List<String> getNames() {
        // A fresh copy in no fixed order; it includes add-in names such as GCD but not the
        // alternate name.
        return new ArrayList<String>(BY_NAME.keySet());
    }
}
