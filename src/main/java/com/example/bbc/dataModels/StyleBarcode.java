/*
 * One barcode of a style with its type and default flag; StyleId here is a String.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class StyleBarcode implements Serializable, Cloneable {

    public Integer BarcodeTypeId;
    public String BarcodeTypeName;
    public String Barcode;
    public Boolean IsDefault;
    public String StyleId;
}
