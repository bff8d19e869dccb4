// Stand-in for the Zebra EMDK class com.symbol.emdk.barcode.Scanner (EMDK is not served by any registry). A
// plain device stand-in, called members only: enable reports IDLE to the status listeners on the main thread,
// read arms a pending read, cancelRead disarms it; calls on a released scanner, or read/cancelRead on a disabled
// one, throw ScannerException. This machine has no trigger: pullTrigger (not EMDK's) stands in for pressing it with
// a barcode in view, so a pending read delivers the barcode to the data listeners.
package com.symbol.emdk.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner {
    public enum TriggerType { HARD, SOFT_ONCE, SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public TriggerType triggerType = TriggerType.HARD;

    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean readPending;
    private boolean released;

    private static Scanner lastEnabled;

    Scanner() {
    }

    /** The hard trigger pressed over a barcode: a pending read of the last enabled scanner gets it (on the main thread). */
    public static boolean pullTrigger(String barcode) {
        final Scanner scanner = lastEnabled;
        if (scanner == null) return false;
        synchronized (scanner) {
            if (!scanner.readPending) return false;
            scanner.readPending = false;
        }
        final ScanDataCollection scan = new ScanDataCollection(ScannerResults.SUCCESS, barcode);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DataListener l : scanner.dataListeners) l.onData(scan);
        });
        return true;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public synchronized void enable() throws ScannerException {
        checkNotReleased();
        enabled = true;
        lastEnabled = this;
        postStatus(StatusData.ScannerStates.IDLE);
    }

    public synchronized void disable() throws ScannerException {
        checkNotReleased();
        enabled = false;
        readPending = false;
    }

    public synchronized void release() throws ScannerException {
        enabled = false;
        readPending = false;
        released = true;
        dataListeners.clear();
        statusListeners.clear();
    }

    public synchronized void read() throws ScannerException {
        checkEnabled();
        readPending = true;
    }

    public synchronized void cancelRead() throws ScannerException {
        checkEnabled();
        readPending = false;
    }

    public synchronized boolean isReadPending() {
        return readPending;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized ScannerConfig getConfig() throws ScannerException {
        checkNotReleased();
        return config;
    }

    public synchronized void setConfig(ScannerConfig config) throws ScannerException {
        checkNotReleased();
        if (config == null) throw new ScannerException("config is null");
        this.config = config;
    }

    private void checkNotReleased() throws ScannerException {
        if (released) throw new ScannerException("scanner released");
    }

    private void checkEnabled() throws ScannerException {
        checkNotReleased();
        if (!enabled) throw new ScannerException("scanner not enabled");
    }

    private void postStatus(StatusData.ScannerStates state) {
        final StatusData status = new StatusData(state);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusListener l : statusListeners) l.onStatus(status);
        });
    }
}
