package com.tf.calc.doc.formula.calculation;

/**
 * Byte values for cell marks. FLAG_HUNDRED is also the row-span threshold used by
 * FormulaIndex.isLargeRange.
 */
public interface CalcFlags {

	public static final byte FLAG_NONE = 0;
	public static final byte FLAG_ONE = 1;
	public static final byte FLAG_TWO = 2;
	public static final byte FLAG_THREE = 3;
	public static final byte FLAG_FOUR = 4;
	public static final byte FLAG_FIVE = 5;
	public static final byte FLAG_SIX = 6;
	public static final byte FLAG_SEVEN = 7;
	
	public static final byte FLAG_HUNDRED = 100;
}
