/*
 * Five vertical legend positions, two of which are outside placements.
 */
package com.dalvotix.dxcharts;

public enum LegendVerticalPosition {
    TOP_OUTSIDE, TOP, CENTER, BOTTOM, BOTTOM_OUTSIDE
}
