package com.dalvotix.dxcharts;

import android.content.res.Resources;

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
        Resources res = contextProvider.getResources();
        return res.getDimension(R.dimen.point_series_stroke_thickness);
    }
}
