package com.tf.calc.doc.formula.calculation;

import com.tf.calc.doc.Cell;

import java.util.ArrayList;

public class CellChainMap {
	/**
	 * One XtiCellList per xti, found by linear search; ROOT_INDEX marks the root list.
	 */
	ArrayList entries = new ArrayList(3);
	
	static final int ROOT_INDEX = -1;
	static final int NO_FLAGS = 0;
	
	/**
	 * Puts formula cell.
	 */
	public void putCell(int xti, Cell key, int flag) {
		// This goes through putLast, so cells for one xti must arrive in ascending order.
		getOrCreate(xti).putLast(key, flag);
	}
	
	/**
	 * Puts the cell into the root list. 
	 * The cell does not have any flags associated with it.
	 */
	public void putRootCell(Cell key) {
		getOrCreate(ROOT_INDEX).putLast(key, NO_FLAGS);
	}
	
	public void putRootCells(ArrayList keys) {
		XtiCellList list = getOrCreate(ROOT_INDEX); 
		for (int i=0; i < keys.size(); i++) {
			Cell cell = (Cell) keys.get(i);
			// Only the last key triggers a sort, so the batch is sorted once. An empty list still
			// creates the root list.
			if (i == keys.size() - 1) {
				list.putSorted(cell, NO_FLAGS);
			} else {
				list.putUnsorted(cell, NO_FLAGS);
			}
		}	
	}
	
	public void addRootCell(Cell key) {
		getOrCreate(ROOT_INDEX).putSorted(key, NO_FLAGS);
	}
	
	public void removeRootCell(Cell key) {
		// getOrCreate adds an empty list even when only removing.
		getOrCreate(ROOT_INDEX).removeCell(key);				
	}
		
	/**
	 * Adds the cell to the list at xti, keeping the list sorted.
	 */
	public void appendCell(int xti, Cell key, int flag) {
		getOrCreate(xti).putSorted(key, flag);
	}
	
	/**
	 * Adds the cell to the list at xti without sorting
	 * and registers the list for later sorting.
	 */
	public void insertCell(int xti, Cell key, int flag) {
		XtiCellList list = getOrCreate(xti);
		list.putUnsorted(key, flag);
		// Registered on every call; CalcRegistry.sortUnsorted() sorts the list later.
		CalcRegistry.register(list);
	}
	
	/**
	 * Removes the cell from the list at xti.
	 */
	public void removeCell(int xti, Cell key) {
		getOrCreate(xti).removeCell(key);
	}
	
	protected XtiCellList getOrCreate(int xti) {
		XtiCellList map = null;
		for (int i=0; i < entries.size(); i++) {
			XtiCellList temp = (XtiCellList) entries.get(i);
			// getXti() is a short, so only xti values within short range can match an existing
			// list.
			if (temp.getXti() == xti) {
				map = temp;
				break;
			}
		}
		
		if (map == null) {
			map = new XtiCellList(xti);
			entries.add(map);
		}
		return map;
	}
	
	public ArrayList getEntries() {
		return entries;
	}
}
