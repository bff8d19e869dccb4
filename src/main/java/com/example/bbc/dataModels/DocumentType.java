/*
 * Serializable pairing of an attachment type id with its description.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class DocumentType implements Serializable {
    public Integer AttachmentTypeId;
    public String Description;

}
