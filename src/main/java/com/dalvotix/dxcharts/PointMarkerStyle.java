/*
 * Supplies default marker fill, stroke colour and stroke thickness for point series from app
 * resources, for the MarkerStyle base.
 */
package com.dalvotix.dxcharts;

class PointMarkerStyle extends MarkerStyle {
    @Override
    int getFillFromResources(ContextProvider contextProvider) {
        return ResourceHelper.getSimpleColor(contextProvider, R.color.color_point_series);
    }

    @Override
    int getStrokeFromResources(ContextProvider contextProvider) {
        return ResourceHelper.getSimpleColor(contextProvider, R.color.color_point_series_stroke);
    }

    @Override
    float getStrokeThicknessFromResources(ContextProvider contextProvider) {
        // Resources.getDimension returns the dimension already converted to pixels as a float.
        return contextProvider.getResources().getDimension(R.dimen.point_series_stroke_thickness);
    }
}
