/*
 * Enumerates the three selection modes NONE, SINGLE and MULTIPLE.
 */
package com.dalvotix.dxcharts;

public enum SelectionMode {
    NONE, SINGLE, MULTIPLE
}
