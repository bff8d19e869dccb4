/*
 * Serializable country entry. getCountry scans State.Instance.countries and returns the first
 * entry whose CodeISO2 equals the argument, or null if none does.
 */
package com.example.bbc.dataModels;

import com.example.bbc.modules.State;

import java.io.Serializable;

public class Country implements Serializable {
    public Integer CountryId;
    public String CodeISO2;
    public String Name;
    public Boolean IsUE;

    public static Country getCountry(String codeISO2) {
        for (Country country : State.Instance.countries) {
            if (country.CodeISO2.equals(codeISO2))
                return country;
        }
        return null;
    }
}
