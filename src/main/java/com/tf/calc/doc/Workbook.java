/*
 * Owns the sheets and defined names. Each one's index is its position, fixed when it is appended
 * and used throughout by formulas and the graph. The constructor creates the formula handler and
 * the reference handler around this workbook. Name lookups ignore case, and findName prefers a
 * name of the sheet over a global one. findNameIndex evaluates each name's tokens to match a
 * range. The extern-sheet table maps sheet spans to xti entries.
 */
package com.tf.calc.doc;

import java.util.Properties;
import java.util.Vector;

import com.tf.calc.doc.formula.FormulaParser2;
import com.tf.calc.doc.formula.calculation.FormulaRefHandler;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternTable;
import com.tf.cvcalc.doc.ExternalBookTable;
import com.tf.cvcalc.doc.ExternalName;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.SheetSettings;

/**
 * A workbook: its sheets, defined names, extern-sheet entries, external books and
 * settings, with the formula handler and the reference handler that keeps its formulas
 * recalculated.
 */
public class Workbook {

    /**
     * A sheet's position here equals its sheet index, since addSheet passes the current size.
     */
    private Vector sheets = new Vector();
    /**
     * A name's position here equals its col, set by addName.
     */
    private Vector names = new Vector();
    private ExternTable externSheets = new ExternTable();
    private ExternalBookTable externalBooks = new ExternalBookTable();
    private SheetSettings settings = new SheetSettings();
    private Properties properties = new Properties();
    /**
     * Starts at 0; setActiveSheetIndex does not check it.
     */
    private int activeSheet;
    private FormulaParser2 formulaHandler;
    private FormulaRefHandler refHandler;

    public Workbook() {
        // The field initializers have already run, so the handlers see non-null tables when they
        // are constructed.
        formulaHandler = new FormulaParser2(this);
        refHandler = new FormulaRefHandler(this);
        // The first workbook opened is the active document until the application sets another.
        if (AppContext.getInstance().getActiveDocument() == null) {
            AppContext.getInstance().setActiveDocument(this);
        }
    }

    /**
     * Adds a sheet after the last one.
     */
    public SheetModel addSheet(String name) {
        // The index is the size before adding: in Example, Prices gets 0 and Summary gets 1.
        SheetModel sheet = new SheetModel(this, name, sheets.size());
        sheets.add(sheet);
        return sheet;
    }

    /**
     * @return the sheet, or null for an index that is not a sheet's (such as -1 of a global name)
     */
    public SheetModel getSheet(int index) {
        // An index outside the sheets gives null rather than an exception.
        return index >= 0 && index < sheets.size() ? (SheetModel) sheets.get(index) : null;
    }

    public int getSheetCount() {
        return sheets.size();
    }

    /**
     * The index of the last sheet.
     */
    public int getMaxSheetIndex() {
        return sheets.size() - 1;
    }

