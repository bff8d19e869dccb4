// Stand-in for the Zebra EMDK class com.symbol.emdk.EMDKManager (EMDK is not served by any registry). A plain
// device stand-in: on a machine whose android.os.Build.MANUFACTURER does not start with "Zebra" (or
// "Symbol") getEMDKManager reports FAILURE and never calls the listener, so the app uses its camera scanner.
// On a Zebra device it reports SUCCESS and opens a manager on the main thread (onOpened).
package com.symbol.emdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;
    private boolean released;

    private EMDKManager() {
    }

    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        if (context == null || listener == null || !isZebraDevice()) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE);
        }
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    private static boolean isZebraDevice() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return maker.startsWith("zebra") || maker.startsWith("symbol");
    }

    public synchronized Object getInstance(FEATURE_TYPE type) {
        if (released || type != FEATURE_TYPE.BARCODE) return null;
        if (barcodeManager == null) barcodeManager = new BarcodeManager();
        return barcodeManager;
    }

    public synchronized void release() {
        released = true;
        barcodeManager = null;
    }
}
