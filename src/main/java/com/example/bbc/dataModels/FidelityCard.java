/*
 * Serializable fidelity card, as parsed from a decoded barcode, with enabled flags for card and
 * card type, discount percent, initial points and spend per point.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.UUID;

public class FidelityCard implements Serializable {

    public Boolean IsFidelityCardEnabled;
    public Boolean IsFidelityCardTypeEnabled;
    public UUID    FidelityCardId;
    public String  FidelityCardCode;
    public Integer FidelityCardTypeId;
    public String  FidelityCardType;
    public Double  FidelityCardDiscountPercent;
    public Integer InitialFidelityPoints;
    public Double SpendAmountForPoint;
    public String  FidelityCardTypeName;

}
