/*
 * collect turns each call argument into one flat row of values and stores the rows in result,
 * which getResult returns until the next collect overwrites it. Each argument is first gathered by
 * ValueUtil.addValues. A logical or text given directly then has its first entry turned into a
 * number. Nested arrays are then flattened and nulls dropped. A left-out argument gives an empty
 * row.
 */
package com.tf.calc.doc.func;

import java.util.ArrayList;
import java.util.List;

import com.tf.calc.base.formula.MissingArgument;
import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.util.ValueUtil;

/**
 * Gathers the values of all the arguments of a call, one row per argument: a value as given, a
 * reference or array as its non-blank cells.
 */
public class ArgumentCollector {

    private Workbook workbook;

    /** The values of the last call. */
    private Object[][] result;

    /**
     * The options and mask change nothing here: every collector gathers the same values.
     */
    public ArgumentCollector(Workbook workbook, int options, int mask) {
        this.workbook = workbook;
    }

    /** Nothing here depends on it. */
    public void setEnabled(boolean enabled) {
    }

    /**
     * Gathers the values of the arguments.
     *
     * @param sheet the sheet of plain references
     * @param args
     */
    public void collect(int sheet, Object[] args) throws FunctionException {
        result = new Object[args.length][];
        for (int i = 0; i < args.length; i++) {
            List cells = new ArrayList();
            if (!(args[i] instanceof MissingArgument)) {
                ValueUtil.addValues(workbook, sheet, args[i], cells);
            }
            // A logical or a number as text given directly is a number.
            if (args[i] instanceof Boolean || args[i] instanceof String) {
                try {
                    // Replaces the first gathered entry with its number; when the conversion
                    // throws, the entry keeps its text.
                    cells.set(0, new Double(ValueUtil.toDouble(false, false, args[i])));
                } catch (FunctionException e) {
                    // other text stays text
                }
            }
            List values = new ArrayList();
            for (int j = 0; j < cells.size(); j++) {
                addAll(values, cells.get(j));
            }
            result[i] = values.toArray();
        }
    }

    /**
     * Walks nested arrays row by row and recurses into cells that are arrays themselves, skipping
     * nulls; e.g. {{1, null}, {"a", 2}} adds 1, "a", 2 in that order.
     */
    private static void addAll(List values, Object value) {
        if (value instanceof Object[][]) {
            Object[][] array = (Object[][]) value;
            for (int r = 0; r < array.length; r++) {
                for (int c = 0; c < array[r].length; c++) {
                    addAll(values, array[r][c]);
                }
            }
        } else if (value != null) {
            values.add(value);
        }
    }

    /** The values of the last call, one row per argument. */
    public Object getResult() {
        return result;
    }
}
