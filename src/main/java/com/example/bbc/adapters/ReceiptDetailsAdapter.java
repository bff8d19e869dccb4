/*
 * Lists a receipt's movements as product rows with image, name, code, colour, size, quantity, unit
 * price and row price, plus an optional lot line and an optional checkbox. It also totals their
 * value and quantity. The rows come from the adapter's own list, which setMovements fills and
 * clearMovements empties. Selection is kept on each Movement's IsChecked, which setItemChecked,
 * resetItemsCheck and the checked-item queries share. setCheckBoxVisible decides whether rows show
 * that selection. getView inflates a fresh row on each call rather than reusing convertView, so no
 * view state carries over between rows.
 */
package com.example.bbc.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bbc.dataModels.Movement;
import com.example.bbc.ipos.R;
import com.example.bbc.modules.Settings;
import com.example.bbc.utility.Util;

import java.util.ArrayList;
import java.util.List;

public class ReceiptDetailsAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * Starts empty, so an adapter built with only the constructor shows no rows until setMovements
     * copies elements in.
     */
    List<Movement> movements = new ArrayList<>();
    boolean isCheckBoxVisible = false;

    public ReceiptDetailsAdapter(Context c) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return movements.size();
    }

    @Override
    public Movement getItem(int position) {
        return movements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated per call, which costs one layout inflation per visible row but
        // means every field starts from the layout's defaults.
        View rowView = inflater.inflate(R.layout.shopping_cart_header_cell, parent, false);
        CheckBox cbRow = (CheckBox) rowView.findViewById(R.id.cbRow);
        ImageView ivProductImage = rowView.findViewById(R.id.ivProductImage);
        TextView tvProductName = (TextView) rowView.findViewById(R.id.tvProductName);
        TextView tvQuantity = (TextView) rowView.findViewById(R.id.tvQuantity);
        TextView tvUnitPrice = (TextView) rowView.findViewById(R.id.tvUnitPrice);
        TextView tvProductCode = (TextView) rowView.findViewById(R.id.tvProductCode);
        TextView tvProductColor = (TextView) rowView.findViewById(R.id.tvProductColor);
        TextView tvProductSize = (TextView) rowView.findViewById(R.id.tvProductSize);
        TextView tvRowPrice = (TextView) rowView.findViewById(R.id.tvRowPrice);
        TextView tvProductLot = (TextView) rowView.findViewById(R.id.tvProductLot);

        try {
            Movement movement = movements.get(position);

            if (movement.BarcodeInfo.ImageIcon != null) {
                ivProductImage.setImageBitmap(movement.BarcodeInfo.ImageIcon);
            } else {
                ivProductImage.setImageResource(R.drawable.default_product);
            }
            tvProductName.setText(movement.BarcodeInfo.Name);
            // Shows the movement's own formatted quantity followed by " x", for example "3 x".
            tvQuantity.setText(movement.getFormattedQuantityString() + " x");
            tvProductCode.setText(movement.BarcodeInfo.Code);
            tvProductColor.setText(movement.BarcodeInfo.ColorName);
            tvProductSize.setText(movement.BarcodeInfo.SizeCode);

            // Net is the stored VAT-inclusive row total; gross is the undiscounted value, unit
            // price times quantity. Example: unit 10.00, quantity 3 and net 27.00 give gross
            // 30.00.
            Double netRowValue = movement.NetRowValueVatIncluded;
            Double grossRowValue = movement.GrossUnitValueVatIncluded * movement.Quantity;

            tvUnitPrice.setText(Util.getPriceString(movement.GrossUnitValueVatIncluded));
            tvRowPrice.setText(Util.getPriceString(netRowValue));

            //Strike to unitPrice TextView if it has discount
            if (netRowValue < grossRowValue || (movement.TotalDiscountValue != null && movement.TotalDiscountValue > 0)) {
                // A discount counts when net is below gross or a positive TotalDiscountValue
                // exists. With the example above, 27.00 < 30.00, so the unit price is struck
                // through and the row price turns red.
                tvUnitPrice.setPaintFlags(tvUnitPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvRowPrice.setTextColor(Color.RED);
            } else {
                // Clearing only the strike-through bit keeps any other paint flags the text view
                // already had.
                tvUnitPrice.setPaintFlags(tvUnitPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                tvRowPrice.setTextColor(Color.BLACK);
            }

            // The checked state is only applied while checkboxes are shown; hidden rows keep the
            // layout's default.
            if (isCheckBoxVisible) {
                cbRow.setVisibility(View.VISIBLE);
                cbRow.setChecked(movement.IsChecked);
            } else {
                cbRow.setVisibility(View.GONE);
            }

            // The lot line appears only when the store has lot management on, the product carries
            // lot numbers and the movement has a SeasonId. The text shown is SeasonName.
            if(Settings.Instance.storeSetup.IsLotManagementEnabled && movement.BarcodeInfo.HasLotNumber && movement.SeasonId != null){
                tvProductLot.setVisibility(View.VISIBLE);
                tvProductLot.setText(movement.SeasonName);
            }
            else {
                tvProductLot.setVisibility(View.GONE);
            }

        } catch (Exception ignored) { }
        return rowView;
    }

    /**
     * Sums the stored net VAT-inclusive row values, so discounts are already included; an empty
     * list gives 0.
     */
    public double getTotalPrice() {
        double totalPrice = 0;
        for (Movement movement : movements)
            totalPrice += movement.NetRowValueVatIncluded;
        return totalPrice;
    }

    public void setMovements(List<Movement> movements) {
        this.movements.clear();
        this.movements.addAll(movements);
    }

    public void clearMovements() {
        this.movements.clear();
    }

    /**
     * Sums Quantity across movements rather than counting rows, so one row of 3 counts as 3
     * products; an empty list gives 0.
     */
    public int getProductsNumber() {
        int productsNumber = 0;
        for (Movement movement : movements) {
            productsNumber += movement.Quantity;
        }
        return productsNumber;
    }

    class ViewHolder {
        public CheckBox cbRow;
        ImageView ivProductImage;
        TextView tvProductName;
        TextView tvQuantity;
        TextView tvUnitPrice;
        TextView tvProductCode;
        TextView tvProductColor;
        TextView tvProductSize;
        TextView tvRowPrice;
        Button btDelete;

        ViewHolder(View view) {
            this.cbRow = (CheckBox) view.findViewById(R.id.cbRow);
            this.btDelete = (Button) view.findViewById(R.id.btDelete);
            this.ivProductImage = view.findViewById(R.id.ivProductImage);
            this.tvProductName = (TextView) view.findViewById(R.id.tvProductName);
            this.tvQuantity = (TextView) view.findViewById(R.id.tvQuantity);
            this.tvUnitPrice = (TextView) view.findViewById(R.id.tvUnitPrice);
            this.tvProductCode = (TextView) view.findViewById(R.id.tvProductCode);
            this.tvProductColor = (TextView) view.findViewById(R.id.tvProductColor);
            this.tvProductSize = (TextView) view.findViewById(R.id.tvProductSize);
            this.tvRowPrice = (TextView) view.findViewById(R.id.tvRowPrice);
        }
    }

    public void setCheckBoxVisible(boolean setVisible) {
        isCheckBoxVisible = setVisible;
    }

    public void resetItemsCheck() {
        for (Movement movement : movements) {
            movement.IsChecked = false;
        }
    }

    public List<Movement> getCheckedItems() {
        List<Movement> checkedItems = new ArrayList<>();
        for (Movement movement : movements) {
            if (movement.IsChecked) {
                checkedItems.add(movement);
            }
        }
        return checkedItems;
    }

    /**
     * Throws for a position outside the list; getView reads this flag back only while checkboxes
     * are visible.
     */
    public void setItemChecked(int position, boolean isChecked) {
        movements.get(position).IsChecked = isChecked;
    }

    /**
     * Counts items whose IsChecked is set, independent of whether checkboxes are currently shown.
     */
    public int getCheckedItemsCount() {
        int numChecked = 0;

        for (Movement movement : movements) {
            if (movement.IsChecked) {
                numChecked++;
            }
        }
        return numChecked;
    }
}
