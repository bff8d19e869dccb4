/*
 * Enumerates three auto-range modes: default, all values and visible values only.
 */
package com.dalvotix.dxcharts;

public enum AutoRangeMode {
    DEFAULT, ALL_VALUES, VISIBLE_VALUES
}
