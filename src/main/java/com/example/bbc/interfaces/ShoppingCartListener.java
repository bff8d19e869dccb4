package com.example.bbc.interfaces;

import com.example.bbc.dataModels.PromoShoppingCart;

// Receives the cart priced by the promo engine (State.applyPromoEngine)
public interface ShoppingCartListener {
    void onRecalculateListener(OnRequestListener listener, PromoShoppingCart promoShoppingCart);
}
