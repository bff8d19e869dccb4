/*
 * Holds an object for the life of a surface. Surface creation and size changes are ignored.
 * Destroying the surface clears the object after 300 ms, on the main thread of the given context.
 */
package com.dalvotix.dxcharts;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

class SurfaceBinder implements SurfaceHolder.Callback {
    private Object obj;
    private Context ctx;

    public SurfaceBinder(Object obj, Context ctx) {
        this.obj = obj;
        this.ctx = ctx;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        delayedUnbind();
    }

    void setObject(Object obj) {
        this.obj = obj;
    }

    // Releases the bound object on the main looper after a short delay.
    private void delayedUnbind() {
        final Runnable unbinder = new Runnable() {
            @Override
            public void run() {
                setObject(null);
            }
        };
        // The clear is not cancelled, so an object set with setObject during the delay is still
        // cleared to null.
        new Handler(ctx.getMainLooper()).postDelayed(unbinder, 300);
    }
}
