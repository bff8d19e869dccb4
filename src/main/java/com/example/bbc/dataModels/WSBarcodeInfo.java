/*
 * Serializable product data looked up by barcode, with price, VAT, stock, fiscal and sale flags
 * and an optional image. WorkOrder.addItem copies selected fields from it into a new order row.
 */
package com.example.bbc.dataModels;

import android.graphics.Bitmap;

import java.io.Serializable;

public class WSBarcodeInfo implements Serializable, Cloneable {

    public String Code;
    public Integer StyleId;
    public Double SalePrice;
    public String Barcode;
    public String CompositionExtended;
    public String Product;
    public String ProductFamilyName;
    public String ProductId;
    public String Description;
    public Double AvailableStockQuantity;
    public Integer StoreId;
    public Double WeightInGrams;
    public Integer VatId;
    public Double VatRate;
    public Boolean IsDiscountEnabled;
    public Boolean IsOutOfStockSaleEnabled;
    public Boolean IsPosSaleEnabled;
    public String UsageInstructions;
    public Boolean IsPriceChangeRequired;
    public Double Discount;
    public Bitmap ImageIcon;
    public String ColorName;
    public String SizeCode;
    public String UnitOfMeasure;
    public String FiscalExpenseTypeCode;
    public Integer FiscalExpenseTypeId;
    public Boolean MedicalDevice;
    public Integer DecimalPlaces;
    public Boolean HasLotNumber;
    public String Name;
    public Integer FiscalPrinterDepartment;

    @Override
    public WSBarcodeInfo clone() {
        try {
            return (WSBarcodeInfo) super.clone();
        } catch (Exception e) {
            return null;
        }
    }
}
