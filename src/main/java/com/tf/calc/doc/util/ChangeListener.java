/*
 * Declares one callback, taking a Cell, for listeners to implement.
 */
package com.tf.calc.doc.util;

import com.tf.calc.doc.Cell;

/**
 * Told of every cell the calculation has just recalculated.
 */
public interface ChangeListener {

    void cellChanged(Cell cell);
}
