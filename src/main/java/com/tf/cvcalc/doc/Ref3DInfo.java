/*
 * A SheetInfo block plus a sheet span and an xti index, used to write the sheet part of a
 * reference in formula text. appendSheetText builds that part. getSheetName takes names from the
 * workbook, or with EXTERNAL from the external book the xti entry names, and needsQuotes decides
 * on quoting. toChars joins the sheet part with the cell part that SheetInfo writes.
 */
package com.tf.cvcalc.doc;

import com.tf.calc.doc.Workbook;

/**
 * A block of cells on a span of sheets, reached through an extern-sheet (xti) entry. When the
 * entry names another workbook the sheets are that book's sheets and EXTERNAL is set in the flags.
 */
public class Ref3DInfo extends SheetInfo {

    /**
     * Flag: the sheets belong to another workbook.
     */
    public static final int EXTERNAL = 1;

    private int firstSheet;
    private int lastSheet;
    /**
     * Stays -1 until setExternal or setExternSheetIndex is called. With EXTERNAL set, it must be a
     * valid xti index before any text is written, because getSheetName looks it up.
     */
    private int externSheetIndex = -1;
    private int flags;

    public Ref3DInfo() {
    }

    public Ref3DInfo(int sheet, int row, int col) {
        this(sheet, row, col, row, col);
    }

    /**
     * The arguments follow SheetInfo's order (firstRow, firstCol, lastRow, lastCol), and the block
     * starts on a single sheet.
     */
    public Ref3DInfo(int sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
        this.firstSheet = sheet;
        this.lastSheet = sheet;
    }

    public int getFirstSheet() {
        return firstSheet;
    }

    public void setFirstSheet(int firstSheet) {
        this.firstSheet = firstSheet;
    }

    public int getLastSheet() {
        return lastSheet;
    }

    public void setLastSheet(int lastSheet) {
        this.lastSheet = lastSheet;
    }

    public int getExternSheetIndex() {
        return externSheetIndex;
    }

    public void setExternSheetIndex(int externSheetIndex) {
        this.externSheetIndex = externSheetIndex;
    }

    /**
     * Marks whether the sheets belong to another workbook, and sets the xti entry.
     */
    public void setExternal(boolean external, int externSheetIndex) {
        // This replaces all flags, not only EXTERNAL.
        this.flags = external ? EXTERNAL : 0;
        this.externSheetIndex = externSheetIndex;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces a first or last sheet equal to oldSheet with newSheet.
     */
    public void replaceSheet(int oldSheet, int newSheet) {
        // Example: span 2..4 with replaceSheet(4, 6) becomes 2..6, and 2..2 with replaceSheet(2,
        // 5) becomes 5..5.
        if (firstSheet == oldSheet) {
            firstSheet = newSheet;
        }
        if (lastSheet == oldSheet) {
            lastSheet = newSheet;
        }
    }

    /**
     * Writes the reference with its sheets: Sheet2!A1, 'My Sheet'!A1:B2, Sheet1:Sheet3!C3. For
     * another workbook the sheet text ends the quoted book prefix the caller wrote before it:
     * Sheet1'!A1.
     */
    public char[] toChars(Workbook book, boolean forCopy, int baseRow, int baseCol) {
        StringBuffer buf = new StringBuffer(32);
        appendSheetText(book, buf, firstSheet, lastSheet, flags);
        buf.append(toChars(forCopy, baseRow, baseCol));
        return buf.toString().toCharArray();
    }

    /**
     * The sheet part with its '!', as appendSheetText writes it.
     */
    public String getSheetText(Workbook book, int firstSheet, int lastSheet) {
        StringBuffer buf = new StringBuffer(20);
        // Uses this object's flags with the given sheets, so the same quoting rules apply as in
        // toChars.
        appendSheetText(book, buf, firstSheet, lastSheet, flags);
        return buf.toString();
    }

    /**
     * Appends the sheet names of firstSheet..lastSheet and '!'. The names are quoted when they are
     * not plain words; with EXTERNAL only the closing quote is written.
     */
    public void appendSheetText(Workbook book, StringBuffer buf, int firstSheet, int lastSheet, int flags) {
        String first = getSheetName(book, firstSheet, flags);
        String last = getSheetName(book, lastSheet, flags);
        // Both names are checked, and if either needs quotes the whole span is quoted: 'Sheet1:My
        // Sheet'!. Single quotes inside are doubled, so Bob's is written 'Bob''s'!.
        String text = (firstSheet == lastSheet) ? first : first + ':' + last;
        if ((flags & EXTERNAL) != 0) {
            buf.append(text.replace("'", "''")).append("'!");
        } else if (needsQuotes(first) || needsQuotes(last)) {
            buf.append('\'').append(text.replace("'", "''")).append("'!");
        } else {
            buf.append(text).append('!');
        }
    }

    private String getSheetName(Workbook book, int sheet, int flags) {
        if ((flags & EXTERNAL) != 0) {
            ExternSheet entry = book.getExternSheets().get(externSheetIndex);
            String[] names = book.getExternalBooks().get(entry.getBookIndex()).getSheetNames();
            // A sheet index outside the names gives the #REF placeholder instead of throwing.
            return (sheet >= 0 && sheet < names.length) ? names[sheet] : "#REF";
        }
        return (sheet >= 0 && sheet < book.getSheetCount()) ? book.getSheet(sheet).getName() : "#REF";
    }

    /**
     * A sheet name needs quotes unless it is a word of letters, digits, '_' and '.' that does not
     * start with a digit and cannot be read as a cell address. The #REF placeholder of a missing
     * sheet is never quoted.
     */
    private static boolean needsQuotes(String name) {
        // The placeholder stays bare so that the text reads #REF!.
        if (name.equals("#REF")) {
            return false;
        }
        if (name.length() == 0 || Character.isDigit(name.charAt(0))) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // isLetterOrDigit accepts letters of any script, so a name in non-Latin letters stays
            // unquoted.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return true;
            }
        }
        // If parse throws NumberFormatException, the name is not read as a cell address and may
        // stand bare. Any name that parse accepts is quoted.
        try {
            parse(new SheetInfo(), 0, 0, name, false);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
