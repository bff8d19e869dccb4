/*
 * Holds season data for a product: season dates, available, commercial and virtual quantities, and
 * sale end and validity day counts; it has no behavior.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.Date;

public class Lot implements Serializable {
    public Integer SeasonId;
    public String SeasonName;
    public Date StartDate;
    public Date EndDate;
    public Double SeasonAvailableQuantity;
    public String ProductId;
    public Double SeasonCommercialQuantity;
    public Integer SaleEndDays;
    public Integer ValidityDays;
    public Double VirtualSeasonQuantity;
}
