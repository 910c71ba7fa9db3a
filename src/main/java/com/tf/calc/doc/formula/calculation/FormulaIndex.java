/*
 * Records which formula cells refer to which rows of a sheet. updateRange applies one action for a
 * cell and a range. A range spanning many rows goes to a single root CellChainMap; otherwise the
 * action goes to a per-row CellChainMap for each covered row, created on demand. maxRow keeps the
 * highest last row seen and starts at -1.
 */
package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;
import com.tf.calc.doc.SheetModel;
import com.tf.cvcalc.doc.RangeRef;

public class FormulaIndex implements CalcFlags {

    private CellChainMap[] chains = new CellChainMap[10];
    private CellChainMap rootChain = new CellChainMap();

    private SheetModel sheet;
    private int maxRow = -1;

    public FormulaIndex(SheetModel sheet) {
        this.sheet = sheet;
    }

    /**
     * updateRange 메쏘드는 range안의 각 row에 따라 default range, action, mode를 적용한다.
     */
    public void updateRange(Cell cell, RangeRef range, int mark, int xti, int action) {
       if (isLargeRange(range)) {
           applyToChain(rootChain, cell, range, mark, xti, action);

       } else {
           // Both ends are inclusive, so rows 5 to 8 update four per-row maps.
           for (int currentRow = range.getFirstRow(); currentRow <= range.getLastRow(); currentRow++) {
               CellChainMap chainMap = findChain(currentRow, true);
               applyToChain(chainMap, cell, range, mark, xti, action);
           }
       }

       // This also runs for ranges sent to the root chain, so maxRow covers them too.
       updateMaxRow(range.getLastRow());
    }

    /**
     * updateRange 메쏘드는 action modifiers에 따라 cellchainmap에 정보를 넣는데 intermediate action을 수행하는 메쏘드. 
     */
    private void applyToChain(CellChainMap chain, Cell cell, RangeRef ref, 
            int mark, int xti, int action) {
        // Action 0 appends a new entry or merges it with the last one, 1 removes, 2 inserts in
        // sorted order, and 3 inserts unsorted and registers the list for
        // CalcRegistry.sortUnsorted. Any other value does nothing.
        switch (action) {
            case 0:
                chain.putCell(xti, cell, mark);
                break;

            case 1:
                chain.removeCell(xti, cell);
                break;
             
            case 2:
                chain.appendCell(xti, cell, mark);
                break;

            case 3:
                chain.insertCell(xti, cell, mark);
                break;

            default:
                // do nothing
                break;
        }
    }

    public int getMaxRow() {
        return maxRow;
    }

    /**
     * Returns the chain map at the row. Cannot be a root chain.
     */
    public CellChainMap getChain(int row) {
        // Returns null for a row that no range has touched, though the array may still grow to
        // reach that row.
        return findChain(row, false);
    }
    
    /**
     * Returns the chain of rootChain.
     */
    public CellChainMap getRootChain() {
        return rootChain;
    }

    private CellChainMap findChain(int row, boolean create) {
        ensureChainCapacity(row);
        if (chains[row] == null) {
            if (create) {
                chains[row] = new CellChainMap();
                return chains[row];
            }
        } else {
            return chains[row];
        }
        return null;
    }

    private void updateMaxRow(int row) {
        if (row > maxRow) {
            maxRow = row;
        }
    }

    private void ensureChainCapacity(int row) {
        if (chains.length - 1 < row) {
            // Grows to about one and a half times the requested row. For example, row 10 with
            // length 10 gives length 16, so index 10 fits.
            CellChainMap[] newChains = new CellChainMap[row * 3 / 2 + 1];
            System.arraycopy(chains, 0, newChains, 0, chains.length);
            chains = newChains;
        }
    }

    /**
     * row 범위가 100 이상인 range는 root chain에 넣음.
     */
    public boolean isLargeRange(RangeRef range) {
        // The span is lastRow - firstRow, compared against LARGE_RANGE_ROWS.
        if (range.getLastRow() - range.getFirstRow() >= CalcFlags.LARGE_RANGE_ROWS) {
            // Rows 5 to 104 span 99 and are indexed per row; rows 5 to 105 span 100 and go to the
            // root chain.
            return true;
        }
        return false;
    }

    public String toString() {
        return sheet.toString();
    }
}
