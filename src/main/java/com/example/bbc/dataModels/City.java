/*
 * Plain serializable city record with an id, name, region code and code.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class City implements Serializable {
    public Integer CityId;
    public String Name;
    public String RegionCode;
    public String Code;
}
