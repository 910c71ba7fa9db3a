package com.tf.common.debug;

/**
 * Debug switch.
 */
public class DebugFlags {

    /** Whether debug output is printed. */
    public static final boolean DEBUG = false;
}
