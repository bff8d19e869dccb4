/*
 * Turns raw integer selection data into an action and optional selected and deselected point sets.
 * The getters return these values unchanged.
 */
package com.dalvotix.dxcharts;

public class SelectionChangedInfo {

    private SelectionAction action;
    private SeriesPointInfo selectedInfo;
    private SeriesPointInfo deselectedInfo;

    SelectionChangedInfo(int action, int selectedSeries, int[] selectedPoints, int deselectedSeries, int[] deselectedPoints) {
        // The action is used as an index into SelectionAction.values(), so a value outside that
        // range throws ArrayIndexOutOfBoundsException.
        this.action = SelectionAction.values()[action];
        // A negative series index such as -1, or a null point array, means there are no points,
        // and the matching getter then returns null.
        if(selectedSeries >= 0 && selectedPoints != null)
            selectedInfo = new SeriesPointInfo(selectedSeries, selectedPoints);
        else
            selectedInfo = null;
        if(deselectedSeries >= 0 && deselectedPoints != null)
            deselectedInfo = new SeriesPointInfo(deselectedSeries, deselectedPoints);
        else
            deselectedInfo = null;
    }

    public SelectionAction getAction() {
        return action;
    }

    public SeriesPointInfo getSelectedInfo() {
        return selectedInfo;
    }

    public SeriesPointInfo getDeselectedInfo() {
        return deselectedInfo;
    }

}
