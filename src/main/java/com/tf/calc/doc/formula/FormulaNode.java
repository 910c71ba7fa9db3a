package com.tf.calc.doc.formula;

/**
 * The interface for formula parse tree.
 */
public interface FormulaNode {

	/**
	 * The callback when the node has been entered in parsing.
	 */
	public void enter();
	
	
	/**
	 * The callback when the node readyed to be exited.
	 */
	public void exit();

	/**
	 * Attaches this node to the parameter node.
	 * @param parent the parent node
	 */
	public void attach(FormulaNode parent);

	/**
	 * Returns the parent.
	 * @return the parent node
	 */
	public FormulaNode parent();

	/**
	 * Attaches the child node at the index.
	 * @param node the child node
	 * @param index the position of the child
	 */
	public void attachChildren(FormulaNode node, int index);
	
	/**
	 * Returns the nth child.
	 * @param index the position of the child
	 * @return the child node
	 */
	public FormulaNode childAt(int index);
	
	/**
	 * Returns the children count.
	 * @return the number of children
	 */
	public int childCount();

	/**
	 * Accept method of visitor pattern
	 * @param f the visitor
	 */
	public abstract Object accept(FormulaVisitor f
			, Object usrValue);

}
