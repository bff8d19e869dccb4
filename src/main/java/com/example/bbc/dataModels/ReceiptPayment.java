/*
 * One payment on a receipt: type, amount and reference fields for voucher, card, check or loan
 * payments, plus payer identity and address. Gson reads the nested payment type from the JSON key
 * PosPaymentTypes, next to the plain PosPaymentTypeId.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class ReceiptPayment implements Serializable {
    public UUID ReceiptPaymentId;
    public UUID ReceiptId;
    @SerializedName("PosPaymentTypes")
    public PaymentType PosPaymentType;
    public Integer PosPaymentTypeId;
    public Integer VoucherGeneratorId;
    public String VoucherCode;
    public Double Amount;
    public String CardType;
    public String LoanNo;
    public String TerminalId;
    public String CheckNo;
    public String Ticket;
    public String AcceptanceNo;
    public String TransactionCode;
    //card payment fields
    public String STAN;
    public String PAN;

    public String FirstName;
    public String LastName;
    public String IdentityCard;
    public String EmissionMunicipality;
    public String Address;
    public String City;
}
