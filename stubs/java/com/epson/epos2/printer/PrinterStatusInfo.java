// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.printer.PrinterStatusInfo (the ePOS2 SDK is not
// served by any registry). A device stand-in: the status of the stand-in printer.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    private final int connection;
    private final int online;
    private final int errorStatus;

    PrinterStatusInfo(boolean connected) {
        this.connection = connected ? Printer.TRUE : Printer.FALSE;
        this.online = connected ? Printer.TRUE : Printer.FALSE;
        this.errorStatus = Printer.NO_ERR;
    }

    /** Printer.TRUE (1) when connected. */
    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    /** Printer.NO_ERR (0) when the printer has no error. */
    public int getErrorStatus() {
        return errorStatus;
    }
}
