/*
 * Describes a kind of product container by id, code and name, and maps between the
 * ProductContainer.Types enum, the codes DC, IB, PIL, PAL, STK and ISTK, and localized labels.
 * getProductContainerType turns an enum value into the loaded type from
 * State.Instance.productContainerTypes by matching codes.
 */
package com.example.bbc.dataModels;

import android.content.Context;

import com.example.bbc.ipos.R;
import com.example.bbc.modules.State;

import java.io.Serializable;

public class ProductContainerType implements Serializable {
    public Integer ProductContainerTypeId;
    public String Code;
    public String Name;

    /**
     * Every enum value has a case; a null type throws NullPointerException at the switch.
     */
    public static String getCodeForType(ProductContainer.Types type){
        switch (type) {
            case Default:
                return "DC";
            case Inventory:
                return "IB";
            case Picking:
                return "PIL";
            case Packing:
                return "PAL";
            case Storage:
                return "STK";
            case IndivisibleStorage:
                return "ISTK";
        }
        return "";
    }

    /**
     * Returns the first loaded type whose Code matches, or null when none does; each loaded Code
     * must be non-null.
     */
    public static ProductContainerType getProductContainerType(ProductContainer.Types type) {
        String code = getCodeForType(type);
        for (ProductContainerType pct : State.Instance.productContainerTypes) {
            if (pct.Code.equals(code)){
                return pct;
            }
        }
        return null;
    }

    public ProductContainer.Types getType() {
        return getType(Code);
    }

    /**
     * Inverse of getCodeForType; unknown codes map to Default and a null code throws at the
     * switch.
     */
    public static ProductContainer.Types getType(String code){
        switch (code) {
            case "DC":
                return ProductContainer.Types.Default;
            case "IB":
                return ProductContainer.Types.Inventory;
            case "PIL":
                return ProductContainer.Types.Picking;
            case "PAL":
                return ProductContainer.Types.Packing;
            case "STK":
                return ProductContainer.Types.Storage;
            case "ISTK":
                return ProductContainer.Types.IndivisibleStorage;
        }
        return ProductContainer.Types.Default;
    }

    public String getCodeString(Context context) {
        return getCodeString(context, Code);
    }

    /**
     * Maps each code to a string resource, e.g. STK to GeneralDivisible and ISTK to
     * GeneralIndivisible; unknown codes get the Default label.
     */
    public static String getCodeString(Context context, String code) {
        switch (code) {
            case "DC":
                return context.getString(R.string.GeneralDefault);
            case "IB":
                return context.getString(R.string.GeneralInventory);
            case "PIL":
                return context.getString(R.string.GeneralPickingList);
            case "PAL":
                return context.getString(R.string.GeneralPackingList);
            case "STK":
                return context.getString(R.string.GeneralDivisible);
            case "ISTK":
                return context.getString(R.string.GeneralIndivisible);
        }
        return context.getString(R.string.GeneralDefault);
    }
}
