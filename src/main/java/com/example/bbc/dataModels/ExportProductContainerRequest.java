/*
 * Request to export a product container with its store, register, code and detail rows.
 */
package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportProductContainerRequest {
    public int StoreId;
    public int CashRegister;
    public Date CreateTime;
    public String ProductContainerCode;
    public String Name;

    public ExportProductContainerRequest() {
    }

    /**
     * Starts as an empty list ready for adding rows.
     */
    public List<InvProductContainerDetail> Details = new ArrayList<>();
}
