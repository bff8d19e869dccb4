/*
 * A cart in the form used for promotions: store, printer, cashier, client and fiscal numbers with
 * item, voucher, payment and effect lists. Calling convertToCreditNote and then
 * convertSetQuantitiesForCreditNote leaves every item quantity negative, e.g. 3 or -3 both end as
 * -3.
 */
package com.example.bbc.dataModels;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PromoShoppingCart {
    public Integer StoreId;	// magazin
    public String FiscalPrinterSN;	// Printer
    public String TransactionTime;	// data bon
    public Integer TransactionSign;    //sign - 1/-1
    public Integer TransactionNumber;
    public Integer ZReportNumber;
    public UUID CashierUserId;	// id utilizator casa
    public UUID FidelityCardId;	// id card client fidelitate
    public Double RestValue;
    public String ClientCode;	// cod client
    public String ClientFiscalCode;
    public Integer CashRegister; // numar casa
    public UUID ContactId;
    public Integer ReceiptFiscalNumber;
    public Integer CreditNoteNumber;
    public List<PromoCartItem> Items = new ArrayList<>();
    public List<String> Vouchers = new ArrayList<>();
    public List<Payment> Payments = new ArrayList<>();
    public List<Effect> Effects = new ArrayList<>();
    public Boolean AllowSendToHealthInsurance;
    public Boolean HasLotteryCode;

    // turns the cart into a credit note
    public void convertToCreditNote() {
        // Math.abs makes each quantity and net value positive whatever its sign, so both must be
        // non-null.
        TransactionSign = -1;
        for (PromoCartItem sci : Items) {
            sci.RowType = 2;
            sci.Quantity = Math.abs(sci.Quantity);
            sci.NetRowValueVatIncluded = Math.abs(sci.NetRowValueVatIncluded);
        }
    }

    /**
     * TransactionSign must be set: with -1 a quantity of 3 becomes -3, with 1 it stays unchanged.
     */
    public void convertSetQuantitiesForCreditNote() {
        for (PromoCartItem sci : Items) {
            sci.Quantity = sci.Quantity * TransactionSign;
        }
    }
}
