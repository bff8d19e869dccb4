/*
 * Outcome of an electronic payment transaction.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

public class ElectronicPaymentResponse {
    public  Boolean IsTransactionOK;
    public String   TransactionMessage;
    public String   Ticket;
    public  String CardType;
    /**
     * Gson maps the uppercase PAN and STAN JSON keys onto these fields.
     */
    @SerializedName("PAN")
    public String   Pan;
    @SerializedName("STAN")
    public String   Stan;
}
