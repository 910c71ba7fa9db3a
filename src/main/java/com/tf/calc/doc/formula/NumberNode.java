/*
 * Node that holds a double value beside its id and sends visitors to visitConstant.
 */
package com.tf.calc.doc.formula;

public class NumberNode extends IdFormulaNode {

    double value;

    public NumberNode(int kind) {
        super(kind);
    }

    public NumberNode(FormulaContext context, int kind) {
        super(context, kind);
    }

    public Object accept(FormulaVisitor visitor, Object status) {
        return visitor.visitConstant(this, status);	
    }

    public void setValue(double value) {
        this.value = value;
    }

    public final double getValue() {
        return value;
    }

    public String toString() {
        // The double uses Java's default formatting, so a value of 3 prints as Id:(...):3.0.
        return (new StringBuffer()).append(super.toString()).append(":")
                .append(value).toString();
    }
}
