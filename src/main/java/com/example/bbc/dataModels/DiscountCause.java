/*
 * Serializable discount cause with its limits and flags.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class DiscountCause implements Serializable {
    public Integer DiscountCauseId;
    public Integer CountryId;
    public String  Name;
    public String  Code;
    public Double  MaxValoricDiscount;
    public Double  MaxDiscount;
    public Boolean IsFixedDiscount;
    public Boolean IsEnabled;

    @Override
    public String toString() {
        return Name;
    }
}
