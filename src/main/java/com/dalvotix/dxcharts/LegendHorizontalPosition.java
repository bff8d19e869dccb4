/*
 * Five horizontal legend positions, two of which are outside placements.
 */
package com.dalvotix.dxcharts;

public enum LegendHorizontalPosition {
    LEFT_OUTSIDE, LEFT, CENTER, RIGHT, RIGHT_OUTSIDE
}
