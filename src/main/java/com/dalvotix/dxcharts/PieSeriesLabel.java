package com.dalvotix.dxcharts;

/**
 * The labels of a pie series' slices. The text pattern takes {A} (the slice's label), {V} (its value) and
 * {VP} (its percentage of the series' total), each with an optional decimal format, e.g. {VP$0.0}.
 */
public class PieSeriesLabel extends ChartElement {
    enum Property {STYLE, TEXT_PATTERN, POSITION}

    private PieSeriesLabelStyle style;
    private String textPattern;
    private PieSeriesLabelPosition position = PieSeriesLabelPosition.OUTSIDE;

    public PieSeriesLabelStyle getStyle() {
        return style;
    }

    public void setStyle(PieSeriesLabelStyle style) {
        if (CompareHelper.areNotEquals(this.style, style)) {
            this.style = style;
            notifyListeners(Property.STYLE);
        }
    }

    public String getTextPattern() {
        return textPattern;
    }

    public void setTextPattern(String textPattern) {
        if (CompareHelper.areNotEquals(this.textPattern, textPattern)) {
            this.textPattern = textPattern;
            notifyListeners(Property.TEXT_PATTERN);
        }
    }

    public PieSeriesLabelPosition getPosition() {
        return position;
    }

    public void setPosition(PieSeriesLabelPosition position) {
        if (position != null && this.position != position) {
            this.position = position;
            notifyListeners(Property.POSITION);
        }
    }
}
