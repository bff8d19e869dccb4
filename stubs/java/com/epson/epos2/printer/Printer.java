// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.printer.Printer (the ePOS2 SDK is not served by any
// registry). A plain device stand-in written from how the app calls it, called members only: it keeps the
// text lines, barcodes, symbols and cuts it is given; sendData writes that receipt as text to
// <files dir>/epos2-printer/receipt-<n>.txt and reports success (code 0) to the ReceiveListener on the main
// thread. connect fails for an empty target; once connected, getStatus reports connected, online, no error.
package com.epson.epos2.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the receipt as plain text in memory and, on sendData, writes it to a numbered file under
 * the app's files dir, unlike the ePOS2 SDK's Printer, which sends print commands to a device.
 */
public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int NO_ERR = 0;
    public static final int PARAM_DEFAULT = -2;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int FONT_A = 0;
    public static final int FONT_B = 1;
    public static final int CUT_FEED = 1;
    public static final int HRI_BELOW = 2;

    /** Receipt files go to this folder of the Context's files dir. */
    public static final String OUTPUT_DIR = "epos2-printer";
    private static final int COLUMNS = 48;
    private static int receiptCounter = 0;

    private final Context context;
    private ReceiveListener receiveListener;
    private final StringBuilder receipt = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private int align = ALIGN_LEFT;
    private String target;
    private boolean connected;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (context == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.receiveListener = listener;
    }

    /**
     * Ignores the font in this stub, while the SDK adds a font command to the buffer; addTextSize
     * and addTextStyle below are likewise empty.
     */
    public synchronized void addTextFont(int font) throws Epos2Exception {
    }

    public synchronized void addTextAlign(int align) throws Epos2Exception {
        this.align = align;
    }

    public synchronized void addTextSize(int width, int height) throws Epos2Exception {
    }

    public synchronized void addTextStyle(int reverse, int ul, int em, int color) throws Epos2Exception {
    }

    public synchronized void addText(String data) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        for (char c : data.toCharArray()) {
            if (c == '\n') endLine();
            else if (c != '\r') line.append(c);
        }
    }

    public synchronized void addFeedLine(int lines) throws Epos2Exception {
        if (line.length() > 0) endLine();
        for (int i = 0; i < lines; i++) receipt.append('\n');
    }

    public synchronized void addCut(int type) throws Epos2Exception {
        if (line.length() > 0) endLine();
        receipt.append("-------------------- cut -------------------\n");
    }

    public synchronized void addBarcode(String data, int type, int hri, int font, int width, int height)
            throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        if (line.length() > 0) endLine();
        line.append("[BARCODE ").append(data).append(']');
        endLine();
    }

    public synchronized void addSymbol(String data, int type, int level, int width, int height, int size)
            throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        if (line.length() > 0) endLine();
        line.append("[QR ").append(data).append(']');
        endLine();
    }

    public synchronized void clearCommandBuffer() {
        receipt.setLength(0);
        line.setLength(0);
        align = ALIGN_LEFT;
    }

    /**
     * Only checks that the target is not blank and ignores the timeout, where the SDK opens a
     * connection to the device at that target.
     */
    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || target.trim().isEmpty()) {
            throw new Epos2Exception("No printer target", Epos2Exception.ERR_PARAM);
        }
        this.target = target;
        connected = true;
    }

    public synchronized void disconnect() throws Epos2Exception {
        connected = false;
    }

    /**
     * Does nothing here, unlike the SDK, which starts a transaction with the printer;
     * endTransaction below is empty too.
     */
    public synchronized void beginTransaction() throws Epos2Exception {
    }

    public synchronized void endTransaction() throws Epos2Exception {
    }

    public synchronized PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(connected);
    }

    /** Writes the receipt built so far to a file, empties the buffer and reports success on the main thread. */
    public void sendData(int timeout) throws Epos2Exception {
        final PrinterStatusInfo status;
        synchronized (this) {
            if (!connected) throw new Epos2Exception("Printer not connected", Epos2Exception.ERR_ILLEGAL);
            if (line.length() > 0) endLine();
            writeReceipt(receipt.toString());
            receipt.setLength(0);
            status = getStatus();
        }
        final ReceiveListener listener = receiveListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPtrReceive(this, Epos2CallbackCode.CODE_SUCCESS, status, ""));
        }
    }

    private void endLine() {
        int pad = 0;
        if (align == ALIGN_CENTER) pad = (COLUMNS - line.length()) / 2;
        else if (align == ALIGN_RIGHT) pad = COLUMNS - line.length();
        for (int i = 0; i < pad; i++) receipt.append(' ');
        receipt.append(line).append('\n');
        line.setLength(0);
    }

    private void writeReceipt(String text) throws Epos2Exception {
        File dir = new File(context.getFilesDir(), OUTPUT_DIR);
        synchronized (Printer.class) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new Epos2Exception("Cannot create " + dir, Epos2Exception.ERR_FAILURE);
            }
            File file;
            do {
                file = new File(dir, "receipt-" + (++receiptCounter) + ".txt");
            } while (file.exists());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new Epos2Exception("Cannot write " + file + ": " + e.getMessage(), Epos2Exception.ERR_FAILURE);
            }
        }
    }
}
