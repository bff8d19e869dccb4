/*
 * Request for a product's lots, keyed by product id, store and register.
 */
package com.example.bbc.dataModels;

public class GetLotsForProductRequest {
    public Integer CashRegister;
    public String ProductId;
    public Integer StoreId;
}
