/*
 * Holds the store and user ids from a user registration response, plus its OData metadata string.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 *  Structure:
 *      "@odata.metadata": "https://api.example:8092/ApiWeb//$metadata#Edm.String",
 *      "value":{
 *          "StoreId":2,
 *          "UserId":"00000000-0000-0000-0000-000000000000"
 *      }
 */
public class RegisterUserResponse {
    /**
     * Bound to the JSON key odata.metadata.
     */
    @SerializedName("odata.metadata") public String OdataMetadata;
    public Integer StoreId;
    public UUID UserId;
}
