package com.tf.calc.doc.formula;

public class NamedNode extends IdFormulaNode {

  String name;

  /**
   * @param id
   */
  public NamedNode(int id) {
    super(id);
  }

  /**
   * @param ctx
   * @param id
   */
  public NamedNode(FormulaContext ctx, int id) {
    super(ctx, id);
  }

  /**
   * Named references use the same visitor entry as cell values, so visitCellValue must handle
   * both.
   */
  public Object accept(FormulaVisitor visitor, Object data) {
    return visitor.visitCellValue(this, data);
  }

  /**
   * @param name
   *          The name to set.
   */
  public final void setName(String name) {
    this.name = name;
  }

  /**
   * @return Returns the name.
   */
  public final String getName() {
    return name;
  }

  public final String toString() {
    return super.toString() + ":" + name;
  }

}
