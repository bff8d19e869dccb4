// Stand-in for the Zebra EMDK enum com.symbol.emdk.barcode.ScannerResults (EMDK is not served by any
// registry).
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
