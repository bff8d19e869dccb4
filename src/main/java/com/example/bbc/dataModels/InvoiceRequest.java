/*
 * Request linking a receipt and contact for an invoice, with store and register.
 */
package com.example.bbc.dataModels;

public class InvoiceRequest {
    public String ReceiptId;
    public String ContactId;
    public Integer StoreId;
    public Integer CashRegister;
}
