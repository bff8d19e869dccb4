package com.dalvotix.dxcharts;

/**
 * Which value of the source series' points an indicator is calculated from.
 * AUTO takes the close value of financial data and the value otherwise.
 */
public enum ValueLevel {
    AUTO, VALUE, WEIGHT, HIGH, LOW, OPEN, CLOSE
}
