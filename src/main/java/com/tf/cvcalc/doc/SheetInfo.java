/*
 * Models a rectangular cell range with a relative flag for each part, and converts it to and from
 * text. The geometry tests compare the four inclusive bounds directly, and nothing keeps first <=
 * last except the parsers, which sort the two ends. The parsers turn A1-style or R1C1-style text
 * into int arrays of {row, col, row flag, col flag}, with -1 for a missing part. setEnds widens
 * missing parts to whole rows or columns, and setPart copies an array into one end. toChars goes
 * the other way, writing whole-row and whole-column ranges in their short forms.
 */
package com.tf.cvcalc.doc;

/**
 * A block of cells on one sheet, rows and columns inclusive and 0-based (row 0..65535, column
 * 0..255). Each of the four parts carries a relative flag: a relative part is written without '$'.
 * The row is the first int of a reference token, the column the second.
 */
public class SheetInfo implements Cloneable {

    /**
     * The last row and column index; a range that reaches both 0 and one of these is written and
     * parsed as whole columns or whole rows.
     */
    public static final int MAX_ROW = 65535;
    public static final int MAX_COL = 255;

    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    /**
     * A true flag means the part is relative; a new range starts with all four false, that is,
     * absolute.
     */
    private boolean firstRowRelative;
    private boolean firstColumnRelative;
    private boolean lastRowRelative;
    private boolean lastColumnRelative;

    public SheetInfo() {
    }

    public SheetInfo(int firstRow, int firstCol, int lastRow, int lastCol) {
        set(firstRow, firstCol, lastRow, lastCol);
    }

