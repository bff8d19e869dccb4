/*
 * The Zebra label printer. Labels are raw printer text (ZPL) sent over a plain TCP socket to the label
 * printer set in the settings (Settings.labelPrinterAddress, Settings.labelPrinterPort; port 9100 when none
 * is set); one connection per job, closed when the job is written. printLabelsForItems fills the loaded label
 * type's FormDefinition once per item: each "{i}" becomes the item's field named by Var<i> (a WSBarcodeInfo
 * field such as Name, Code, Barcode, SalePrice, ColorName, SizeCode; a ShoppingCartItem field such as
 * quantity; or Lot for the lot's name). Every method throws on failure with a message that can be shown.
 */
package com.example.bbc.printers;

import android.content.Context;

import com.example.bbc.dataModels.LabelType;
import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.dataModels.WSBarcodeInfo;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class ZebraLabelPrinter {
    public static final int DEFAULT_PORT = 9100;
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_VARS = 30;

    private final Context context;

    public ZebraLabelPrinter(Context context) {
        this.context = context;
    }

    public void printLabel(String label) throws Exception {
        if (label == null || label.isEmpty()) throw new Exception("The label is empty.");
        try (Socket socket = open(Settings.Instance.labelPrinterAddress, Settings.Instance.labelPrinterPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(label.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Prints one label per item with the loaded label type. */
    public void printLabelsForItems(List<ShoppingCartItem> items) throws Exception {
        List<LabelType> types = State.Instance.labelTypes;
        if (types == null || types.isEmpty()) throw new Exception("No label type is loaded.");
        LabelType type = types.get(0);
        StringBuilder labels = new StringBuilder();
        for (ShoppingCartItem item : items) labels.append(fillLabel(type, item));
        printLabel(labels.toString());
    }

    static String fillLabel(LabelType type, ShoppingCartItem item) throws Exception {
        String label = type.FormDefinition;
        if (label == null || label.isEmpty()) throw new Exception("The label type " + type.Description + " has no form.");
        int vars = Math.min(type.Vars == null ? 0 : type.Vars, MAX_VARS);
        for (int i = 0; i < vars; i++) {
            String field = (String) LabelType.class.getField("Var" + i).get(type);
            label = label.replace("{" + i + "}", fieldValue(item, field));
        }
        return label;
    }

    private static String fieldValue(ShoppingCartItem item, String field) throws Exception {
        if (field == null || field.isEmpty()) return "";
        Object value;
        if (field.equalsIgnoreCase("Lot")) {
            value = item.Lot == null ? null : item.Lot.SeasonName;
        } else {
            try {
                value = WSBarcodeInfo.class.getField(field).get(item.barcodeInfo);
            } catch (NoSuchFieldException e) {
                try {
                    value = ShoppingCartItem.class.getField(field).get(item);
                } catch (NoSuchFieldException e2) {
                    throw new Exception("Unknown label field " + field + ".");
                }
            }
        }
        if (value == null) return "";
        String text = value instanceof Double ? String.format(Locale.ROOT, "%.2f", value) : value.toString();
        return text.replace('^', ' ').replace('~', ' '); // ZPL command characters
    }

    /** Opens and closes a connection to the label printer; throws when it does not answer. */
    public static void testConnection(Context context, String address, Integer port) throws Exception {
        open(address, port).close();
    }

    /** Finds the label printers on the network through the Zebra SDK: the handler hears each one, then discoveryFinished. */
    public static void discoverPrinters(DiscoveryHandler handler) throws Exception {
        if (handler == null) throw new IllegalArgumentException("No discovery handler.");
        NetworkDiscoverer.findPrinters(handler);
    }

    private static Socket open(String address, Integer port) throws Exception {
        if (address == null || address.trim().isEmpty()) throw new Exception("The label printer address is not set.");
        int p = port == null ? DEFAULT_PORT : port;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.trim(), p), TIMEOUT_MS);
        } catch (IOException e) {
            socket.close();
            throw new Exception("Cannot connect to the label printer at " + address.trim() + ":" + p + " (" + e.getMessage() + ").", e);
        }
        return socket;
    }
}
