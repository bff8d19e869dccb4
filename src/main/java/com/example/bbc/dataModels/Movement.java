/*
 * Holds one movement row: season, store, contact, movement and receipt ids, time, gross and net
 * unit and row values with and without VAT, discount and quantity, plus barcode info for
 * formatting. IsChecked is annotated to be skipped by Gson when the serializer honors @Expose.
 */
package com.example.bbc.dataModels;

import com.example.bbc.utility.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Movement implements Serializable {
    public Integer SeasonId;
    public String ProductFamilyId;
    public String ContactId;
    public Integer StoreId;
    public UUID MovementId;
    public UUID ReceiptId;
    public String SeasonName;
    public Integer MovementNumber;
    public Date MovementTime;
    public Double GrossUnitValueVatIncluded;
    public Double NetUnitValueVatIncluded;
    public Double NetRowValueVatIncluded;
    public Double NetRowValueVatExcluded;
    public Double TotalDiscountValue;
    public Double Quantity;

    //Other properties
    @Expose(deserialize= false, serialize= false)
    public boolean IsChecked = false;

    @SerializedName("WSStyleInfo") //override JSON object name
    public WSBarcodeInfo BarcodeInfo;

    public String getFormattedQuantityString() {
        // Formats Quantity with BarcodeInfo's decimal places, so BarcodeInfo must be set first.
        return Util.doubleToStringWithDynamicDecimalPlaces(Quantity, BarcodeInfo.DecimalPlaces);
    }
}
