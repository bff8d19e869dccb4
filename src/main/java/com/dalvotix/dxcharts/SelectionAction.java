/*
 * Three kinds of selection change: select, deselect and reset.
 */
package com.dalvotix.dxcharts;

public enum SelectionAction {
    SELECT, DESELECT, RESET
}
