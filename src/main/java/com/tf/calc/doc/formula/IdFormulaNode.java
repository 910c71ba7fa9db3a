/*
 * Base formula node with an id and one byte of flags. The id is the kind value held by
 * BaseFormulaNode, and each subclass adds its own payload and visitor method.
 */
package com.tf.calc.doc.formula;

public class IdFormulaNode extends BaseFormulaNode {

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;

    byte flags = 0;

    public IdFormulaNode(int kind) {
        super(kind);
    }
    
    public IdFormulaNode(FormulaContext context, int kind) {
        super(context, kind);
    }

    public final void setId(int id) {
        // The id and the kind are one field, so setId also changes what getId and toString report.
        this.kind = id;
    }

    public final int getId() {
        return kind;
    }

    public final void setFlags(int flags) {
        // Only the low eight bits are kept, so 0x1FF is stored as -1 and getFlags returns it
        // signed.
        this.flags = (byte) flags;
    }

    public final byte getFlags() {
        return flags;
    }

    public String toString() {
        return (new StringBuffer()).append("Id:(").append(Integer.toHexString(
                kind)).append(")").toString();
    }
}
