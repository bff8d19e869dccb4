/*
 * Request for a product's label by barcode, store, register and filter date.
 */
package com.example.bbc.dataModels;

import java.util.Date;

public class GetLabelForProductRequest {
    public String Barcode;
    public Integer StoreId;
    public Integer CashRegister;
    public Date FilterDate;
}
