/*
 * Carries one file attached to a record that is identified by table name and key, with its content
 * held as a string and a numeric type; note that the constructor takes tableName before tableKey.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class Attachment implements Serializable {
    public String Name;
    public String TableKey;
    public String TableName;
    public Integer AttachmentTypeId;
    public String BinaryData;

    public Attachment(String name, String tableName, String tableKey, Integer attachmentTypeId, String binaryData) {
        Name = name;
        TableName = tableName;
        TableKey = tableKey;
        AttachmentTypeId = attachmentTypeId;
        BinaryData = binaryData;
    }
}
