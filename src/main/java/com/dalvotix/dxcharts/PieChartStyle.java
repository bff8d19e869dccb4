package com.dalvotix.dxcharts;

import java.util.Arrays;

public class PieChartStyle extends StyleBase {
    enum Property {PALETTE, BACKGROUND_COLOR}

    private int[] palette;
    private Integer backgroundColor;

    /**
     * Gets or sets the colours of the pie slices (the slice at index i takes the colour at i modulo the palette's length).
     */
    public int[] getPalette() {
        return palette;
    }

    public void setPalette(int[] palette) {
        if (!Arrays.equals(this.palette, palette)) {
            this.palette = palette;
            notifyListeners(Property.PALETTE);
        }
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        if (CompareHelper.areNotEquals(this.backgroundColor, backgroundColor)) {
            this.backgroundColor = backgroundColor;
            notifyListeners(Property.BACKGROUND_COLOR);
        }
    }
}
