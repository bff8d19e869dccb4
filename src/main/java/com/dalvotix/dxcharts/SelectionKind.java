package com.dalvotix.dxcharts;

/**
 * What a tap selects: the tapped point or the whole series it belongs to.
 */
public enum SelectionKind {
    POINT, SERIES
}