    /**
     * @return the index of the sheet with the name, -1 if there is none
     */
    public int getSheetIndex(String name) {
        for (int i = 0; i < sheets.size(); i++) {
            // The comparison ignores case, so "prices" finds Prices; the first match wins.
            if (getSheet(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public String[] getSheetNames() {
        String[] result = new String[sheets.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = getSheet(i).getName();
        }
        return result;
    }

    public SheetModel getActiveSheet() {
        // Null when the active index is not a sheet's.
        return getSheet(activeSheet);
    }

    public int getActiveSheetIndex() {
        return activeSheet;
    }

    public void setActiveSheetIndex(int index) {
        activeSheet = index;
    }

    /**
     * @throws ArrayIndexOutOfBoundsException for an index that is not a name's
     */
    public NameRecord getName(int index) {
        return (NameRecord) names.get(index);
    }

    public int getNameCount() {
        return names.size();
    }

    /**
     * @return the index of the first name with the text, -1 if there is none
     */
    public int getNameIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            // Ignores scope: the first name with the text is returned whatever its sheet.
            if (getName(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the name with the text that is global or belongs to the sheet, -1 if
     *         there is none
     */
    public int findName(String name, int sheet) {
        // A name of the sheet comes before a global name of the same text.
        int global = -1;
        for (int i = 0; i < names.size(); i++) {
            NameRecord record = getName(i);
            // With a global Rate at 0 and a Rate of sheet 1 at 2, findName("rate", 1) returns 2
            // and findName("rate", 0) returns 0.
            if (record.getName().equalsIgnoreCase(name)) {
                if (!record.isGlobal() && record.getSheetIndex() == sheet) {
                    return i;
                }
                if (record.isGlobal() && global == -1) {
                    global = i;
                }
            }
        }
        return global;
    }

    /**
     * Adds a name of the sheet (a global one if global is set).
     *
     * @return the index of the name
     */
    public int addName(String name, byte[] tokens, int sheet, short flags, boolean global) {
        NameRecord record = new NameRecord(name, tokens, flags);
        // The scope is set before addName assigns the index.
        record.setSheet(sheet, global);
        return addName(record);
    }

    /**
     * @return the index of the name
     */
    public int addName(NameRecord name) {
        name.workbook = this;
        // The index is the size before adding. Nothing here removes names, so indices stay valid.
        name.col = names.size();
        names.add(name);
        return name.col;
    }

    /**
     * Finds a name, global or of the sheet, whose formula is exactly the range.
     *
     * @return the index of the name, -1 if there is none
     */
    public int findNameIndex(int sheet, SheetInfo range) {
        for (int i = 0; i < names.size(); i++) {
            NameRecord name = getName(i);
            // Skips names without tokens and names scoped to another sheet.
            if (name.getFormulaBytes() == null || !(name.isGlobal() || name.getSheetIndex() == sheet)) {
                continue;
            }
            // Evaluated at the sheet, so references without a sheet resolve there.
            Object ref = formulaHandler.getFunctions().evaluateAt(name.getFormulaBytes(), sheet);
            // A 3-D reference counts only when its first and last sheet are both this sheet.
            if (ref instanceof Ref3DInfo && (((Ref3DInfo) ref).getFirstSheet() != sheet || ((Ref3DInfo) ref).getLastSheet() != sheet)) {
                continue;
            }
            if (ref instanceof SheetInfo) {
                SheetInfo area = (SheetInfo) ref;
                // The first name whose area passes hasRows for the range's rows and hasColumns for
                // its columns is returned.
                if (area.hasRows(range.getFirstRow(), range.getLastRow()) && area.hasColumns(range.getFirstCol(), range.getLastCol())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The name at the index used through the extern-sheet entry xti, as a named function.
     */
    public ExternalName getExternalName(int xti, int index) {
        NameRecord name = getName(index);
        // Built from the name's text and its function index, which is -1 unless set.
        return new ExternalName(name.getName(), name.getFunctionIndex());
    }

    /**
     * The name at the index used through an extern-sheet entry of this workbook.
     */
    public NameRecord getExternalDefinedName(int xti, int index) {
        return getName(index);
    }

    public ExternTable getExternSheets() {
        return externSheets;
    }

    /**
     * The extern-sheet entry of this workbook's sheets first..last, added if not there.
     */
    public int getXtiIndex(int firstSheet, int lastSheet) {
        return externSheets.add(new ExternSheet(0, firstSheet, lastSheet));
    }

    public ExternalBookTable getExternalBooks() {
        return externalBooks;
    }

    /**
     * The formula handler: compiler, decompiler, evaluator and dependency parser.
     */
    public FormulaParser2 getFormulaHandler() {
        return formulaHandler;
    }

    /**
     * The handler that keeps the formulas recalculated.
     */
    public FormulaRefHandler getRefHandler() {
        return refHandler;
    }

    public SheetSettings getSheetSettings() {
        return settings;
    }

    /**
     * The document's properties; "String Path" is its file path.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Set to false when a formula of the workbook cannot be read; nothing reads it, so it is not
     * kept.
     */
    public void setValid(boolean valid) {
    }
}
