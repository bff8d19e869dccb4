/*
 * An overlay that reports whether it can draw and then draws onto a canvas.
 */
package com.dalvotix.dxcharts;

import android.graphics.Canvas;

interface OverlayDrawableInterface {
    boolean canDraw();

    void draw(Canvas canvas, ContextProvider context);
}
