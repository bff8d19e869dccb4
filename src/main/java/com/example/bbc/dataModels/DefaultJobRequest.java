/*
 * Request body carrying a job id and a store id.
 */
package com.example.bbc.dataModels;

public class DefaultJobRequest {
    public Integer JobId;
    public Integer StoreId;
}
