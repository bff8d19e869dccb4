/*
 * Keeps one process-wide Handler on the main looper of the first non-null context passed to init,
 * so an Error can be rethrown on the main thread.
 */
package com.dalvotix.dxcharts;

import android.content.Context;
import android.os.Handler;

class UIHandler {
    private static UIHandler HANDLER;
    Handler handler;

    private UIHandler(Context ctx) {
        handler = new Handler(ctx.getMainLooper());
    }

    private void reThrowInternal(final Error err) {
        Runnable errRunnable = new Runnable() {
            @Override
            public void run() {
                // The throw happens later on the main thread, not on the thread that called
                // reThrow.
                throw err;
            }
        };
        handler.post(errRunnable);
    }

    public static synchronized void init(Context context) {
        if (HANDLER == null && context != null)
            HANDLER = new UIHandler(context);
    }

    public static void reThrow(Error err) {
        // Before a successful init, the error is dropped and reThrow returns normally.
        if(HANDLER != null)
            HANDLER.reThrowInternal(err);
    }
}
