/*
 * An immutable pair of a name and a function index, both set at construction and read through
 * getters.
 */
package com.tf.cvcalc.doc;

/**
 * A name used through an extern-sheet entry, such as an add-in function.
 */
public class ExternalName {

    private String name;
    private int formulaIndex;

    public ExternalName(String name, int formulaIndex) {
        this.name = name;
        this.formulaIndex = formulaIndex;
    }

    public String getName() {
        return name;
    }

    /**
     * The index of the function the name stands for, -1 if none.
     */
    public int getFormulaIndex() {
        return formulaIndex;
    }
}
