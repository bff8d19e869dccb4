/*
 * Lists shopping cart items with a checkbox per row so the user can pick which ones to use.
 * setMode fills the list from State.Instance.shoppingCart.cartItems with either every item or only
 * items whose barcode info has a lot number, so the adapter is empty until setMode is called.
 * Tapping a row flips its checkbox and the item's IsChecked flag, and getSelectedItems collects
 * the checked items in list order. The flag lives on the shared cart item objects, so the
 * selection is seen by any other code that holds those items. setMode does not notify the
 * RecyclerView, so the host must refresh it.
 */
package com.example.bbc.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bbc.dataModels.ShoppingCartItem;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.modules.State;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class LabelsAdapter extends RecyclerView.Adapter<LabelsAdapter.ViewHolder> {

    /**
     * Holds references to the cart's own item objects, not copies.
     */
    List<ShoppingCartItem> items = new ArrayList<>();
    boolean showOnlyProductsWithLot = false;

    public LabelsAdapter()
    {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_cell_label, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        try
        {
            ShoppingCartItem item = items.get(position);
            holder.cbRow.setChecked(item.IsChecked);

            if(item.barcodeInfo.ImageIcon != null){
                holder.ivProductImage.setImageBitmap(item.barcodeInfo.ImageIcon);
            } else {
                holder.ivProductImage.setImageResource(R.drawable.default_product);
            }

            //Name
            holder.tvProductName.setText(item.barcodeInfo.Name);

            //Quantity
            holder.tvQuantity.setText(item.getFormattedQuantityString() + " x");
            // Negative quantities are shown in red; other rows take the name view's current color,
            // so a reused row that was red is set back.
            if(item.quantity < 0)
            {
                holder.tvQuantity.setTextColor(Color.RED);
            }
            else
            {
                holder.tvQuantity.setTextColor(holder.tvProductName.getCurrentTextColor());
            }

            //Code
            holder.tvProductCode.setText(item.barcodeInfo.Code);

            //Color
            holder.tvProductColor.setText(item.barcodeInfo.ColorName);

            //Size
            holder.tvProductSize.setText(item.barcodeInfo.SizeCode);

            //Lot
            if(Settings.Instance.storeSetup.IsLotManagementEnabled && item.barcodeInfo.HasLotNumber && item.Lot != null){
                holder.tvProductLot.setVisibility(View.VISIBLE);
                holder.tvProductLot.setText(item.Lot.SeasonName);
            } else {
                holder.tvProductLot.setVisibility(View.GONE);
            }

            // The toggle starts from the checkbox's displayed state, not from the item flag, then
            // writes the result back to the item found at the position captured when the row was
            // bound.
            holder.itemView.setOnClickListener(v -> {
                ShoppingCartItem tmpItem = items.get(position);
                CheckBox checkBox = v.findViewById(R.id.cbRow);
                var isChecked = !checkBox.isChecked();
                checkBox.setChecked(isChecked);

                tmpItem.IsChecked = isChecked;
            });
        }
        catch (Exception ex)
        {
            // A failure is logged, and the row keeps whatever was bound before the exception.
            Util.logException(ex);
        }

    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        CheckBox cbRow;
        ImageView ivProductImage;
        TextView tvProductName;
        TextView tvQuantity;
        TextView tvProductCode;
        TextView tvProductColor;
        TextView tvProductSize;
        TextView tvProductLot;


        public ViewHolder(View v)
        {
            super(v);
            cbRow = v.findViewById(R.id.cbRow);
            ivProductImage = v.findViewById(R.id.ivProductImage);
            tvProductName = v.findViewById(R.id.tvProductName);
            tvQuantity = v.findViewById(R.id.tvQuantity);
            tvProductCode = v.findViewById(R.id.tvProductCode);
            tvProductColor = v.findViewById(R.id.tvProductColor);
            tvProductSize = v.findViewById(R.id.tvProductSize);
            tvProductLot = v.findViewById(R.id.tvProductLot);

        }
    }

    public void setMode(boolean showOnlyProductsWithLot)
    {
        this.showOnlyProductsWithLot = showOnlyProductsWithLot;

        reloadItems();
    }

    /**
     * Resetting comes first so that items dropped by a mode change do not stay flagged as checked
     * on the shared cart objects.
     */
    private void reloadItems()
    {
        resetItems();
        if(!showOnlyProductsWithLot)
        {
            items.addAll(State.Instance.shoppingCart.cartItems);
        }
        else
        {
            for(ShoppingCartItem item : State.Instance.shoppingCart.cartItems)
            {
                // With three cart items of which only the second has a lot number, this mode loads
                // just that one item.
                if(item.barcodeInfo.HasLotNumber)
                {
                    items.add(item);
                }
            }
        }

        // Every loaded item starts checked, so by default all of them are selected.
        for(var item : items)
        {
            item.IsChecked = true;
        }
    }

    private void resetItems()
    {
        for(var item : items)
        {
            item.IsChecked = false;
        }

        items.clear();
    }

    /**
     * Returns a new list; adding to it or removing from it leaves the adapter's items as they are.
     */
    public List<ShoppingCartItem> getSelectedItems()
    {
        List<ShoppingCartItem> selectedItems = new ArrayList<>();


        for(var item : items)
        {
            if(item.IsChecked)
            {
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }
}
