/*
 * Extends FormulaFunction with one more fixed setting, a number format index for the result cell.
 * The constructor sets the index once and getFormatIndex reads it; e.g. FunctionTable gives DATE
 * 14 and TIME 18.
 */
package com.tf.calc.doc.func;

/**
 * A function whose result cell takes a number format of its own, such as a date.
 */
public abstract class FormattedFunction extends FormulaFunction {

    /** The built-in number format index for the result cell. */
    private int formatIndex;

    protected FormattedFunction(String name, int index, int minArgs, int maxArgs, int[] formats,
            int[] paramTypes, int returnType, Object[] defaults, int formatIndex) {
        super(name, index, minArgs, maxArgs, formats, paramTypes, returnType, defaults);
        this.formatIndex = formatIndex;
    }

    public int getFormatIndex() {
        return formatIndex;
    }
}
