/*
 * Label style holding one TextStyle; setTextStyle notifies listeners with TEXT_STYLE only when the
 * new value differs.
 */
package com.dalvotix.dxcharts;

public class SeriesLabelStyle extends StyleBase {
    enum Property {TEXT_STYLE}

    private TextStyle textStyle;

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(TextStyle textStyle) {
        if (CompareHelper.areNotEquals(this.textStyle, textStyle)) {
            this.textStyle = textStyle;
            notifyListeners(Property.TEXT_STYLE);
        }
    }
}
