/*
 * One row of a product container: quantity, barcode and style, plus picking and storage detail ids
 * when the row comes from a picking item. BarcodeInfo and IsProcessed are local state set by
 * ProductContainer's add methods.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.UUID;

public class ProductContainerDetail implements Serializable,Cloneable {
    public UUID ProductContainerRowId;
    public UUID ProductContainerId;
    public Integer RowId;
    public Integer Quantity;
    public String Barcode;
    public Integer StyleId;
    public Integer SeasonId;
    public UUID StoreOrderDetailId;
    // picking fields:
    public UUID PickingDetailId;
    public UUID StorageDetailId;

    @Expose(deserialize = false, serialize = false)
    public WSBarcodeInfo BarcodeInfo;
    @Expose(deserialize = false, serialize = false)
    public boolean IsProcessed;

    /**
     * Shallow copy, so the clone shares its BarcodeInfo.
     */
    @Override
    public ProductContainerDetail clone() throws CloneNotSupportedException {
        return (ProductContainerDetail) super.clone();
    }
}
