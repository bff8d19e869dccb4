// Stand-in for the Epson ePOS2 SDK interface com.epson.epos2.printer.ReceiveListener (the ePOS2 SDK is
// not served by any registry): the callback a print job's result comes back through.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
