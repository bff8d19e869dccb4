package com.dalvotix.dxcharts;

/**
 * The base of an axis constant line.
 */
public abstract class ConstantLineBase extends ChartElement {
    enum Property {AXIS_VALUE}
}
