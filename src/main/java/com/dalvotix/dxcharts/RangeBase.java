package com.dalvotix.dxcharts;

/**
 * The base of an axis' range.
 */
public abstract class RangeBase extends ChartElement {
    enum Property {WHOLE_RANGE, VISUAL_RANGE, SIDE_MARGIN}
}
