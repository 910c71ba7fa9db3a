/*
 * Node with only an id and flags and no payload of its own; visitors reach it through visitUnion.
 */
package com.tf.calc.doc.formula;

public class OperatorNode extends IdFormulaNode {

    public OperatorNode(int kind) {
        super(kind);
    }
    
    public OperatorNode(FormulaContext context, int kind) {
		super(context, kind);
    }
    
    public Object accept(FormulaVisitor visitor, Object status) {
        return visitor.visitUnion(this, status);	
    }
}
