/*
 * Lists the books of the xti entries, and an ExternSheet's book index is a position in this list.
 * The constructor puts the internal book at 0, which is the book ExternTable rewrites. add finds
 * existing books through ExternalBook.equals via indexOf, so two books with equal paths share one
 * index.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;

/**
 * The books of a workbook's extern-sheet entries; book 0 is the workbook itself.
 */
public class ExternalBookTable {

    private ArrayList books = new ArrayList();

    public ExternalBookTable() {
        books.add(new ExternalBook(true));
    }

    public ExternalBook get(int index) {
        return (ExternalBook) books.get(index);
    }

    public int size() {
        return books.size();
    }

    /**
     * Adds the book unless an equal one is there.
     *
     * @return the index of the book
     */
    public int add(ExternalBook book) {
        int index = books.indexOf(book);
        if (index == -1) {
            books.add(book);
            index = books.size() - 1;
        }
        return index;
    }
}
