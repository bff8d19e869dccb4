/*
 * Request body with the amount, cash register, store and generator code for a new voucher.
 */
package com.example.bbc.dataModels;

public class CreateVoucherRequest {
    public Double Amount;
    public Integer CashRegister;
    public Integer StoreId;
    public String VoucherGeneratorCode;
}
