package com.tf.calc.doc.formula;

import java.util.Stack;

/**
 * A stack to deal with parsing a formula being come from REV-Polish notation.
 * The strategy about stacking operators is below: At first, add operands to a new stack.
 * If an operator(operator, function or union) comes, mark the top position of the stack.
 * The marking is actually deque of base-int of operator nodes.
 * In the case where a operator operates less then standard-parameters,
 * some list opertor(function, union, etc) marks the number of indefinite parameter.
 * Otherwise the operator node refers well-defined parameters.
 */
class ParseStack {
	//
	// attributes
	//
	private Stack operands = new Stack();
	/**
	 * markers keeps the base of each enclosing group; base is the depth where the current group's
	 * operands begin.
	 */
	private Stack markers = new Stack();
	private int depth = 0;
	private int base = 0;
	private boolean finished;

	boolean isFinished() {
		return finished;
	}

	/**
	 * Clears this stack.
	 */
	void clear() {
		operands.removeAllElements();
		markers.removeAllElements();
		depth = 0;
		// finished keeps its value.
		base = 0;
	}

	/**
	 * Returns the bottom of the stack.
	 * @return the bottom item of the stack
	 */
	FormulaNode bottom() {
		// Fails on an empty stack.
		return (FormulaNode) operands.elementAt(0);
	}

	/**
	 * Add an operand to the stack generally
	 * @param node the operand to add
	 */
	void push(FormulaNode node) {
		operands.push(node);
		depth++;
	}

	/**
	 * Take out the latest added operand
	 * @return the removed operand
	 */
	FormulaNode pop() {
		depth --;
		// Popping below the mark takes an operand of the enclosing group, so that group's mark is
		// restored.
		if (depth < base) {
			base = ((Integer) markers.pop()).intValue();
		}
		return (FormulaNode) operands.pop();
	}

	/**
	 * Get the latest added operand
	 * @return the top operand
	 */
	FormulaNode peek() {
		return (FormulaNode) operands.peek();
	}

	/**
	 * Returns the size of under-parsing operands.
	 * @return the number of operands above the current mark
	 */
	int pendingCount() {
		return depth - base;
	}

	/**
	 * Discards the operands of the current layer
	 * and restores the previous mark.
	 * @param node the node of the layer
	 */
	void unwindTo(FormulaNode node) {
		// Pops only the current group's operands; node is not used.
		while(depth > base) {
			pop();
		}

		base = ((Integer) markers.pop()).intValue();
	}

	/**
	 * Marks the top of the stack as the start of the node's operands.
	 * @param node the node being entered
	 */
	void beginGroup(FormulaNode node) {
		// The outer base is saved and the new group starts at the current depth, so pendingCount
		// is 0.
		markers.push(new Integer(base));
		base = depth;
		node.enter();
	}

	/**
	 * Attaches the given number of operands to the node and pushes the node.
	 * @param node the parent node
	 * @param children the number of operands to attach
	 */
	void collapse(FormulaNode node, int children) {
		// The mark is dropped before popping so pop does not restore a second one; each child gets
		// the count still left, so three children popped last-first get indices 2, 1, 0.
		base = ((Integer) markers.pop()).intValue();
		//attach children to newhead
		while (children-- > 0) {
			// 閉じ括弧の親参照更新処理, 子ノードの順番処理必要
			FormulaNode child = pop();
			child.attach(node);
			node.attachChildren(child, children);
		}
		node.exit();

		push(node);
		finished = true;
	}

	/**
	 * Attaches all pending operands to the node and pushes the node if ok;
	 * otherwise only drops the mark.
	 * @param node the parent node
	 * @param ok whether the operands are attached
	 */
	void closeGroup(FormulaNode node, boolean ok) {

		// With ok false the mark is dropped but the operands stay on the stack unattached.
		if (ok) {
			int children = pendingCount();
			base = ((Integer) markers.pop()).intValue();
			//attach children to newhead
			while (children-- > 0) {
				FormulaNode child = pop();
				child.attach(node);
				node.attachChildren(child, children);
			}
			node.exit();

			push(node);
			finished = true;
		} else {
			base = ((Integer) markers.pop()).intValue();
			finished = false;
		}
	}

}
