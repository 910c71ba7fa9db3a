package com.tf.calc.doc.formula;

import com.tf.calc.base.formula.FormulaValue;

/**
 * Singly linked node. Next chains to the following node.
 */
final class ParseNode {
	int kind;
	FormulaValue value;
	int flags;
	ParseNode next;
}
