/*
 * Legend appearance that holds an optional background colour.
 */
package com.dalvotix.dxcharts;

public class LegendStyle extends StyleBase {
    enum Property {BACKGROUND_COLOR}

    private Integer backgroundColor;

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Null clears the colour. Listeners are notified only when the new value differs from the old
     * one.
     */
    public void setBackgroundColor(Integer backgroundColor) {
        if (CompareHelper.areNotEquals(this.backgroundColor, backgroundColor)) {
            this.backgroundColor = backgroundColor;
            notifyListeners(Property.BACKGROUND_COLOR);
        }
    }
}
