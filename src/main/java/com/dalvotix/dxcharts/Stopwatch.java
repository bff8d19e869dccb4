/*
 * Times a span in wall-clock milliseconds and logs it under the tag "DX".
 */
package com.dalvotix.dxcharts;

import android.util.Log;

class Stopwatch
{
    private String name;
    private boolean started;
    private long begin;
    private long end;

    public Stopwatch(String name)
    {
        this.name = name;
        // Timing starts at construction, so a later start() call does nothing until stop() runs.
        start();
    }

    public void start()
    {
        if (!started)
        {
            begin = System.currentTimeMillis();
            started = true;
        }
    }

    public int getDelta()
    {
        // While running, the result is -1, not the elapsed time.
        if (started)
            return -1;

        // For example, begin 1000 and end 1250 give 250.
        return (int)(end - begin);
    }

    public void stop(boolean debugLog)
    {
        if (started)
        {
            end = System.currentTimeMillis();
            started = false;
        }

        // A second stop() logs the previous delta again, because end is not updated.
        if (debugLog)
            Log.d("DX", String.format("EXECUTION TIME: %s - %d ms", name, getDelta()));
    }

    public void stop()
    {
        stop(true);
    }
}
