/*
 * Voucher check request; store and register are read from Settings when the object is built.
 */
package com.example.bbc.dataModels;

import com.example.bbc.modules.Settings;

public class ValidateVoucherRequest {

    public Integer StoreId = Settings.Instance.storeId;
    public Integer CashRegister = Settings.Instance.cashRegister;
    public String VoucherCode = "";
}
