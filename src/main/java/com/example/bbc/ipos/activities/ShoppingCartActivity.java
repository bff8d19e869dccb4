/*
 * Hosts a ShoppingCartFragment in the shared fragment-host layout and sends both the toolbar's up
 * arrow and the system back key to the fragment first. The fragment's onBackPressed returns true
 * when it used the press itself, and only when it returns false does the activity fall back to the
 * normal back behaviour and close.
 */
package com.example.bbc.ipos.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.example.bbc.interfaces.BaseAppCompatActivity;
import com.example.bbc.ipos.R;
import com.example.bbc.ipos.fragments.ShoppingCartFragment;

/**
 * The shopping cart opened from a product or a receipt.
 */
public class ShoppingCartActivity extends BaseAppCompatActivity {
    /**
     * Assigned in onCreate before any back press can arrive; onBackPressed dereferences it without
     * a null check.
     */
    ShoppingCartFragment shoppingCartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        shoppingCartFragment = new ShoppingCartFragment();
        // replace rather than add, so the content frame holds only this fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, shoppingCartFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A true result means the fragment used the press, so the activity stays open.
        if (!shoppingCartFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
