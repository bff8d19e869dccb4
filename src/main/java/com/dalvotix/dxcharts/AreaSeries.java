/*
 * A series type whose only member creates its native view in native code.
 */
package com.dalvotix.dxcharts;

public class AreaSeries extends XYSeries {
    @Override
    native long nativeCreateView();
}
