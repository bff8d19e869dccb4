package com.dalvotix.dxcharts;

/**
 * How selected points are drawn.
 */
public enum SelectionBehavior {
    COLOR, HATCH
}
