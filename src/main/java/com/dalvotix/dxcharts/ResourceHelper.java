package com.dalvotix.dxcharts;

import android.os.Build;
import android.util.TypedValue;

class ResourceHelper {

    /**
     * The dimension the context's theme gives the attribute, or null when the theme does not set it.
     */
    static Float getDimensionOrDefault(ContextProvider contextProvider, int attr) {
        TypedValue value = resolveAttribute(contextProvider, attr);
        if (value != null && value.type == TypedValue.TYPE_DIMENSION)
            return value.getDimension(contextProvider.getResources().getDisplayMetrics());
        return null;
    }

    /**
     * The colour the context's theme gives the attribute, or null when the theme does not set it.
     */
    static Integer getColorOrDefault(ContextProvider contextProvider, int attr) {
        TypedValue value = resolveAttribute(contextProvider, attr);
        if (value == null)
            return null;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId != 0)
            return getSimpleColor(contextProvider, value.resourceId);
        return null;
    }

    static int getSimpleColor(ContextProvider contextProvider, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return contextProvider.getContext().getColor(colorId);
        return contextProvider.getResources().getColor(colorId);
    }

    private static TypedValue resolveAttribute(ContextProvider contextProvider, int attr) {
        TypedValue value = new TypedValue();
        return contextProvider.getContext().getTheme().resolveAttribute(attr, value, true) ? value : null;
    }
}
