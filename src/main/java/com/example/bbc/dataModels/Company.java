/*
 * Serializable company record with identity, address, tax, banking and contact fields, with the
 * country read from the "Countries" key by Gson. DocumentHeaderImage is transient, so neither Java
 * serialization nor Gson carries the bitmap, and it is absent after either kind of
 * deserialization.
 */
package com.example.bbc.dataModels;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Company implements Serializable {
    public Integer CompanyId;
    public String Name;
    public String OwnerName;
    public String IsolationLevel;
    public Boolean IsDefaultCompany;
    public String Address;
    public String StreetNumber;
    public String PostalCode;
    public String City;
    public String Description;
    public String Code;
    public Integer ZoneId;
    public String VatCode;
    public Integer VatId;
    public String FiscalCode;
    public String HealthInsuranceCode;
    public String ExternalCode;
    public Integer PaymentTypeId;
    public Integer BankId;
    public String RegionCode;
    @SerializedName("Countries")
    public Country Country;
    public String Type;
    public String Tel;
    public String Fax;
    public String Email;
    public transient Bitmap DocumentHeaderImage;
    public String ApartmentNumber;
    public Boolean IsGoodsSupplier;
    public Boolean IsInConsignment;
}
