/*
 * One cart row: product data, quantity, prices, discounts, return links and effects. Helpers
 * derive unit and row figures rounded to two decimals. The constructor starts an empty effect list
 * and IsChecked false.
 */
package com.example.bbc.dataModels;

import com.example.bbc.utility.Util;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShoppingCartItem implements Serializable, Cloneable {

    public WSBarcodeInfo barcodeInfo = new WSBarcodeInfo();
    public Boolean canApplyPromotions = true;
    public List<Effect> effects;
    public Lot Lot;
    public Double quantity = 0.0;
    public Double grossUnitValue = 0.0;
    public Double discountValue = 0.0;
    public Double discountPercentage = 0.0;
    public Double distributedDiscount = 0.0;
    public Double netRowValue = 0.0;
    public Integer rowNumber = 0;
    public String fiscalExpenseTypeCode;
    public Integer fiscalExpenseTypeId;
    public UUID ReturnProductMovementId;
    public Integer ReturnProductReasonId;
    public UUID rowIdentifier;
    public Integer promotionId;

    @Expose(deserialize = false, serialize = false)
    public boolean IsChecked;

    public ShoppingCartItem() {
        IsChecked = false;
        effects = new ArrayList<>();
    }

    public String getFormattedQuantityString() {
        return Util.doubleToStringWithDynamicDecimalPlaces(quantity, barcodeInfo.DecimalPlaces);
    }

    public double getNetUnitPrice() {
        // Row value divided by quantity: 9.00 over 3 units gives 3.00.
        return Util.formatDoubleToTwoDecimalPlaces(this.netRowValue / this.quantity);
    }

    public double getGrossRowPrice() {
        return Util.formatDoubleToTwoDecimalPlaces(this.grossUnitValue * this.quantity);
    }

    //total row discount / abs(quantity), so that negative quantities are handled too
    public double getUnitDiscount() {
        // A return row with discount 3.00 and quantity -2 gives 1.50.
        return Util.formatDoubleToTwoDecimalPlaces(this.discountValue / Math.abs(this.quantity));
    }

    //****************************************************** Apply manual Discount by % or fixed value ******************************************************
    public void addEffect(DiscountCause discountCause, int rowNumber, Double value, Double percentage, String effectCategory) {
        Effect effect = new Effect();
        effect.DiscountCauseId = discountCause.DiscountCauseId;
        effect.RowNumber = rowNumber;
        effect.RowDiscountValue = value;
        effect.EffectCategory = effectCategory;
        effect.RowDiscountPercent = percentage;
        effect.IsManualDiscount = true;
        if (effects == null)
            effects = new ArrayList<>();
        effects.add(effect);
    }
}
