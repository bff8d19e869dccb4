/*
 * Names one producer and counts its products, starting at zero.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class ProducerView implements Serializable {
    public Integer ProducerId;
    public String ProducerName;
    public int CountProducts = 0;
}
