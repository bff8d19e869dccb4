/*
 * Serializable style row with product, color, size, price and stock data plus its barcodes. Two
 * static map overloads use a default Gson instance: one turns a JSON array into a list of these
 * objects, and the other turns one object back into JSON.
 */
package com.example.bbc.dataModels;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * the 'style' in endpoint view form
 */
public class WSStylesView implements Serializable {

    public Integer StoreId;
    public String Barcode;
    public String ProductId;
    public Integer ColorId;
    public String ColorGroupName;
    public String ColorName;
    public Double AvailableStockQuantity;
    public String ProductName;
    public Integer ProducerId;
    public Integer StyleAttributeId;
    public String StyleAttributeName;
    public Integer ProducerLineId;
    public Integer ColorGroupId;
    public Integer StyleId;
    public String ProducerLineName;
    public Double Discount;
    public String ProducerName;
    public String SizeCode;
    public Integer SizeId;
    public Double SalePrice;
    public List<StyleBarcode> StyleBarcodes = new ArrayList<StyleBarcode>();
    public Boolean ShouldReloadStyleBarcode = true;

    /**
     * Returns a fixed-size list backed by the parsed array, so add or remove throws. Gson returns
     * null for empty input, and Arrays.asList then throws.
     */
    public static List<WSStylesView> map(String jsonStyles) {
        Gson gson = new GsonBuilder().create();
        WSStylesView[] styles = gson.fromJson(jsonStyles, WSStylesView[].class);
        return Arrays.asList(styles);
    }

    public static String map(WSStylesView style) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(style);
    }
}
