/*
 * Node that holds an integer index beside its id. Visitors reach it through visitArea, and
 * toString prints the id and then the index.
 */
package com.tf.calc.doc.formula;

public class IntNode extends IdFormulaNode {

    int index;

    public IntNode(int kind) {
        super(kind);
    }

    public IntNode(FormulaContext context, int kind) {
        super(context, kind);
    }

    public Object accept(FormulaVisitor visitor, Object status) {
        return visitor.visitArea(this, status);
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public String toString() {
        // For example, id 0x25 with index 7 prints Id:(25):7.
        return (new StringBuffer()).append(super.toString()).append(":")
                .append(index).toString();
    }
}
