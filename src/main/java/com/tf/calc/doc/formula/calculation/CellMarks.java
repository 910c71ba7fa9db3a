/*
 * Pairs a cell with a growable array of byte marks. Ordering comes from the cell alone, so
 * XtiCellList can keep these entries sorted and find them with a bare Cell key.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;

/**
 * cell과 관련된 conditional flags (c1, c2...)를 모아놓은 클래스이다.
 */
public class CellMarks implements Comparable {

    private byte[] marks;
    private Cell cell;

    public CellMarks(Cell cell, byte mark) {
        marks = new byte[1];
        marks[0] = mark;
        this.cell = cell;
    }

    public CellMarks(Cell cell, byte[] marks) {
        // The given array is stored as it is, not copied.
        this.marks = marks;
        this.cell = cell;
    }

    public void addMark(byte mark) {
        // Each add grows the array by one and writes the new mark last, so the same mark can be
        // stored more than once.
        growMarks();
        marks[marks.length - 1] = mark;
    }
    
    public void removeMark(byte mark) {
        for (int i=0; i < marks.length; i++) {
            if (marks[i] == mark) {
                if (marks.length ==1) {
                    marks = new byte[0];
                } else{
                    byte[] tempList = new byte[marks.length - 1];
                    System.arraycopy(marks, 0, tempList, 0, i);
                    System.arraycopy(marks, i + 1, tempList, i, tempList.length - i);
                    marks = tempList;
                }
                // Steps back so the element shifted into slot i is checked as well. For example,
                // removing mark 1 from {1, 2, 1} leaves {2}.
                i--;
            }
        }
    }

    public byte[] getMarks() {
        return marks;
    }

    private void growMarks() {
        if (marks.length == 0) {
            marks = new byte[1];
            
        } else {
            byte[] result = new byte[marks.length + 1];
            System.arraycopy(marks, 0, result, 0, marks.length);
            marks = result;
        }
    }

    public Cell getCell() {
        return cell;
    }

    public int compareTo(Object obj) {
        if (obj instanceof CellMarks) {
            // Unwraps a CellMarks argument, so CellMarks and plain Cell objects both compare by
            // their cell.
            obj = ((CellMarks) obj).getCell();
        }
        return cell.compareTo(obj);
    }

    public String toString() {
        return cell.toString();
    }
}
