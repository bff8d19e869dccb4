/*
 * Serializable detail row: a style and its quantity within one goods entrance.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.UUID;

public class EntranceGoodsDetail implements Serializable {
    public Integer              StyleId;
    public Double               Quantity;
    public UUID     EntranceGoodsId;

}
