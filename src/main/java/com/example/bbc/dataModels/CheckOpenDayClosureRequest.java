/*
 * Request body naming the store, cash register and user for an open day closure check.
 */
package com.example.bbc.dataModels;

import java.util.UUID;

public class CheckOpenDayClosureRequest {
    public Integer StoreId;
    public Integer CashRegister;
    public UUID UserId;
}
