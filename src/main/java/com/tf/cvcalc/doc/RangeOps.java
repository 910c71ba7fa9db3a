/*
 * Static helpers that each build a new SheetInfo from two ranges, so neither argument is changed.
 */
package com.tf.cvcalc.doc;

/**
 * Block arithmetic on ranges; each result is a new range.
 */
public class RangeOps {

  /** The cells both ranges hold (they must intersect). */
  public static SheetInfo intersection(SheetInfo a, SheetInfo b) {
    SheetInfo range = new SheetInfo();
    range.setIntersection(a, b);
    return range;
  }

  /**
   * The part of a outside b, where b covers all of a's rows or all of its columns and holds one
   * end of the other axis; otherwise a as it is.
   */
  public static SheetInfo subtract(SheetInfo a, SheetInfo b) {
    SheetInfo range = new SheetInfo(a.getFirstRow(), a.getFirstCol(), a.getLastRow(), a.getLastCol());
    // Example: a is rows 0..9, columns 0..4. A b over columns 0..1 of those rows leaves 2..4, and
    // one over columns 3..6 leaves 0..2. One over columns 2..3 cuts neither end, so a comes back
    // whole. When b covers all of a, firstCol ends up past lastCol.
    if (b.coversRows(a.getFirstRow(), a.getLastRow())) {
      if (b.getFirstCol() <= a.getFirstCol()) {
        range.setFirstCol(b.getLastCol() + 1);
      } else if (b.getLastCol() >= a.getLastCol()) {
        range.setLastCol(b.getFirstCol() - 1);
      }
    } else if (b.coversColumns(a.getFirstCol(), a.getLastCol())) {
      if (b.getFirstRow() <= a.getFirstRow()) {
        range.setFirstRow(b.getLastRow() + 1);
      } else if (b.getLastRow() >= a.getLastRow()) {
        range.setLastRow(b.getFirstRow() - 1);
      }
    }
    return range;
  }

  /** The smallest block that holds both ranges. */
  public static SheetInfo union(SheetInfo a, SheetInfo b) {
    SheetInfo range = new SheetInfo(a.getFirstRow(), a.getFirstCol(), a.getLastRow(), a.getLastCol());
    range.extend(b);
    return range;
  }
}
