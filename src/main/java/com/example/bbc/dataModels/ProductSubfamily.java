/*
 * A product subfamily, linked to its family by ProductFamilyId, with name, code and custom texts.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class ProductSubfamily implements Serializable {
    public int ProductSubfamilyId;
    public int ProductFamilyId;
    public String Name;
    public String Code;
    public String CustomName;
    public String CustomSubtitle;
}
