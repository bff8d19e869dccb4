/*
 * Describes how one kind of voucher is issued and redeemed, with serializable public fields for
 * value limits, validity, refund and payment settings. Two getters turn the numeric Category and
 * VoucherType codes into enums, and each falls back to a fixed value for unknown codes instead of
 * failing.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class VoucherGenerator implements Serializable {
    public enum VoucherCategoryEnum{
        VDV,
        VDP,
        VPV,
        GFT,
        TRG
    }

    public enum VoucherTypeEnum{
        ECN,
        FIN,
        DSC
    }

    public String Message;
    public Integer VoucherType;
    public String PosPaymentTypeCode;
    public Integer StyleId;
    public Boolean PrintBarcode;
    public Integer ValidityDays;
    public Boolean IsRefundable;
    public Boolean IsScalable;
    public String VoucherGeneratorCode;
    public Integer VoucherGeneratorId;
    public String VoucherGeneratorName;
    /**
     * Codes 0 to 4 map in declaration order, and any other code, such as 7, gives GFT. A null
     * Category throws NullPointerException on unboxing.
     */
    public VoucherCategoryEnum getCategoryCode() {
        switch(this.Category){
            case 0: return VoucherCategoryEnum.VDV;
            case 1: return VoucherCategoryEnum.VDP;
            case 2: return VoucherCategoryEnum.VPV;
            case 3: return VoucherCategoryEnum.GFT;
            case 4: return VoucherCategoryEnum.TRG;
            default: return VoucherCategoryEnum.GFT;
        }
    }

    /**
     * Codes 0 to 2 map in order and any other code falls back to FIN. A null VoucherType throws on
     * unboxing.
     */
    public VoucherTypeEnum getVoucherType() {
        switch(this.VoucherType){
            case 0: return VoucherTypeEnum.ECN;
            case 1: return VoucherTypeEnum.FIN;
            case 2: return VoucherTypeEnum.DSC;
            default: return VoucherTypeEnum.FIN;
        }
    }

    public Integer Category;
    public String RepositoryType;
    public String RepositoryWSAddress;
    public String IsolationLevel;
    public String CodeAssignmentMode;
    public Double MinValue;
    public Double MaxValue;
    public Integer DiscountCauseId;
    public Boolean Cumulative;
    public Boolean IsRedeemedByPromotion;
    public Integer PosPaymentTypeId;
}
