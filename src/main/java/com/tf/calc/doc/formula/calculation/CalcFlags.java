package com.tf.calc.doc.formula.calculation;

/**
 * Byte values for cell marks. LARGE_RANGE_ROWS is the row span from which
 * FormulaIndex.isLargeRange puts a range in the root chain.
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
	
	public static final byte LARGE_RANGE_ROWS = 100;
}
