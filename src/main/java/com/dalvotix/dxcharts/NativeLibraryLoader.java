/*
 * A static initializer loads the native chart library once, then passes the system display density
 * to the native screen mapping.
 */
package com.dalvotix.dxcharts;

import android.content.res.Resources;
import android.util.DisplayMetrics;

class NativeLibraryLoader {
    static {
        System.loadLibrary("DXChartsNative");
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        ChartBase.nativeCreateScreenMapping(metrics.density);
    }
}
