/*
 * The common inclusive bounds of a dependency address, which is all that range checks read.
 */
package com.tf.cvcalc.doc;

/**
 * An address that a formula depends on: a cell or a block of cells, rows and columns inclusive.
 */
public interface RangeRef {

    int getFirstRow();

    int getLastRow();

    int getFirstCol();

    int getLastCol();

    /**
     * True when the two blocks share at least one cell.
     */
    default boolean intersects(RangeRef ref) {
        // A1:B2 and B2:C3 share B2, but blocks that only touch, such as rows 0..1 and 2..3, do not
        // intersect.
        return getFirstRow() <= ref.getLastRow() && ref.getFirstRow() <= getLastRow()
                && getFirstCol() <= ref.getLastCol() && ref.getFirstCol() <= getLastCol();
    }
}
