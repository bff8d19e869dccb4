/*
 * Serializable totals of quantity and net sales value for one contact and one product family.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class ContactBestseller implements Serializable {
    public String ContactId;
    public Integer ProductFamilyId;
    public String ProductFamilyName;
    public Double Quantity;
    public Double SalesNetValue;
}
