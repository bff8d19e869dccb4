/*
 * Serializable sales and orders amounts for one store on one day.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.Date;

public class Commission implements Serializable {
    public Integer StoreId;
    public Double SalesAmount;
    public Double OrdersAmount;
    public Date Day;

}
