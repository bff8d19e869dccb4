/*
 * Request to decode a barcode, stamped with the configured store and register.
 */
package com.example.bbc.dataModels;

public class DecodeBarcodeRequest {
    public String Barcode;
    public Integer StoreId;
    public Integer CashRegister;
    public DecodeFilter Filter;

    public DecodeBarcodeRequest(String barcode) {
        this.Barcode = barcode;
        // Read from the Settings singleton at construction, so later settings changes leave this
        // request unchanged.
        StoreId = com.example.bbc.modules.Settings.Instance.storeId;
        CashRegister = com.example.bbc.modules.Settings.Instance.cashRegister;
        Filter = new DecodeFilter();
    }

    /**
     * Every flag defaults to true.
     */
    static class DecodeFilter {
        public Boolean AllowDownloadContactOnProcessFidelity = true;
        public Boolean AllowProcessFidelityAfterContact = true;
        public Boolean AllowProcessContactAfterFidelity = true;
    }
}
