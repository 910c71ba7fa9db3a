/*
 * Visitor over formula parse nodes: seven methods, each taking a node and a caller-supplied ref
 * object and returning an Object.
 */
package com.tf.calc.doc.formula;

public interface FormulaVisitor{
    Object visitConstant(NumberNode node, Object ref);
    Object visitName(StringNode node, Object ref);
    Object visitArea(IntNode node, Object ref);
    Object visitCellValue(NamedNode node, Object ref);
    Object visitUnion(OperatorNode node, Object ref);
    Object visitTerm(BaseFormulaNode node, Object ref);
    Object visitCellRef(CellRefNode node, Object ref);
}
