/*
 * Formula node that stores a row and column position on top of the id and flags from
 * IdFormulaNode, and sends visitors to visitCellRef.
 */
package com.tf.calc.doc.formula;

public class CellRefNode extends IdFormulaNode {

    int row, column;

    public CellRefNode(int kind) {
        super(kind);
    }

    public CellRefNode(FormulaContext context, int kind) {
        super(context, kind);
    }

    public Object accept(FormulaVisitor visitor, Object status) {
        return visitor.visitCellRef(this, status);
    }

    public final void setPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public final int getRow() {
        return row;
    }

    public final int getColumn() {
        return column;
    }

    public String toString() {
        // Appends the position to the parent's hex id text, so id 0x44 at row 3, column 2 prints
        // Id:(44): R(3), C(2).
        return (new StringBuffer()).append(super.toString()).append(
                ": R(").append(row).append("), C(").append(column).append(")").toString();
    }
}
