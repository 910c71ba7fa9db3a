/*
 * Linked-list node holding one formula token with its kind and flags.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.base.formula.FormulaToken;

final class ParseNode {
	int kind;
	FormulaToken value;
	int flags;
	ParseNode next;
}
