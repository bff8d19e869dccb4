/*
 * Result of saving a transaction: its number and id, or a message and error details.
 */
package com.example.bbc.dataModels;

import java.util.UUID;

public class TransactionResponse {
    public Integer TransactionNumber;
    public UUID TransactionId;
    public String ResultMessage;
    public String ResultErrorDetails;
}
