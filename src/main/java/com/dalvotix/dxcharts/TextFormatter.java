package com.dalvotix.dxcharts;

/**
 * Formats the values the native pattern parser puts into label texts.
 */
class TextFormatter {
    public String formatDecimal(double value, String format) {
        return FormatHelper.formatDecimal(value, format);
    }
}
