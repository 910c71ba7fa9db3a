/*
 * Adds the xti index needed to tell which sheets of this workbook a dependency address covers.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.Workbook;

/**
 * A dependency address on the sheets of an extern-sheet (xti) entry.
 */
public interface Ref3D extends RangeRef {

    int getXti();

    /**
     * True when the xti entry names a sheet span of this workbook that holds the sheet.
     */
    boolean refersTo(int sheet, Workbook book);
}
