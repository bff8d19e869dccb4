/*
 * Serializable voucher record with codes, validity dates, amounts and currency. Its numeric Status
 * is turned into the VoucherStatus enum by getStatus, and Generator holds the rules the voucher
 * was issued under.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;
import java.util.Date;

public class VoucherInfo implements Serializable {

    public enum VoucherStatus{
        Inactive,
        ValidityNotStarted,
        Active,
        Used,
        Expired,
        Disabled,
        MaxUseCountExceeded
    }

    public String VoucherCode;
    public String SecurityCode;
    public Date CreateTime;
    public Date ActivationTime;
    public Date ValidityStartDate;
    public Date ValidityEndDate;
    public Double InitialAmount;
    public Double Amount;
    public String CurrencyId = "";
    public Integer Status;
    public VoucherGenerator Generator;
    public String SalePaymentCategory;

    /**
     * Codes 0 to 6 map in declaration order, so 2 is Active. Any other code reads as Disabled, and
     * a null Status throws on unboxing.
     */
    public VoucherStatus getStatus() {
        switch(this.Status){
            case 0: return VoucherStatus.Inactive;
            case 1: return VoucherStatus.ValidityNotStarted;
            case 2: return VoucherStatus.Active;
            case 3: return VoucherStatus.Used;
            case 4: return VoucherStatus.Expired;
            case 5: return VoucherStatus.Disabled;
            case 6: return VoucherStatus.MaxUseCountExceeded;
            default: return VoucherStatus.Disabled;
        }
    }
}
