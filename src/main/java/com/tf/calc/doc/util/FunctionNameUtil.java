/*
 * Static lookup of callable function names, delegating entirely to FunctionTable.
 */
package com.tf.calc.doc.util;

import java.util.List;

import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.func.FunctionTable;

/**
 * Function names.
 */
public class FunctionNameUtil {

    /**
     * Returns the names of the functions a formula of the workbook can call.
     *
     * @param book
     */
    public static List getFunctionNames(Workbook book) {
        // The list comes straight from FunctionTable; this method neither filters nor copies it.
        return FunctionTable.getNames();
    }
}
