/*
 * Identifies a storage location by id, name, level, bay and barcode.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class Location implements Serializable, Cloneable {
    public Integer LocationId;
    public String Name;
    public String Level;
    public Integer BayId;
    public String Barcode;

    @Override
    protected Location clone() throws CloneNotSupportedException {
        return (Location)super.clone();
    }
}
