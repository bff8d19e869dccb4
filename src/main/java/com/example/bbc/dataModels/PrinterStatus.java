/*
 * Plain printer status snapshot: a code and message text plus three state flags.
 */
package com.example.bbc.dataModels;

public class PrinterStatus {
    public String code = "";
    public String msg = "";
    public boolean isPrinterStateIdle = false;
    public boolean isPaperRollNearEnd = false;
    public boolean reqPrinterReset = false;
}
