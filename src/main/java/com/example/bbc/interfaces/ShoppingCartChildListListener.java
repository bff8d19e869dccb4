package com.example.bbc.interfaces;

public interface ShoppingCartChildListListener {
    void onMinusButtonClick(int groupPosition);

    void onPlusButtonClick(int groupPosition);

    void onQuantityButtonClick(int groupPosition);

    void onInfoButtonClick(int groupPosition);

    void onDiscountButtonClick(int groupPosition);
}
