/*
 * Keeps a static list of XtiCellList chains that were filled without sorting, so they can all be
 * sorted in one later pass. reset has to run before the first register, because the list starts as
 * null.
 */
package com.tf.calc.doc.formula.calculation;

import java.util.ArrayList;

public class CalcRegistry {

    private static ArrayList registry;

    public static void reset() {
        registry = new ArrayList();
    }

    /**
     * chain을 등록함.
     */
    public static void register(XtiCellList chain) {
        registry.add(chain);
    }

    /**
     * 등록된 chain 중 정렬되지 않은 것을 정렬함.
     */
    public static void sortUnsorted() {
        for (int i=0; i < registry.size(); i++) {
            XtiCellList chain = (XtiCellList) registry.get(i);
            // A chain registered several times is sorted only once, because sort sets its flag to
            // true.
            if (!chain.isSorted()) {
                chain.sort();
            }
            
        }
    }
}
