/*
 * Legend settings that notify listeners, such as the owning chart, whenever one of its four
 * properties changes.
 */
package com.dalvotix.dxcharts;

/**
 * Lists the points of the chart's series with their colours.
 */
public class Legend extends ChartElement {
    enum Property {HORIZONTAL_POSITION, VERTICAL_POSITION, ORIENTATION, STYLE}

    /**
     * The defaults are right outside, top, and top to bottom. There is no style until one is set.
     */
    private LegendHorizontalPosition horizontalPosition = LegendHorizontalPosition.RIGHT_OUTSIDE;
    private LegendVerticalPosition verticalPosition = LegendVerticalPosition.TOP;
    private LegendOrientation orientation = LegendOrientation.TOP_TO_BOTTOM;
    private LegendStyle style;

    public LegendHorizontalPosition getHorizontalPosition() {
        return horizontalPosition;
    }

    /**
     * Null and unchanged values are ignored, so listeners hear only real changes. The vertical
     * position and orientation setters follow the same rule.
     */
    public void setHorizontalPosition(LegendHorizontalPosition value) {
        if (value != null && horizontalPosition != value) {
            horizontalPosition = value;
            notifyListeners(Property.HORIZONTAL_POSITION);
        }
    }

    public LegendVerticalPosition getVerticalPosition() {
        return verticalPosition;
    }

    public void setVerticalPosition(LegendVerticalPosition value) {
        if (value != null && verticalPosition != value) {
            verticalPosition = value;
            notifyListeners(Property.VERTICAL_POSITION);
        }
    }

    public LegendOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(LegendOrientation value) {
        if (value != null && orientation != value) {
            orientation = value;
            notifyListeners(Property.ORIENTATION);
        }
    }

    public LegendStyle getStyle() {
        return style;
    }

    /**
     * Unlike the positions, the style can be set to null. A change is judged by
     * CompareHelper.areNotEquals rather than by identity.
     */
    public void setStyle(LegendStyle style) {
        if (CompareHelper.areNotEquals(this.style, style)) {
            this.style = style;
            notifyListeners(Property.STYLE);
        }
    }
}
