/*
 * A stored receipt with its numbers, amounts, payments and contact, plus helpers for signed
 * totals; Gson reads Contact from the JSON key Contacts2.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Receipt implements Serializable {
    public UUID ReceiptId;
    public Integer ReceiptNumber;
    public String InvoiceNumber;
    public String FiscalCode;
    public String FiscalPrinterSN;
    public Integer ZReportNumber;
    public Integer CashRegister;
    public Integer TransactionSign;
    public Date Day;
    public Date CreateTime;
    public Double TotalAmount;
    public Double DiscountValue;
    public String ReceiptBarcode;
    public String ReceiptLines;
    public UUID contactId;
    public String receiptType = "";
    public UUID orderId;
    public Integer StoreId;
    public Boolean HasLotteryCode = false;
    public List<ReceiptPayment> ReceiptPayments = new ArrayList<>();
    @SerializedName("Contacts2")
    public Contact Contact;
    public UUID InvoiceContactId;

    /**
     * Applies the sign to TotalAmount, treating a missing sign as 1: 50 with sign -1 gives -50.
     * TotalAmount must be non-null.
     */
    public double getTotalAmount() {
        return TotalAmount * (TransactionSign != null ? TransactionSign : 1);
    }

    /**
     * Sums signed totals, so refunds reduce it: 100 and 30 with sign -1 give 70; an empty list
     * gives 0.
     */
    public static double getReceiptsTotalAmount(List<Receipt> receipts) {
        double total = 0;
        for (Receipt receipt : receipts) {
            total += receipt.getTotalAmount();
        }
        return total;
    }
}
