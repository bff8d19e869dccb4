// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.discovery.Discovery (the ePOS2 SDK is not served by
// any registry). A device stand-in: start reports one stand-in receipt printer on this machine (target
// "TCP:127.0.0.1", name "TM-m30 (stand-in)") to the listener on the main thread, unless stop came first.
package com.epson.epos2.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NAME = 0;

    public static final String STAND_IN_TARGET = "TCP:127.0.0.1";
    public static final String STAND_IN_NAME = "TM-m30 (stand-in)";

    private static int generation = 0;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener)
            throws Epos2Exception {
        if (context == null || filter == null || listener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        final int run = ++generation;
        if (filter.getDeviceType() != TYPE_ALL && filter.getDeviceType() != TYPE_PRINTER) return;
        final DeviceInfo device = new DeviceInfo(TYPE_PRINTER, STAND_IN_TARGET, STAND_IN_NAME, "127.0.0.1", "");
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (Discovery.class) {
                if (run != generation) return;
            }
            listener.onDiscovery(device);
        });
    }

    public static synchronized void stop() throws Epos2Exception {
        generation++;
    }
}
