/*
 * Holds one line of a picking task: which product to take, how much is required, and from which
 * location, storage detail and container, with area, bay, lane and level details for finding it.
 * ProductContainer.addProduct(PickingItem) copies its barcode, style, picking and storage detail
 * ids and CurrentQuantity into a new container row.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.UUID;

public class PickingItem implements Serializable {
    public UUID PickingDetailId;
    public String ProductBarcode;
    public UUID StorageDetailId;
    public Float RequiredQuantity;
    public Integer PickedQuantity = 0;
    public String ProductId;
    public Integer StyleId;
    public String ProductCode;
    public String ProductName;
    public String ProductContainerBarcode;
    public String ProductContainerName;
    public Integer PickQuantity;
    public String LocationBarcode;
    public String LocationName;
    public Integer LocationId;
    public UUID ProductContainerId;
    public Integer AreaId;
    public String Area;
    public String ProductContainerTypeCode;

    public Integer AreaIndex, BayIndex, LaneIndex;
    public String Bay, Lane, Level;
    public Integer BayId, LaneId;
    public String Size, Color;

    @Expose(deserialize = false, serialize = false)
    public boolean IsLastPickingItem = false;
    @Expose(deserialize = false, serialize = false)
    public boolean IsProcessed = false;
    /**
     * CurrentQuantity, not PickedQuantity, becomes the row quantity when this item is added to a
     * container.
     */
    @Expose(deserialize = false, serialize = false)
    public int CurrentQuantity = 0;
}
