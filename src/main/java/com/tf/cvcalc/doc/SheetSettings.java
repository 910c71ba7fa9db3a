/*
 * Holds a workbook's calculation switches as plain fields: automatic recalculation, deferred
 * queueing, iteration over circular references with its count, and a fixed option that always
 * returns false. Nothing here acts on the values; the setters store whatever they are given.
 */
package com.tf.cvcalc.doc;

/**
 * The calculation settings of a workbook.
 */
public class SheetSettings {

    /**
     * A new instance calculates automatically, with deferral and iteration off and an iteration
     * count of 100.
     */
    private boolean autoCalculation = true;
    private boolean deferred;
    private boolean iterationEnabled;
    private int iterationCount = 100;

    /**
     * True when changed cells are recalculated at once.
     */
    public boolean isAutoCalculation() {
        return autoCalculation;
    }

    public void setAutoCalculation(boolean autoCalculation) {
        this.autoCalculation = autoCalculation;
    }

    /**
     * True when, without automatic calculation, changed cells are queued to be recalculated
     * later.
     */
    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * True when circular references are calculated by iteration.
     */
    public boolean isIterationEnabled() {
        return iterationEnabled;
    }

    public void setIterationEnabled(boolean iterationEnabled) {
        this.iterationEnabled = iterationEnabled;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    /**
     * The calculation option the evaluator passes to its number conversions; it is off.
     */
    public boolean isEnabled() {
        return false;
    }
}
