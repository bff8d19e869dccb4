/*
 * Serializable store record: identity, address and contact fields, and its company.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Store implements Serializable
{
    public Integer StoreId;
    public String Name;
    public String Code;
    public String City;
    public String Address;
    public String ApartmentNumber;
    public String StreetNumber;
    public String RegionCode;
    public String PostalCode;
    public String Tel;
    public String Fax;
    public String Email;
    public String Description;
    public String ExternalCode;

    /**
     * Gson maps the JSON name Companies to this single Company field.
     */
    @SerializedName("Companies")
    public Company Company;
}
