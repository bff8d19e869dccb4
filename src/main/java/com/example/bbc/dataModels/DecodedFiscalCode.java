/*
 * Serializable birth city, birth date, region and gender decoded from a fiscal code.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.Date;

public class DecodedFiscalCode implements Serializable {
    public String BirthCity;
    public Date BirthDate;
    public String Region;
    public String Gender;
}
