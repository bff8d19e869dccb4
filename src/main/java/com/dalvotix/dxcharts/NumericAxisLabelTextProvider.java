/*
 * Turns numeric axis values into label text, preferring a custom formatter over the format string
 * and never returning null.
 */
package com.dalvotix.dxcharts;

class NumericAxisLabelTextProvider extends AxisLabelTextProvider {
    NumericAxisLabelTextProvider(AxisBase axis) {
        super(axis);
    }

    public String getLabelText(double value, String format) {
        String res = null;
        AxisLabelTextFormatter formatter = getCustomFormatter();
        // The format argument is ignored when a custom formatter is set.
        if (formatter != null)
            res = formatter.format(value);
        else
            res = FormatHelper.formatDecimal(value, format);
        return res != null ? res : ""; //$NON-NLS-1$
    }
}
