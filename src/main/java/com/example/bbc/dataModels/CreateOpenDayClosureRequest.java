/*
 * Request body with the store, cash register, user and amount for creating an open day closure.
 */
package com.example.bbc.dataModels;

import java.util.UUID;

public class CreateOpenDayClosureRequest {
    public Integer StoreId;
    public Integer CashRegister;
    public UUID UserId;
    public Double Amount;
}
