package com.dalvotix.dxcharts;

class NumericAxisLabelTextProvider extends AxisLabelTextProvider {
    NumericAxisLabelTextProvider(AxisBase axis) {
        super(axis);
    }

    public String getLabelText(double value, String format) {
        String res = null;
        AxisLabelTextFormatter cs = getCustomFormatter();
        if (cs != null)
            res = cs.format(value);
        else
            res = FormatHelper.formatDecimal(value, format);
        return res != null ? res : ""; //$NON-NLS-1$
    }
}
