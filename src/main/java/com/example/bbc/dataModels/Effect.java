/*
 * Serializable promotion effect tied to a row, carrying discount percent or value and fidelity
 * points. RowNumber defaults to 1 and IsManualDiscount to false; other fields stay null until set.
 */
package com.example.bbc.dataModels;

import java.io.Serializable;

public class Effect implements Serializable {
    public String  PromotionCode;
    public Integer PromotionId;
    public String  PromotionName;
    public String  EffectCategory;
    public Integer DiscountCauseId;
    public Integer FidelityPoints;
    public Integer RowNumber = 1;
    public String  TriggerVoucherCode;
    public Boolean IsExclusivePromotion;
    public Double  RowDiscountPercent;
    public Double  RowDiscountValue;
    public Boolean IsRowDiscountEffect;
    public Boolean IsManualDiscount = false;
}
