/*
 * Holds one payment line: type id and name, amount, ticket, voucher data, card references and the
 * linked PaymentType. OperationType carries @Expose with both flags false. The nested enums are
 * declared here and not used by the class itself.
 */
package com.example.bbc.dataModels;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Payment implements Serializable {

    public Integer PaymentTypeId;
    public String Name;
    public Double Amount;
    public String Ticket;
    public VoucherInfo VoucherInfo;
    public String VoucherCode;
    public Integer VoucherGeneratorId;
    public String PAN;
    public String STAN;
    public PaymentType PaymentType;

    //Other properties
    @Expose(deserialize= false, serialize= false)
    public String OperationType;

    public enum VoucherStates
    {
        Creation, Redemption
    }

    public enum TicketType
    {
        Receipt, Refund, AdvancePayment, FinancialVoucher, ChangeVoucherToMoney, ReturnAdvance
    }

    public enum ReceiptType
    {
        ShoppingCart, WorkOrder
    }

    public enum TicketRowTypes { Product, ReturnProduct, Subtotal, GeneralDiscount, ExtraInformation, GiftCard }
}
