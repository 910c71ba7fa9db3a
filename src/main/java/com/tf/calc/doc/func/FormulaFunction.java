/*
 * Describes one worksheet function for the function table and the evaluator. The constructor fixes
 * the name, index, argument counts, per-argument format codes, parameter types and defaults, and
 * each subclass supplies evaluate. The per-argument getters clamp their index to the last array
 * entry, so a short array covers any number of arguments. The two shared exception instances are
 * thrown as errors and are also compared by identity as markers.
 */
package com.tf.calc.doc.func;

import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.Workbook;

/**
 * A worksheet function: its name, standard index, argument counts, how each argument is
 * converted before the call, and the computation itself.
 *
 * Parameter and return types: 0 = reference, 1 = value, 2 = array. A value parameter is read
 * cell by cell when the function is called in an array formula.
 */
public abstract class FormulaFunction {

    /** A wrong argument; also the marker of an argument that has no default. */
    public static final FunctionException ARGUMENT_INVALID = new FunctionException((byte) 2);

    /** A required argument that was left out. */
    public static final FunctionException ARGUMENT_MISSING = new FunctionException((byte) 6);

    private String name;
    private int index;
    private int minArgs;
    private int maxArgs;
    /** Argument format codes (see FormulaEvaluator.prepareArguments); the last one repeats. */
    private int[] formats;
    /** Parameter types; the last one repeats. */
    private int[] paramTypes;
    private int returnType;
    /** Defaults of omitted arguments, ARGUMENT_INVALID for none; the last one repeats. */
    private Object[] defaults;

    /**
     * @param name
     * @param index the standard function index, -1 for an add-in function
     * @param minArgs
     * @param maxArgs
     * @param formats
     * @param paramTypes
     * @param returnType
     * @param defaults null when no argument has a default
     */
    protected FormulaFunction(String name, int index, int minArgs, int maxArgs, int[] formats,
            int[] paramTypes, int returnType, Object[] defaults) {
        // The arrays are kept as given, not copied, so a later change to one shows through every
        // getter.
        this.name = name;
        this.index = index;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.formats = formats;
        this.paramTypes = paramTypes;
        this.returnType = returnType;
        this.defaults = defaults;
    }

    /**
     * Computes the function on the converted arguments.
     */
    public abstract Object evaluate(Workbook workbook, Object[] args, int sheet, int row, int col)
            throws FunctionException;

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getMinArgs() {
        return minArgs;
    }

    public int getMaxArgs() {
        return maxArgs;
    }

    /** A function with a fixed argument count is written as a Func token, others as FuncVar. */
    public boolean hasFixedArgs() {
        return minArgs == maxArgs;
    }

    public int getArgumentFormat(int formatIndex) {
        // For example, SUM's formats {10} give 10 for argument 0 and for argument 29 alike.
        return formats[Math.min(formatIndex, formats.length - 1)];
    }

    /**
     * Kind 1 lets an argument before the required count take its default.
     */
    public int getArgumentKind(int argIndex) {
        // For example, IF has minArgs 2 and defaults {NO_DEFAULT, 0, 0}, so argument 0 is kind 0,
        // argument 1 is kind 1, and argument 2 is kind 0 because it is past minArgs.
        return (argIndex < minArgs && getDefaultArgument(argIndex) != ARGUMENT_INVALID) ? 1 : 0;
    }

    public Object getDefaultArgument(int argIndex) {
        if (defaults == null) {
            return ARGUMENT_INVALID;
        }
        // Clamped like the formats; e.g. INDEX's four defaults answer argument 3, and any argument
        // after it, with 1.
        return defaults[Math.min(argIndex, defaults.length - 1)];
    }

    public int getParamType(int i) {
        return paramTypes[Math.min(i, paramTypes.length - 1)];
    }

    public int[] getParameterTypes() {
        return paramTypes;
    }

    public int getReturnType() {
        return returnType;
    }

    /** A function with a value parameter is lifted over the cells of an array formula. */
    public boolean isArraySupported() {
        // One value entry anywhere is enough; e.g. INDEX's types {0, 1} qualify it, while SUM's
        // {0} do not.
        for (int i = 0; i < paramTypes.length; i++) {
            if (paramTypes[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /** Whether the function returns an array. */
    public boolean isArray() {
        return returnType == 2;
    }

    /** An add-in function, called through an external name. */
    public boolean isExternal() {
        return index == -1;
    }

    /** A function whose result can change without any cell changing. */
    public boolean isVolatile() {
        // INDIRECT in FunctionTable overrides this to return true.
        return false;
    }
}
