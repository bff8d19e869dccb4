/*
 * Date and number identifying an issued invoice.
 */
package com.example.bbc.dataModels;

import java.util.Date;

public class InvoiceData {
    public Date InvoiceDate;
    public String InvoiceNumber;
}
