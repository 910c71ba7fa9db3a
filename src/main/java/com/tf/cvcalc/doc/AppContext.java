/*
 * Holds a single application-wide instance, created when the class loads. The active document is
 * null until setActiveDocument is called, and getActiveDocument returns whatever was set last.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.Workbook;

/**
 * The application's context: the active document, whose properties hold its file path under
 * "String Path".
 */
public class AppContext {

    private static final AppContext instance = new AppContext();

    private Workbook activeDocument;

    public static AppContext getInstance() {
        return instance;
    }

    public Workbook getActiveDocument() {
        return activeDocument;
    }

    public void setActiveDocument(Workbook document) {
        this.activeDocument = document;
    }
}
