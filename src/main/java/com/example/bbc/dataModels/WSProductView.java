/*
 * Plain serializable holder for one product as the service delivers it. It holds identity codes;
 * producer, line, family, subfamily, season and size-class ids with their names; VAT data; sale
 * price; sold quantity; creation time; sale and discount flags; and an image. It has no methods,
 * so callers read and write the public fields directly.
 */
package com.example.bbc.dataModels;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

/**
 * this is the 'product' in endpoint form
 */
public class WSProductView implements Serializable {

    public String Code;
    public String VatCode;
    public String DefaultBarcode;
    public Bitmap ImageIcon;
    public String ProducerName;
    public Integer ProductFamilyId;
    public Boolean idPriceChangeRequired;
    public Integer SizeClassId;
    public Integer FiscalPrinterDepartament;
    public Boolean isPosSaleEnabled;
    public Boolean MedicalDevice;
    public String Name;
    public Integer CountryVatId;
    public Boolean isOutOfStockSaleEnabled;
    public Integer ProducerLineId;
    public Date CreateTime;
    public Integer SeasonId;
    public String SizeClassName;
    public Integer ProductSubfamilyId;
    public String ProductId;
    public String SeasonName;
    public String UnitOfMeasure;
    public String ProductFamilyName;
    public Integer CountryVatRate;
    public Double SalePrice;
    public Boolean isDiscountEnabled;
    public Integer ProducerId;
    public Integer DecimalPlaces;
    public String ProducerLineName;
    public Integer StoreId;
    public String ProductSubfamilyName;
    public String VatName;
    public Integer VatId;
    public Double SoldQuantity;
    public String Description;
}
