package com.tf.calc.base.formula;

/**
 * Names of the formula tree node kinds.
 */
public class FormulaTokens {

    /** Indexed by the kind a node is constructed with. */
    public static final String[] NAMES = {
        "Operator", "CellRef", "Named", "Int", "String", "Number"
    };
}
