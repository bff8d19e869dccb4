/*
 * Describes one move row: a source container and location, the product and quantity, and a
 * destination container and location. IsProcessed marks the row as placed, and the two methods
 * keep it in step with the destination location fields, which Job filters on to list unmoved rows
 * and rows moved to a location.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.UUID;

public class JobDetail implements Serializable {
    public UUID ProductContainerRowId;
    //Source
    public UUID SourceProductContainerId;
    public String SourceProductContainerName;
    public String SourceProductContainerBarcode;
    public Integer SourceLocationId;
    public String SourceLocationBarcode;
    public String SourceLocationName;
    //Product
    public String ProductBarcode;
    public String ProductCode;
    public String ProductName;
    public String Color;
    public String Size;
    public Integer Quantity;
    public Integer SeasonId;
    public Integer StyleId;
    //Destination
    public UUID DestinationProductContainerId;
    public String DestinationProductContainerName;
    public String DestinationProductContainerBarcode;
    public Integer DestinationLocationId;
    public String DestinationLocationBarcode;
    public String DestinationLocationName;

    public Integer RowIndex;
    public Integer MovedQuantity;

    public boolean IsProcessed;

    public void moveToDestinationLocation(Location location)
    {
        // Copies id, barcode and name from the location and leaves the destination container
        // fields as they are.
        DestinationLocationId = location.LocationId;
        DestinationLocationBarcode = location.Barcode;
        DestinationLocationName = location.Name;
        IsProcessed = true;
    }

    public void removeFromDestinationLocation()
    {
        // Undoes moveToDestinationLocation, so the row counts as unmoved again.
        DestinationLocationId = null;
        DestinationLocationBarcode = null;
        DestinationLocationName = null;
        IsProcessed = false;
    }
}
