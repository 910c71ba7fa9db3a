/*
 * Keeps the cells tied to one xti, each with its marks, in an array ordered by cell so that
 * indexOf can binary-search it. putSorted and putUnsorted add a mark to an existing entry or
 * append a new one; putUnsorted leaves the order broken until sort runs. putLast checks only the
 * last entry. A separate cursor walks the entries through resetMark, hasMore, nextMark and the
 * getCurrent methods, and root lists use xti -1.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;

import java.util.Arrays;

/**
 * 시트의 cell들 중에서 해당 XTI와 연관이 있는 CellMark들의 리스트를 저장, 관리하는 클래스.
 * 
 */
public class XtiCellList {

    private boolean sorted = true;
    private short xti;

    private CellMarks[] entries = new CellMarks[10];
    private int size = 0;
    /**
     * Cursor for walking the entries; it has nothing to do with the byte marks stored in them.
     */
    private int mark = 0;

    public XtiCellList(int xti) {
        // Cut to 16 bits, so the xti has to fit in a short.
        this.xti = (short) xti;
    }

    public short getXti() {
        return xti;
    }

    public boolean isValid() {
        return (xti != CellChainMap.ROOT_INDEX);
    }

    public void putUnsorted(Cell cell, int mark) {
    	int index = indexOf(cell);
    	// The binary search can miss while the list is unsorted, so the entries are scanned
    	for (int i = 0; !sorted && i < size; i++) {
    		if (entries[i].compareTo(cell) == 0) {
    			index = i;
    		}
    	}
    	if (index >= 0) {
    		entries[index].addMark((byte) mark);
    	} else {
    		appendEntry(cell, mark);
    		// Appending at the end breaks the order, so the list stays unsorted until sort or a
    		// later putSorted.
    		sorted = false;
    	}
    }

    public void putSorted(Cell cell, int mark) {
    	int index = indexOf(cell);
    	if (index >= 0) {
    		entries[index].addMark((byte) mark);
    	} else {
	    	appendEntry(cell, mark);
	    	// Sorting only the filled part keeps the null slots at the end, which indexOf relies
	    	// on.
	    	Arrays.sort(entries, 0, size);
	    	sorted = true;
    	}
    }

    void sort() {
    	if (entries != null) {
	    	Arrays.sort(entries, 0, size);
	    	sorted = true;
    	}
    }
    
    /**
     * 현재 cell이 마지막 cellmark와 같다면 해당 cellmark에 flag만 더함;
     * 그렇지 않다면 cell을 추가함
     */
    public void putLast(Cell cell, int mark) {
        int index = -1;

        if(size > 0) {
            // Only the last entry is compared, so a cell equal to an earlier entry gets a second
            // entry.
            index = entries[size - 1].compareTo(cell);
        }
        if (index == 0) {
            entries[size - 1].addMark((byte) mark);

        } else {
            appendEntry(cell, mark);
        }
    }

    public CellMarks getEntry(int index) {
        if (index > size) {
            return null;
        }
        return entries[index];
    }

    public Cell getCurrentCell() {
        return entries[mark].getCell();
    }

    public byte[] getCurrentMarks() {
        return entries[mark].getMarks();
    }

    public void resetMark() {
        mark = 0;
    }

    public void setMark(int n) {
        mark = n;
    }

    public boolean hasMore() {
        return mark < size;
    }

    public void nextMark() {
        mark += 1;
    }

    public void clear() {
        // The cursor and the sorted flag are left as they are.
        entries = new CellMarks[10];
        size = 0;
    }

    /**
     * cell을 삭제하고 position을 한칸씩 앞으로 씀.
     */
    public void removeCell(Cell cell) {
    	int index = indexOf(cell);
        if (index >= 0) {
            if (entries.length == 1){
                entries = new CellMarks[10];
                size = 0;

            } else {
                // The array shrinks by one slot per removal. For example, with length 10 and size
                // 4, removing index 1 copies slot 0 and then slots 2 to 9 into a length-9 array.
                CellMarks[] tempList = new CellMarks[entries.length - 1];
                System.arraycopy(entries, 0, tempList, 0, index);
                System.arraycopy(entries, index + 1, tempList, index, tempList.length - index);
                entries = tempList;
                size -= 1;

            }
        }    
    }

    /**
     * cellmarks 안의 cell을 찾기 위해서 binary search를 쓰기 위한 메소드
     */
    public int indexOf(Cell cell) {
        int low = 0;
        // Searches the whole array, not just the filled part. Empty slots compare as greater than
        // any cell, so the nulls after the last entry act as the upper end.
        int high = entries.length - 1;

        while (low <= high) {
            int mid = (low + high) >> 1;
            Comparable midVal = entries[mid];
            int cmp = (midVal == null) ? 1 : midVal.compareTo(cell);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // A miss returns minus the insertion point minus one, so any negative value means not
        // found.
        return - (low + 1);  // key not found.
    }
    
    /**
     * position에 셀 추가하고 position ++
     */
    private int appendEntry(Cell cell, int mark) {
        ensureCapacity();
        entries[size++] = new CellMarks(cell, (byte) mark);
        return size - 1;
    }

    private void ensureCapacity() {
        // Grows when fewer than three slots would be free. At size 8 with length 10 the array
        // becomes 18, so at least two null slots always follow the last entry after an append.
        if (size + 2 > entries.length - 1) {
            CellMarks[] newEntries = new CellMarks[entries.length * 3 / 2 + 3];
            System.arraycopy(entries, 0, newEntries, 0, size);
            entries = newEntries;
        }
    }
    
    public boolean isSorted() {
        return sorted;
    }

    public String toString() {
        if (size==0) {
            return "Empty";
        }

        StringBuffer bud = new StringBuffer();
        bud.append("xti = " + xti);
        bud.append(", mark = " + mark);
        bud.append(", pos = " + size + "\n");

        for (int i=0; i < entries.length ; i++) {
            if (entries[i] != null) {
                bud.append("index : " + i + " :: " + entries[i] + "\n");
            }
        }
        return bud.toString();
    }
}
