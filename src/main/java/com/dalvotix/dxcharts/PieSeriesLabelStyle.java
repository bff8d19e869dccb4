/*
 * Adds a connector line thickness to series label styling for pie charts. Its default comes from a
 * theme attribute, and listeners are told when it changes.
 */
package com.dalvotix.dxcharts;

public class PieSeriesLabelStyle extends SeriesLabelStyle {
    private Float connectorThickness;

    @Override
    void initDefaultStyle(ContextProvider contextProvider, Object... args) {
        super.initDefaultStyle(contextProvider, args);
        connectorThickness = ResourceHelper.getDimensionOrDefault(contextProvider, R.attr.dxPieChartLabelConnectorThickness);
    }

    public Float getConnectorThickness() {
        return connectorThickness;
    }

    public void setConnectorThickness(Float connectorThickness) {
        // Listeners get CONNECTOR_THICKNESS only when CompareHelper finds the new value differs,
        // so setting the same value again notifies no one.
        if (CompareHelper.areNotEquals(this.connectorThickness, connectorThickness)) {
            this.connectorThickness = connectorThickness;
            notifyListeners(Property.CONNECTOR_THICKNESS);
        }
    }

    enum Property {
        CONNECTOR_THICKNESS,
    }
}
