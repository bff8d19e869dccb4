/*
 * Turns a qualitative axis value into label text, using the custom formatter when one is set.
 */
package com.dalvotix.dxcharts;

class QualitativeAxisLabelTextProvider extends AxisLabelTextProvider {
    QualitativeAxisLabelTextProvider(AxisBase axis) {
        super(axis);
    }

    public String getLabelText(String value) {
        AxisLabelTextFormatter formatter = getCustomFormatter();
        String result = formatter != null ? formatter.format(value) : value;
        // A null from the formatter, or a null value with no formatter, becomes an empty string.
        return result != null ? result : "";
    }
}
