/*
 * Serializable stored document with its contact, binary data and creation time; invoice number and
 * type name start empty rather than null.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.Date;

public class Document implements Serializable {
    public String Name;
    public String ContactId;
    public String DocumentId;
    public String BinaryData;
    public Date CreateTime;

    public String InvoiceNumber = "";
    public String DocumentTypeName = "";
}
