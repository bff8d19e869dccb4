/*
 * Runs a listener's operation on a new background thread, then reports its outcome to the listener
 * on the main thread.
 */
package com.example.bbc.utility;

import android.os.Handler;
import android.os.Looper;

import com.example.bbc.interfaces.OperationListener;

public class ThreadHelper {

    // Runs listener.executedOperation on a background thread, then listener.onFinish on the UI
    // thread with the exception it threw, or null.
    public static void runInBackground(final OperationListener listener) {
        // The Handler is bound to the main looper explicitly, so this works even when called from
        // a thread without a looper.
        final Handler uiHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only Exception is caught: an Error thrown by the operation ends the thread, and
                // onFinish is never called.
                Exception exception = null;
                try {
                    listener.executedOperation();
                } catch (Exception ex) {
                    exception = ex;
                }

                // Copied into a final local because the inner Runnable can capture only final
                // variables.
                final Exception result = exception;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(result);
                    }
                });
            }
        }).start();
    }
}
