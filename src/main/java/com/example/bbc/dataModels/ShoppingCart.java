/*
 * Keeps the point-of-sale cart. Rows are added by scan, by explicit quantity or from a past
 * movement for returns and exchanges, and they are removed by position with renumbering. Prices
 * are not computed here: recalculate zeroes the totals, turns the cart into a PromoShoppingCart
 * filled with store, cashier and contact data from the Settings and State singletons, and hands it
 * to the promo engine. The result comes back through onRecalculateListener, which rebuilds every
 * row from the engine's items, keeps manual discounts on rows closed to promotions, refills the
 * totals and notifies the caller. lastItemAdded, lastItemRemoved and isItemAdded record the latest
 * change.
 */
package com.example.bbc.dataModels;

import android.app.Activity;

import com.example.bbc.interfaces.OnRequestListener;
import com.example.bbc.interfaces.ShoppingCartListener;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShoppingCart implements Serializable, ShoppingCartListener {

    public List<ShoppingCartItem> cartItems = new ArrayList<>();    //here we save products that have been added in shoppingcart
    /**
     * Cart totals are filled only by importPromoShoppingCart, which adds onto them, so recalculate
     * zeroes them first and they hold real values only after an import.
     */
    public Double grossValue = 0.0;
    public Double discountValue = 0.0;
    public Double netValue = 0.0;
    public Double quantity = 0.0;
    public Double totalPaid;
    /**
     * Sent to the promo engine as RestValue when the request is built.
     */
    public Double change;
    public List<Payment> payments = new ArrayList<>();
    public List<Effect> effects;

    public Boolean allowSendToHealthInsurance;

    /**
     * Set to true after an engine result is imported; nothing in this class sets it back to false.
     */
    public Boolean isRecalculated = false;

    /**
     * Both start as empty items, so callers never read null before the first add or remove.
     */
    public ShoppingCartItem lastItemAdded = new ShoppingCartItem();
    public ShoppingCartItem lastItemRemoved = new ShoppingCartItem();
    /**
     * True after any addItem and false after removeItem, telling callers which of the two
     * last-item fields is current.
     */
    public Boolean isItemAdded = false;

    //create empty shopping cart
    public ShoppingCart() {
    }

    public void addItem(WSBarcodeInfo barcodeInfo) {
        for (ShoppingCartItem item : cartItems) {
            // A repeat scan merges into the first row of the same style with positive quantity, so
            // return rows with negative quantity are never merged into.
            if (item.barcodeInfo.StyleId.equals(barcodeInfo.StyleId) && item.quantity > 0) {
                //increase quantity because the style already exists in cart and discount if existing for new quantity
                if (item.discountValue > 0) {
                    // The unit discount is taken before the increment: quantity 2 with discount
                    // 3.00 gives 1.50 per unit, then 3 × 1.50 = 4.50.
                    double discount = item.getUnitDiscount();
                    item.discountValue = Util.formatDoubleToTwoDecimalPlaces((item.quantity + 1) * discount);
                }
                item.quantity = item.quantity + 1;
                lastItemAdded = item;
                isItemAdded = true;
                return;
            }
        }

        //create the new item for cart
        ShoppingCartItem item = new ShoppingCartItem();
        item.barcodeInfo = barcodeInfo;
        item.grossUnitValue = barcodeInfo.SalePrice;
        item.netRowValue = barcodeInfo.SalePrice;
        item.quantity = 1.0;
        // Row numbers are 1-based and follow list position; removeItem keeps them contiguous.
        item.rowNumber = cartItems.size() + 1;
        item.fiscalExpenseTypeId = barcodeInfo.FiscalExpenseTypeId;
        item.fiscalExpenseTypeCode = barcodeInfo.FiscalExpenseTypeCode;
        // importPromoShoppingCart matches engine rows to old manual discounts by this identifier,
        // not by row number.
        item.rowIdentifier = UUID.randomUUID();
        lastItemAdded = item;
        isItemAdded = true;
        cartItems.add(item);
    }

    /**
     * Always appends a new row, even when the style is already in the cart; a negative quantity
     * marks a row the engine must not apply promotions to.
     */
    public void addItem(WSBarcodeInfo barcodeInfo, double quantity) {
        //create the new item for cart
        ShoppingCartItem item = new ShoppingCartItem();
        item.barcodeInfo = barcodeInfo;
        item.grossUnitValue = barcodeInfo.SalePrice;
        item.netRowValue = barcodeInfo.SalePrice;
        item.quantity = quantity;
        item.rowNumber = cartItems.size() + 1;
        item.fiscalExpenseTypeId = barcodeInfo.FiscalExpenseTypeId;
        item.fiscalExpenseTypeCode = barcodeInfo.FiscalExpenseTypeCode;
        item.rowIdentifier = UUID.randomUUID();

        if (quantity < 0) {
            item.canApplyPromotions = false;
        }
        lastItemAdded = item;
        isItemAdded = true;
        cartItems.add(item);
    }

    //no restrictions on the same row identifier from the same receipt even if a product can have one row for each quantity: Ex: 1 product with quantity 4 one row, not 4 rows with the same product code
    public void addItem(Movement movement, double quantityToReturn, ReturnProductReason reason) {
        ShoppingCartItem item = new ShoppingCartItem();
        item.barcodeInfo = movement.BarcodeInfo;
        // A negative quantity is a return: the row takes its prices and id from the original
        // movement, and the reason may be null.
        if (quantityToReturn < 0) {
            item.canApplyPromotions = false;
            item.grossUnitValue = movement.GrossUnitValueVatIncluded;
            item.netRowValue = movement.NetRowValueVatIncluded;
            item.ReturnProductMovementId = movement.MovementId;
            if (reason != null) {
                item.ReturnProductReasonId = reason.ReturnProductReasonId;
            }
        } else {    //method is used also for exchange when we have to add quantity > 0
            item.grossUnitValue = movement.BarcodeInfo.SalePrice;
            item.netRowValue = movement.BarcodeInfo.SalePrice;
        }
        // Stored as given, so returning 2 units makes a row with quantity -2.
        item.quantity = quantityToReturn;
        item.fiscalExpenseTypeId = movement.BarcodeInfo.FiscalExpenseTypeId;
        item.fiscalExpenseTypeCode = movement.BarcodeInfo.FiscalExpenseTypeCode;
        item.rowNumber = cartItems.size() + 1;
        item.rowIdentifier = UUID.randomUUID();
        lastItemAdded = item;
        isItemAdded = true;
        cartItems.add(item);
    }

    /**
     * A bad position throws the list's IndexOutOfBoundsException; removing the first of three rows
     * leaves numbers 1 and 2.
     */
    public void removeItem(int position) {
        isItemAdded = false;
        lastItemRemoved = cartItems.get(position);
        cartItems.remove(position);
        for (int i = 0; i < cartItems.size(); i++)
            cartItems.get(i).rowNumber = i + 1;
    }

    /**
     * Adds the engine rows' values onto the totals, so recalculate must have zeroed them. Barcode
     * info and old effects are captured before clear because the new rows link back to them only
     * by style id and row identifier.
     */
    private void importPromoShoppingCart(PromoShoppingCart promoShoppingCart) {

        List<WSBarcodeInfo> barcodeInfoList = getDistinctBarcodeInfoList();
        List<TempItemEffect> tempItemEffects = getTempItemEffects();
        cartItems.clear();

        for (int i = 0; i < promoShoppingCart.Items.size(); i++) {
            PromoCartItem promoCartItem = promoShoppingCart.Items.get(i);
            ShoppingCartItem item = new ShoppingCartItem();

            // A style not in the cart before keeps the empty WSBarcodeInfo from the
            // ShoppingCartItem constructor.
            WSBarcodeInfo barcodeInfo = findBarcodeInfo(barcodeInfoList, promoCartItem.StyleId);
            if (barcodeInfo != null) {
                item.barcodeInfo = barcodeInfo;
                item.fiscalExpenseTypeId = barcodeInfo.FiscalExpenseTypeId;
                item.fiscalExpenseTypeCode = barcodeInfo.FiscalExpenseTypeCode;
            }
            item.rowNumber = promoCartItem.RowNumber;
            item.quantity = promoCartItem.Quantity;
            item.canApplyPromotions = promoCartItem.CanApplyPromotions;
            item.Lot = promoCartItem.Lot;

            item.grossUnitValue = promoCartItem.GrossUnitValueVatIncluded;
            item.discountValue = promoCartItem.RowDiscountValue;
            item.netRowValue = promoCartItem.NetRowValueVatIncluded;
            item.promotionId = null;    //default for this promotion shopping
            item.ReturnProductMovementId = promoCartItem.ReturnProductMovementId;
            item.ReturnProductReasonId = promoCartItem.ReturnProductReasonId;
            item.rowIdentifier = promoCartItem.RowIdentifier;
            item.discountPercentage = promoCartItem.DiscountPercentage;
            item.distributedDiscount = promoCartItem.DistributedDiscount;

            // Only rows closed to promotions carry manual discounts over; all other old effects
            // are dropped, and the row keeps just what the engine returned.
            if (!item.canApplyPromotions) {
                TempItemEffect oldTempEffects = getTempEffectsForItem(item.rowIdentifier, tempItemEffects);
                if (oldTempEffects != null) {
                    for (Effect tempEffect : oldTempEffects.effects) {
                        if (tempEffect.IsManualDiscount) {
                            // Double and double compare by value; a manual discount of 6.00 on 3
                            // units becomes 4.00 when the row now has 2.
                            if(oldTempEffects.oldQuantity != item.quantity) //then we have to recalculate the discount value
                                recalculateDiscountValue(tempEffect, oldTempEffects.oldQuantity, item.quantity);
                            item.effects.add(tempEffect);
                        }
                    }
                }
            }

            if (promoCartItem.Effects != null && promoCartItem.Effects.size() > 0) {
                item.promotionId = promoCartItem.Effects.get(0).PromotionId;    //get first promotion that item is in
                // Engine effects go after carried-over manual ones, so manual effects stay first
                // in the list.
                item.effects.addAll(promoCartItem.Effects);                     //this must be after all above lines
            }

            cartItems.add(item);
            // Gross is unit value times quantity, while net uses the row value as given; a return
            // row lowers the gross and quantity totals.
            grossValue += item.grossUnitValue * item.quantity;
            netValue += item.netRowValue;
            quantity += item.quantity;
        }
    }

    /**
     * Builds the engine request: a header from the singletons with TransactionSign 1, one item per
     * row in cart order, then the payments. UUID.fromString throws IllegalArgumentException if the
     * stored user id is not a UUID string.
     */
    public PromoShoppingCart createPromoShoppingCart() {
        PromoShoppingCart promoShoppingCart = new PromoShoppingCart();

        promoShoppingCart.StoreId = Settings.Instance.storeId;
        promoShoppingCart.CashRegister = Settings.Instance.cashRegister;
        promoShoppingCart.TransactionSign = 1;
        promoShoppingCart.CashierUserId = UUID.fromString(Settings.Instance.userId);
        promoShoppingCart.AllowSendToHealthInsurance = allowSendToHealthInsurance;
        promoShoppingCart.ClientFiscalCode = State.Instance.contactFiscalCodeForTransaction;
        promoShoppingCart.RestValue = change;

        if (State.Instance.contactForTransaction != null)
            promoShoppingCart.ContactId = State.Instance.contactForTransaction.ContactId;
        else
            promoShoppingCart.ContactId = null;

        //add shopping cart items
        for (ShoppingCartItem cartItem : cartItems) {
            PromoCartItem item = new PromoCartItem();
            item.RowNumber = cartItem.rowNumber;
            item.ProductId = cartItem.barcodeInfo.ProductId;
            item.ProductCode = cartItem.barcodeInfo.Code;
            item.StyleId = cartItem.barcodeInfo.StyleId;
            item.VatId = cartItem.barcodeInfo.VatId;
            // Both VAT fields take the same barcode rate.
            item.NewVatRate = cartItem.barcodeInfo.VatRate;
            item.OriginalVatRate = cartItem.barcodeInfo.VatRate;
            item.Barcode = cartItem.barcodeInfo.Barcode;
            item.HasLotNumber = cartItem.barcodeInfo.HasLotNumber;
            // Every row gets the header sign; return rows differ only by negative quantity.
            item.RowType = promoShoppingCart.TransactionSign;
            item.OriginalUnitValueVatIncluded = cartItem.barcodeInfo.SalePrice;
            item.GrossUnitValueVatIncluded = cartItem.grossUnitValue;
            item.RowDiscountValue = cartItem.discountValue;
            item.NetRowValueVatIncluded = cartItem.netRowValue;
            item.Quantity = cartItem.quantity;
            item.CanApplyPromotions = cartItem.canApplyPromotions;
            item.FiscalExpenseTypeId = cartItem.fiscalExpenseTypeId;
            item.Lot = cartItem.Lot;
            item.ReturnProductMovementId = cartItem.ReturnProductMovementId;
            item.ReturnProductReasonId = cartItem.ReturnProductReasonId;
            item.RowIdentifier = cartItem.rowIdentifier;
            item.DiscountPercentage = cartItem.discountPercentage;
            item.DistributedDiscount = cartItem.distributedDiscount;

            if (cartItem.effects != null) {
                item.Effects.addAll(cartItem.effects);
            }

            promoShoppingCart.Items.add(item);
        }

        //add payments
        if (payments != null)
            promoShoppingCart.Payments.addAll(payments);

        return promoShoppingCart;
    }

    /**
     * Totals are zeroed before the request is built because the import adds onto them; the cart
     * passes itself to applyPromoEngine with the request and the caller's listener.
     */
    public void recalculate(Activity context, final OnRequestListener listener) {
        this.grossValue = 0.0;
        this.netValue = 0.0;
        this.quantity = 0.0;

        PromoShoppingCart promoShoppingCart = createPromoShoppingCart();

        State.Instance.applyPromoEngine(context, this, promoShoppingCart, listener);
    }

    /**
     * True as soon as one row has a fiscal expense type id; an empty cart gives false.
     */
    public boolean isValidForSendingToHI() {
        boolean isValid = false;
        for(ShoppingCartItem item : cartItems) {
            if(item.fiscalExpenseTypeId != null) {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    /**
     * Rows of -1 and 0 make a credit note, while an empty cart does not.
     */
    public boolean isCreditNote() {
        if(cartItems.size() == 0)
            return false;
        for(ShoppingCartItem item : cartItems) {
            if(item.quantity > 0)
                return false;
        }
        return true;
    }


    //****************************************************** ON LISTENER CALLBACKS ******************************************************
    @Override
    public void onRecalculateListener(OnRequestListener listener, PromoShoppingCart promoShoppingCart) {
        // Relies on recalculate having zeroed the totals; the caller's listener then gets this
        // cart with RECALCULATE_SHOPPING_CART.
        importPromoShoppingCart(promoShoppingCart);
        isRecalculated = true;
        listener.onSuccessfulResponse(this, State.RequestType.RECALCULATE_SHOPPING_CART);
    }

    /**
     * Return rows reduce the count: quantities 3 and -1 give 2.
     */
    public int getProductsNumber() {
        int count = 0;
        for (ShoppingCartItem item : cartItems)
            count += item.quantity;
        return count;
    }

    //****************************************************** HELPER METHODS ******************************************************
    private List<WSBarcodeInfo> getDistinctBarcodeInfoList() {
        // Keeps the first barcode info seen for each StyleId, in cart order.
        List<WSBarcodeInfo> filteredList = new ArrayList<>();
        for (ShoppingCartItem cartItem : cartItems) {
            boolean found = false;
            for (WSBarcodeInfo cartItemFiltered : filteredList) {
                if (cartItem.barcodeInfo.StyleId.equals(cartItemFiltered.StyleId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                filteredList.add(cartItem.barcodeInfo);
            }
        }
        return filteredList;
    }

    /**
     * Returns the first entry with that style id, or null when none matches.
     */
    private WSBarcodeInfo findBarcodeInfo(List<WSBarcodeInfo> barcodeInfoList, int styleId) {
        for (WSBarcodeInfo item : barcodeInfoList) {
            if (item.StyleId == styleId)
                return item;
        }
        return null;
    }

    public boolean containsElectronicPayments() {
        if (payments == null)
            return false;
        for (Payment payment : payments) {
            // Counts only EFT-category payment types whose code is neither DCOFF nor CCOFF; null
            // payments give false.
            if (payment.PaymentType.CategoryCode.equals("EFT") && !payment.PaymentType.Code.equals("DCOFF") && !payment.PaymentType.Code.equals("CCOFF")) {
                return true;
            }
        }
        return false;
    }

    //****************************************************** OLD DATA TO UPDATE DISCOUNT VALUE AND EFFECT ******************************************************
    class TempItemEffect implements Serializable {
        UUID RowIdentifier;
        double oldQuantity;
        List<Effect> effects;
    }

    private void recalculateDiscountValue(Effect effect, double oldQuantity, double currentQuantity) {
        // Changes the shared effect in place by the quantity ratio, rounded to two decimals: 5.00
        // / 2 × 3 = 7.50.
        effect.RowDiscountValue = Util.formatDoubleToTwoDecimalPlaces(effect.RowDiscountValue / oldQuantity * currentQuantity);
    }

    private List<TempItemEffect> getTempItemEffects() {
        List<TempItemEffect> tempItemEffects = new ArrayList<>();
        for (ShoppingCartItem item : cartItems) {
            // Rows without effects get no snapshot, so getTempEffectsForItem returns null for
            // them.
            if (item.effects != null && item.effects.size() > 0) {
                TempItemEffect tempItemEffect = new TempItemEffect();
                tempItemEffect.RowIdentifier = item.rowIdentifier;
                tempItemEffect.effects = item.effects;
                tempItemEffect.oldQuantity = item.quantity;
                tempItemEffects.add(tempItemEffect);
            }
        }
        return tempItemEffects;
    }

    private TempItemEffect getTempEffectsForItem(UUID rowIdentifier, List<TempItemEffect> tempEffects) {
        for (TempItemEffect effect : tempEffects) {
            if (effect.RowIdentifier.equals(rowIdentifier)) return effect;
        }
        return null;
    }
    //****************************************************** END OLD DATA TO UPDATE DISCOUNT VALUE AND EFFECT ******************************************************
}
