/*
 * The fill color for an axis strip, loaded from the theme attribute that matches the axis kind.
 */
package com.dalvotix.dxcharts;

public class StripStyle extends StyleBase {
    enum Property {FILL}

    private Integer fill;

    @Override
    void initDefaultStyle(ContextProvider context, Object... params) {
        super.initDefaultStyle(context, params);
        
        boolean isArgumentAxis = true;
        // If there is no first parameter, or it is not a Boolean, the argument-axis color is used;
        // passing false selects the Y strip color.
        if (params.length > 0 && params[0] instanceof Boolean)
            isArgumentAxis = (boolean)params[0];

        fill = ResourceHelper.getColorOrDefault(context, isArgumentAxis
                    ? R.attr.dxChartAxisXStripColor
                    : R.attr.dxChartAxisYStripColor);
    }

    public Integer getFill() {
        return fill;
    }

    public void setFill(Integer fill) {
        // Listeners get FILL only on a real change. Null is accepted because fill is an Integer.
        if (CompareHelper.areNotEquals(this.fill, fill)) {
            this.fill = fill;
            notifyListeners(Property.FILL);
        }
    }
}
