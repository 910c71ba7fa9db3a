/*
 * Node that carries text and a one-byte subtype beside its id and sends visitors to visitName. Its
 * toString shows the id and the text but not the subtype.
 */
package com.tf.calc.doc.formula;

public class StringNode extends IdFormulaNode {

    String text;
    byte subType;

    public StringNode(int kind) {
        super(kind);
    }
    
    public StringNode(FormulaContext context, int kind) {
		super(context, kind);
	}

    public Object accept(FormulaVisitor visitor, Object status) {
        return visitor.visitName(this, status);
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final void setSubType(int subType) {
        // Only the low byte is kept, so a subtype above 127 reads back negative from getSubType.
        this.subType = (byte) subType;
    }

    public final byte getSubType() {
        return subType;
    }

    public String toString() {
        return (new StringBuffer()).append(super.toString()).append(":")
                .append(text).toString();
    }
}
