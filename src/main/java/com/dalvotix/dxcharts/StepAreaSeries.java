/*
 * An area series whose inverted-step flag is read and written entirely through native calls, with
 * no Java field, and which uses its own native view.
 */
package com.dalvotix.dxcharts;

public class StepAreaSeries extends AreaSeries {
    public boolean isInvertedStep() {
        return nativeGetInvertedStep();
    }
    public void setInvertedStep(boolean value) {
        nativeSetInvertedStep(value);
    }

    @Override
    native long nativeCreateView();
    native boolean nativeGetInvertedStep();
    native void nativeSetInvertedStep(boolean value);
}
