package com.tf.calc.doc.func;

import java.util.ArrayList;
import java.util.List;

import com.tf.calc.base.formula.MissingArgument;
import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.util.ValueUtil;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * Gathers the values of all the arguments of a call, one row per argument: a value as given, a
 * reference or array as its non-blank cells.
 */
public class ArgumentCollector {

    private Workbook workbook;

    /** Options of the collector, kept as given. */
    private int options;
    private int mask;
    private boolean enabled = true;

    /** The values of the last call. */
    private Object[][] result;

    public ArgumentCollector(Workbook workbook, int options, int mask) {
        this.workbook = workbook;
        this.options = options;
        this.mask = mask;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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
            Object arg = args[i];
            List values = new ArrayList();
            if (arg instanceof RangeList) {
                RangeList list = (RangeList) arg;
                for (int j = 0; j < list.size(); j++) {
                    addAll(values, ValueUtil.getRangeValue(workbook, list.getSheetIndex(), list.get(j)));
                }
            } else if (arg instanceof Ref3DInfo) {
                Ref3DInfo ref = (Ref3DInfo) arg;
                for (int s = ref.getFirstSheet(); s <= ref.getLastSheet(); s++) {
                    addAll(values, ValueUtil.getRangeValue(workbook, s, ref));
                }
            } else if (arg instanceof SheetInfo) {
                addAll(values, ValueUtil.getRangeValue(workbook, sheet, (SheetInfo) arg));
            } else if (arg instanceof double[][]) {
                addAll(values, ValueUtil.toObjectArray((double[][]) arg));
            } else if (!(arg instanceof MissingArgument)) {
                addAll(values, arg);
            }
            result[i] = values.toArray();
        }
    }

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
