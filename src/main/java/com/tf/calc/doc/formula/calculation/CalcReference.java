/*
 * Holds the sheet model and sheet info of a formula's own sheet, the model and info of another
 * sheet it refers to, and an external flag. All five fields are set only by the constructor and
 * read through getters, so an instance does not change after it is built.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.SheetModel;
import com.tf.cvcalc.doc.SheetInfo;

public class CalcReference {

    private SheetModel sheet;
    private SheetInfo sheetInfo;
    private SheetModel otherSheet;
    private SheetInfo otherSheetInfo;
    private boolean external ;

    public CalcReference(SheetModel sheet, SheetInfo sheetInfo, 
            SheetModel otherSheet, SheetInfo otherSheetInfo, boolean external) {
        this.sheet = sheet;
        this.sheetInfo = sheetInfo;
        this.otherSheet = otherSheet;
        this.otherSheetInfo = otherSheetInfo;
        this.external = external;
    }

    public SheetInfo getSheetInfo() {
        return sheetInfo;
    }

    public SheetModel getSheet() {
        return sheet;
    }

    public SheetInfo getOtherSheetInfo() {
        return otherSheetInfo;
    }

    public SheetModel getOtherSheet() {
        return otherSheet;
    }

    public boolean isExternal() {
        return external;
    }
}
