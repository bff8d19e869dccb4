/*
 * Maps nullable Integer colors to native ints and back, with 0xFFFFFF encoding null both ways.
 */
package com.dalvotix.dxcharts;

class ColorHelper {

    static final int EmptyColor = 0xFFFFFF;

    static Integer convertFromNativeColor(int color) {
        return color == EmptyColor ? null : color;
    }

    static int convertToNativeColor(Integer color) {
        return color == null ? EmptyColor : color;
    }
}