    public void set(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public void setFirstCol(int firstCol) {
        this.firstCol = firstCol;
    }

    public int getLastRow() {
        return lastRow;
    }

    public void setLastRow(int lastRow) {
        this.lastRow = lastRow;
    }

    public int getLastCol() {
        return lastCol;
    }

    public void setLastCol(int lastCol) {
        this.lastCol = lastCol;
    }

    public boolean isFirstRowRelative() {
        return firstRowRelative;
    }

    public void setFirstRowRelative(boolean relative) {
        this.firstRowRelative = relative;
    }

    public boolean isFirstColumnRelative() {
        return firstColumnRelative;
    }

    public void setFirstColumnRelative(boolean relative) {
        this.firstColumnRelative = relative;
    }

    public boolean isLastRowRelative() {
        return lastRowRelative;
    }

    public void setLastRowRelative(boolean relative) {
        this.lastRowRelative = relative;
    }

    public boolean isLastColumnRelative() {
        return lastColumnRelative;
    }

    public void setLastColumnRelative(boolean relative) {
        this.lastColumnRelative = relative;
    }

    public boolean isSingleCell() {
        return firstRow == lastRow && firstCol == lastCol;
    }

    public int getRowCount() {
        return lastRow - firstRow + 1;
    }

    public int getColCount() {
        return lastCol - firstCol + 1;
    }

    public boolean contains(int row, int col) {
        return containsRow(row) && containsCol(col);
    }

    public boolean containsRow(int row) {
        return firstRow <= row && row <= lastRow;
    }

    public boolean containsCol(int col) {
        return firstCol <= col && col <= lastCol;
    }

    /**
     * True when the range holds every cell of the other one.
     */
    public boolean containsRange(SheetInfo range) {
        return coversArea(range.firstRow, range.firstCol, range.lastRow, range.lastCol);
    }

    /**
     * True when the range holds every cell of the given area.
     */
    public boolean coversArea(int firstRow, int firstCol, int lastRow, int lastCol) {
        return coversRows(firstRow, lastRow) && coversColumns(firstCol, lastCol);
    }

    public boolean coversRows(int firstRow, int lastRow) {
        // Holds when this range's rows enclose firstRow..lastRow; with 0..9 it is true for 3..9
        // and false for 3..10.
        return this.firstRow <= firstRow && lastRow <= this.lastRow;
    }

    public boolean coversColumns(int firstCol, int lastCol) {
        return this.firstCol <= firstCol && lastCol <= this.lastCol;
    }

    /**
     * True when the range's rows are exactly firstRow..lastRow.
     */
    public boolean hasRows(int firstRow, int lastRow) {
        return this.firstRow == firstRow && this.lastRow == lastRow;
    }

    public boolean hasColumns(int firstCol, int lastCol) {
        return this.firstCol == firstCol && this.lastCol == lastCol;
    }

    /**
     * True when all rows of this range lie within the rows of the other one.
     */
    public boolean spansRowsOf(SheetInfo range) {
        // Asks the other range, so the roles are reversed from coversRows: rows 2..3 span the rows
        // of a range 0..9.
        return range.coversRows(firstRow, lastRow);
    }

    public boolean spansColumnsOf(SheetInfo range) {
        return range.coversColumns(firstCol, lastCol);
    }

    /**
     * True when the two ranges have a row in common.
     */
    public boolean sharesRowsWith(SheetInfo range) {
        // Two inclusive intervals overlap when each starts no later than the other ends; rows 0..4
        // and 4..9 share row 4.
        return firstRow <= range.lastRow && range.firstRow <= lastRow;
    }

    public boolean sharesColumnsWith(SheetInfo range) {
        return firstCol <= range.lastCol && range.firstCol <= lastCol;
    }

    public boolean intersects(SheetInfo range) {
        return sharesRowsWith(range) && sharesColumnsWith(range);
    }

    public boolean intersectsArea(int firstRow, int firstCol, int lastRow, int lastCol) {
        return intersects(new SheetInfo(firstRow, firstCol, lastRow, lastCol));
    }

    /**
     * Sets this range to the overlap of the two ranges (which must intersect).
     */
    public void setIntersection(SheetInfo a, SheetInfo b) {
        set(Math.max(a.firstRow, b.firstRow), Math.max(a.firstCol, b.firstCol),
                Math.min(a.lastRow, b.lastRow), Math.min(a.lastCol, b.lastCol));
    }

    /**
     * Grows this range to the smallest block that holds both ranges (the ':' operator).
     */
    public void extend(SheetInfo range) {
        set(Math.min(firstRow, range.firstRow), Math.min(firstCol, range.firstCol),
                Math.max(lastRow, range.lastRow), Math.max(lastCol, range.lastCol));
    }

    public Object clone() {
        try {
            // Every field is a primitive, so the shallow copy from Object.clone is fully
            // independent; the class implements Cloneable, so the catch is only there for the
            // checked exception.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Writes the range as text: A1, $A$1:B2, whole columns A:C, whole rows 1:5. With forCopy it is
     * written in R1C1 form, a relative part as its offset from the base cell (R[1]C[-1]).
     */
    public char[] toChars(boolean forCopy, int baseRow, int baseCol) {
        StringBuffer buf = new StringBuffer(16);
        // R1C1 form writes both ends unless they are the same cell, and never uses the whole-row
        // or whole-column shortcut.
        if (forCopy) {
            appendR1C1(buf, firstRow, firstRowRelative, firstCol, firstColumnRelative, baseRow, baseCol);
            if (!isSingleCell()) {
                buf.append(':');
                appendR1C1(buf, lastRow, lastRowRelative, lastCol, lastColumnRelative, baseRow, baseCol);
            }
        } else if (firstRow == 0 && lastRow == MAX_ROW) {
            // All rows are covered, so only the columns are written, as in A:C; this check comes
            // first, so a range of the whole sheet is written as A:IV.
            appendCol(buf, firstCol, firstColumnRelative);
            buf.append(':');
            appendCol(buf, lastCol, lastColumnRelative);
        } else if (firstCol == 0 && lastCol == MAX_COL) {
            // All columns are covered, so only 1-based row numbers are written, as in 1:5.
            appendRow(buf, firstRow, firstRowRelative);
            buf.append(':');
            appendRow(buf, lastRow, lastRowRelative);
        } else {
            // Each end is written as column letters then row number; a single cell gives just one
            // address, such as $B$3.
            appendCol(buf, firstCol, firstColumnRelative);
            appendRow(buf, firstRow, firstRowRelative);
            if (!isSingleCell()) {
                buf.append(':');
                appendCol(buf, lastCol, lastColumnRelative);
                appendRow(buf, lastRow, lastRowRelative);
            }
        }
        return buf.toString().toCharArray();
    }

    private static void appendCol(StringBuffer buf, int col, boolean relative) {
        if (!relative) {
            buf.append('$');
        }
        // Two-letter columns: col 27 gives 'A' + 27 / 26 - 1 = 'A', then 'A' + 27 % 26 = 'B', so
        // AB; col 255 gives IV.
        if (col >= 26) {
            buf.append((char) ('A' + col / 26 - 1));
        }
        buf.append((char) ('A' + col % 26));
    }

    private static void appendRow(StringBuffer buf, int row, boolean relative) {
        if (!relative) {
            buf.append('$');
        }
        // Stored rows are 0-based and text rows 1-based, so row 0 is written as 1.
        buf.append(row + 1);
    }

    private static void appendR1C1(StringBuffer buf, int row, boolean rowRelative, int col,
            boolean colRelative, int baseRow, int baseCol) {
        buf.append('R');
        appendR1C1Part(buf, row, rowRelative, baseRow);
        buf.append('C');
        appendR1C1Part(buf, col, colRelative, baseCol);
    }

    /**
     * Absolute parts are 1-based numbers. A relative part equal to the base is left empty, so the
     * base cell itself is RC; otherwise its signed offset goes in brackets, and row 5 from base 2
     * gives R[3].
     */
    private static void appendR1C1Part(StringBuffer buf, int value, boolean relative, int base) {
        if (!relative) {
            buf.append(value + 1);
        } else if (value != base) {
            buf.append('[').append(value - base).append(']');
        }
    }

    /**
     * Parses one cell address into the range: A1, $A$1, A$1, or R1C1 with parts relative to
     * (row, col) such as RC, R[1]C[-2], R3C[1]. The range keeps the cell's values; a part without
     * '$' (or in brackets) is marked relative.
     *
     * @throws NumberFormatException when the text is not a cell address
     */
    public static void parse(SheetInfo range, int row, int col, String text, boolean relative) {
        // parseCell falls back to R1C1 when the text is not A1 style, so both styles arrive here
        // as one array.
        int[] cell = parseCell(text, row, col);
        // parseCell accepts a lone column letter or row number for use in the colon form, but
        // neither is valid as a single cell.
        if (cell[0] < 0 || cell[1] < 0) {
            throw new NumberFormatException(text);
        }
        // Both ends get the same cell and flags, so the range is a single cell.
        range.setPart(true, cell);
        range.setPart(false, cell);
    }

    /**
     * Parses the two ends of first:last into the range. Two row numbers give whole rows (1:5),
     * two column letters whole columns (A:C); otherwise both must be cell addresses.
     *
     * @throws NumberFormatException when the text is not such a pair
     */
    public static void parse(SheetInfo range, int row, int col, String first, String last,
            boolean relative) {
        // The joined text is only used as the exception message when the pair is rejected.
        setEnds(range, parseCell(first, row, col), parseCell(last, row, col), first + ':' + last);
    }

    /**
     * Parses a cell or first:last in R1C1 style only (R2C1, R[1]C), parts relative to (row, col).
     *
     * @throws NumberFormatException when the text is not such an address
     */
    public static void parseR1C1(SheetInfo range, int row, int col, String text) {
        int colon = text.indexOf(':');
        int[] from = parseR1C1(colon < 0 ? text : text.substring(0, colon), row, col);
        // Without a colon the second end is a copy of the first, so setEnds gets two separate
        // arrays and a single cell results.
        setEnds(range, from, colon < 0 ? (int[]) from.clone() : parseR1C1(text.substring(colon + 1), row, col), text);
    }

    private static void setEnds(SheetInfo range, int[] from, int[] to, String text) {
        // Both ends lack a row, as in A:C: the rows become 0..MAX_ROW with absolute row flags,
        // matching the form toChars writes back.
        if (from[0] < 0 && to[0] < 0 && from[1] >= 0 && to[1] >= 0) {
            from[0] = 0;
            to[0] = MAX_ROW;
            from[2] = to[2] = 0;
        } else if (from[1] < 0 && to[1] < 0 && from[0] >= 0 && to[0] >= 0) {
            from[1] = 0;
            to[1] = MAX_COL;
            from[3] = to[3] = 0;
        } else if (from[0] < 0 || from[1] < 0 || to[0] < 0 || to[1] < 0) {
            throw new NumberFormatException(text);
        }
        // The ends may be given in any order; the range keeps them sorted.
        if (from[0] > to[0]) {
            // Each value is swapped together with its flag, so B5:$A$1 becomes $A$1:B5 with every
            // flag still on its coordinate. Rows and columns are sorted separately, so A5:B1
            // becomes A1:B5.
            swap(from, to, 0, 2);
        }
        if (from[1] > to[1]) {
            swap(from, to, 1, 3);
        }
        range.setPart(true, from);
        range.setPart(false, to);
    }

    /**
     * Sets the range to the whole rows first..last, given as 1-based row numbers (1:5).
     */
    public static void setRowRange(SheetInfo range, int first, int last) {
        // Converts 1-based numbers to 0-based rows, so 1:5 gives rows 0..4 and columns 0..255.
        // Unlike setEnds, it marks the rows relative and the columns absolute.
        range.set(first - 1, 0, last - 1, MAX_COL);
        range.setFirstRowRelative(true);
        range.setLastRowRelative(true);
        range.setFirstColumnRelative(false);
        range.setLastColumnRelative(false);
    }

    private static void swap(int[] a, int[] b, int value, int flag) {
        // Index value holds a coordinate and index flag holds its relative flag; both move between
        // the arrays together.
        int v = a[value];
        a[value] = b[value];
        b[value] = v;
        v = a[flag];
        a[flag] = b[flag];
        b[flag] = v;
    }

    private void setPart(boolean first, int[] cell) {
        if (first) {
            // A flag stored as 0 means absolute, and anything else means relative.
            firstRow = cell[0];
            firstCol = cell[1];
            firstRowRelative = cell[2] != 0;
            firstColumnRelative = cell[3] != 0;
        } else {
            lastRow = cell[0];
            lastCol = cell[1];
            lastRowRelative = cell[2] != 0;
            lastColumnRelative = cell[3] != 0;
        }
    }

    /**
     * Reads one end of an address: {row, col, row relative, col relative}; a missing row or column
     * is -1 (a column letter alone or a row number alone).
     */
    private static int[] parseCell(String text, int row, int col) {
        // Starts with row and column missing (-1) and both parts relative (1); a '$' turns a flag
        // to 0.
        int[] cell = new int[] { -1, -1, 1, 1 };
        int length = text.length();
        int pos = 0;
        boolean dollar = pos < length && text.charAt(pos) == '$';
        if (dollar) {
            pos++;
        }
        int start = pos;
        int value = 0;
        while (pos < length && isLetter(text.charAt(pos))) {
            // Letters count in base 26 with A = 1: AB is 1 * 26 + 2 = 28, column 27, and IV is 9 *
            // 26 + 22 = 256, column 255.
            value = value * 26 + Character.toUpperCase(text.charAt(pos)) - 'A' + 1;
            pos++;
        }
        if (pos > start) {
            // Text such as RC (18 * 26 + 3 = 471) or three letters cannot be a column here, so it
            // is read as R1C1 instead.
            if (pos - start > 2 || value > MAX_COL + 1) {
                return parseR1C1(text, row, col);
            }
            cell[1] = value - 1;
            cell[3] = dollar ? 0 : 1;
            // A '$' between the letters and the digits marks the row absolute.
            dollar = pos < length && text.charAt(pos) == '$';
            if (dollar) {
                pos++;
            }
        }
        start = pos;
        value = 0;
        // The loop stops once value passes MAX_ROW + 1, so a long digit string cannot overflow
        // before the check below rejects it.
        while (pos < length && text.charAt(pos) >= '0' && text.charAt(pos) <= '9' && value <= MAX_ROW + 1) {
            value = value * 10 + text.charAt(pos) - '0';
            pos++;
        }
        if (pos > start) {
            // Row numbers are 1-based, so 0 is rejected, and so is anything past 65536.
            if (value == 0 || value > MAX_ROW + 1) {
                throw new NumberFormatException(text);
            }
            cell[0] = value - 1;
            cell[2] = dollar ? 0 : 1;
        } else if (dollar) {
            // A '$' with no row digits after it is rejected.
            throw new NumberFormatException(text);
        }
        if (pos != length || (cell[0] < 0 && cell[1] < 0)) {
            // Handles text left over, or nothing read at all. For R1C1, the letter R gives column
            // 17 and the digit 1 gives row 0, but the scan stops at C. The whole text is then
            // reparsed as R1C1, which throws if it is not R1C1 text.
            return parseR1C1(text, row, col);
        }
        return cell;
    }

    private static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static int[] parseR1C1(String text, int row, int col) {
        // The text is uppercased so that r1c1 and rc parse too; the layout must be R, a row part,
        // C, a column part and nothing after.
        String upper = text.toUpperCase();
        int[] cell = new int[4];
        if (!upper.startsWith("R")) {
            throw new NumberFormatException(text);
        }
        int pos = parseR1C1Part(upper, 1, row, cell, 0, MAX_ROW);
        if (pos >= upper.length() || upper.charAt(pos) != 'C') {
            throw new NumberFormatException(text);
        }
        pos = parseR1C1Part(upper, pos + 1, col, cell, 1, MAX_COL);
        if (pos != upper.length()) {
            throw new NumberFormatException(text);
        }
        return cell;
    }

    /**
     * Reads [n] (relative to base), n (1-based absolute) or nothing (the base itself) into
     * cell[index] and its flag; returns the position after it.
     */
    private static int parseR1C1Part(String text, int pos, int base, int[] cell, int index, int max) {
        int value;
        if (pos < text.length() && text.charAt(pos) == '[') {
            int end = text.indexOf(']', pos);
            if (end < 0) {
                throw new NumberFormatException(text);
            }
            // A bracketed part is an offset from base, so R[-1] in row 4 gives row 3;
            // Integer.parseInt throws NumberFormatException for an offset that is not a number.
            value = base + Integer.parseInt(text.substring(pos + 1, end));
            cell[index + 2] = 1;
            pos = end + 1;
        } else {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            if (pos > start) {
                // Plain digits are a 1-based absolute number, so R3 gives row 2.
                value = Integer.parseInt(text.substring(start, pos)) - 1;
                cell[index + 2] = 0;
            } else {
                // No number means the base row or column itself, marked relative.
                value = base;
                cell[index + 2] = 1;
            }
        }
        // The range check covers every kind of part: R[-3]C in row 1 gives -2 and throws, and R0C1
        // gives -1 and throws too.
        if (value < 0 || value > max) {
            throw new NumberFormatException(text);
        }
        cell[index] = value;
        return pos;
    }
}
