package com.example.bbc.interfaces;

import com.example.bbc.dataModels.PrinterStatus;

public interface GetPrinterStatusListener {
    // printerStatus is null when the status could not be read
    void onFinish(PrinterStatus printerStatus);
}
